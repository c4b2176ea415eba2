// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions.netscape;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** Netscape certificate type bits. */
public class NetscapeCertType extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.ASN1BitString.getInstance(value);
  }
}
