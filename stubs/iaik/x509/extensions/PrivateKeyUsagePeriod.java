// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** PrivateKeyUsagePeriod (RFC 3280, 4.2.1.4). */
public class PrivateKeyUsagePeriod extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.16", "PrivateKeyUsagePeriod");

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod.getInstance(value);
  }
}
