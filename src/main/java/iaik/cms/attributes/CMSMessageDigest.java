/*
 * Holds a message-digest attribute value as raw digest bytes. Loading the class registers it with
 * Attribute under the message-digest OID, using the same cached class lookup pattern as the
 * content-type attribute. The digest is read from the decoded object's value and written back as
 * an OCTET_STRING.
 */
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

public class CMSMessageDigest extends AttributeValue {

  private static boolean debug = false; // enable/disable debugging

  public final static ObjectID oid = ObjectID.messageDigest;
  
  /**
   * Keeps the class found by name, so registration looks it up only once.
   */
  static Class cachedClass;
  
  private byte[] digest;

  static {
    debug = (DebugCMS.getDebugMode() && debug);
    
    Attribute.register(ObjectID.messageDigest, (cachedClass != null) ? 
      cachedClass : (cachedClass = loadClass("iaik.cms.attributes.CMSMessageDigest")));
  }

  public CMSMessageDigest () {
  }

  public CMSMessageDigest (ASN1Object object) {
    this();
    decode(object);
  }

  public CMSMessageDigest (byte[] digest) {
    this();
    this.digest = digest;
  }

  /**
   * Turns the checked ClassNotFoundException into an error that can leave the static initializer.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void decode (ASN1Object object) {
    // For an OCTET_STRING, the value is its byte array, which is stored as given.
    digest = (byte[]) object.getValue();
  }

  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof CMSMessageDigest)) {
      return false;
    }
    CMSMessageDigest same = (CMSMessageDigest) object;
    if(digest != null && same.digest != null) {
      // Compares the byte contents, not the array references.
      return CryptoUtils.equalsBlock(digest, same.digest);
    }
    // Two unset digests are equal; one set and one unset are not.
    return (digest == null && same.digest == null);
  }

  public ObjectID getAttributeType () {
    return oid;
  }

  public byte[] getDigest () {
    return digest;
  }

  public int hashCode () {
    // The hash is computed from the byte contents, so equal digests hash alike, matching equals.
    return Util.calculateHashCode(digest);
  }

  public ASN1Object toASN1Object () {
    return new OCTET_STRING(digest);
  }
  
  public String toString () {
    // Renders the digest bytes through Util.toString.
    return "" + Util.toString(digest);
  }
  
}
