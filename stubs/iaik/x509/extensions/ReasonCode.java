// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** ReasonCode of a CRL entry (RFC 5280, 5.3.1). */
public class ReasonCode extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");

  private int reasonCode;

  /** The CRLReason value (0 unspecified, 1 keyCompromise, ..., 6 certificateHold, ...). */
  public int getReasonCode() {
    return reasonCode;
  }

  @Override
  public String toString() {
    String[] names = {"unspecified", "keyCompromise", "cACompromise", "affiliationChanged", "superseded",
        "cessationOfOperation", "certificateHold", "unknown(7)", "removeFromCRL", "privilegeWithdrawn", "aACompromise"};
    return reasonCode >= 0 && reasonCode < names.length ? names[reasonCode] : "unknown(" + reasonCode + ")";
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    reasonCode = org.bouncycastle.asn1.ASN1Enumerated.getInstance(value).intValueExact();
  }
}
