/*
 * Holds a content-type attribute value as an object identifier. Loading the class registers it
 * with Attribute under the content-type OID, so attribute decoding can create instances of it.
 * decode takes the ASN.1 object directly as the ObjectID, and toASN1Object returns that same
 * object.
 */
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;

public class CMSContentType extends AttributeValue {

  private static boolean debug = false; // enable/disable debugging

  public final static ObjectID oid = ObjectID.contentType;
  
  /**
   * Keeps the class found by name, so registration looks it up only once.
   */
  static Class cachedClass;

  private ObjectID contentType;

  static {
    debug = (DebugCMS.getDebugMode() && debug);
    
    Attribute.register(ObjectID.contentType,  (cachedClass != null) ? 
      cachedClass : (cachedClass = loadClass("iaik.cms.attributes.CMSContentType")));
  }

  public CMSContentType () {
  }

  public CMSContentType (ASN1Object object) {
    this();
    decode(object);
  }

  public CMSContentType (ObjectID contentType) {
    this();
    this.contentType = contentType;
  }


  /**
   * Class.forName throws a checked exception, which a static initializer cannot pass on, so it is
   * rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void decode (ASN1Object object) {
    // Input that is not an ObjectID fails here with a ClassCastException.
    contentType = (ObjectID) object;
  }

  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof CMSContentType)) {
      return false;
    }
    CMSContentType same = (CMSContentType) object;
    if (contentType != null && same.contentType != null) {
      return contentType.equals(same.contentType);
    }
    // Two unset values are equal; one set and one unset are not.
    return (contentType == null && same.contentType == null);
  }

  public ObjectID get () {
    return contentType;
  }

  public ObjectID getAttributeType () {
    return oid;
  }

  public int hashCode () {
    // contentType must be set before hashing, because the OID is asked for its hash directly.
    return contentType.hashCode();
  }

  public ASN1Object toASN1Object () throws CodingException {
    if (contentType == null) {
      throw new CodingException("Missing content type oid!");
    }
    return (ASN1Object) contentType;
  }
  
  public String toString () {
    // Concatenation yields "null" when no content type is set.
    return "" + contentType;
  }
  
}
