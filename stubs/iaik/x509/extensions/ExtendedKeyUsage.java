// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import org.bouncycastle.asn1.ASN1Primitive;

/** ExtendedKeyUsage (RFC 5280, 4.2.1.12). */
public class ExtendedKeyUsage extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

  /**
   * Only this key purpose is defined in this stub; IAIK also defines constants such as serverAuth
   * and clientAuth.
   */
  public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "OCSPSigning");

  private ObjectID[] keyPurposeIDs;

  /** The key purposes. */
  public ObjectID[] getKeyPurposeIDs() {
    return keyPurposeIDs;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.x509.KeyPurposeId[] ids = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(value).getUsages();
    ObjectID[] oids = new ObjectID[ids.length];
    for (int i = 0; i < ids.length; i++) {
      oids[i] = Bridge.oid(ids[i].toOID());
    }
    keyPurposeIDs = oids;
  }
}
