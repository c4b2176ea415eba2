// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import org.bouncycastle.asn1.ASN1Primitive;

/** CertificatePolicies (RFC 5280, 4.2.1.4). */
public class CertificatePolicies extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

  private PolicyInformation[] policyInformation;

  /** The policies. */
  public PolicyInformation[] getPolicyInformation() {
    return policyInformation;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.ASN1Sequence seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(value);
    PolicyInformation[] infos = new PolicyInformation[seq.size()];
    for (int i = 0; i < infos.length; i++) {
      infos[i] = new PolicyInformation(Bridge.iaik(org.bouncycastle.asn1.x509.PolicyInformation.getInstance(seq.getObjectAt(i))));
    }
    policyInformation = infos;
  }
}
