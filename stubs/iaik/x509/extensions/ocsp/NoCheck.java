// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** OCSP no-check: the responder certificate need not be checked (RFC 6960, 4.2.2.2.1). */
public class NoCheck extends BCExtension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.5", "NoCheck");

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.ASN1Null.getInstance(value);
  }
}
