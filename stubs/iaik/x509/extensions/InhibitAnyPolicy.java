// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** InhibitAnyPolicy (RFC 5280, 4.2.1.14). */
public class InhibitAnyPolicy extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.54", "InhibitAnyPolicy");

  private int skipCerts;

  /** SkipCerts: the number of further certificates that may assert anyPolicy. */
  public int getSkipCerts() {
    return skipCerts;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    skipCerts = org.bouncycastle.asn1.ASN1Integer.getInstance(value).intValueExact();
  }
}
