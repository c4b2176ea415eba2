// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Primitive;

/** CRLNumber (RFC 5280, 5.2.3). */
public class CRLNumber extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.20", "CRLNumber");

  private BigInteger crlNumber;

  /** The CRL number. */
  public BigInteger getCRLNumber() {
    return crlNumber;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    crlNumber = org.bouncycastle.asn1.ASN1Integer.getInstance(value).getValue();
  }
}
