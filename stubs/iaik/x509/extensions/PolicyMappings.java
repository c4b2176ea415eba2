// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyMapping;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import org.bouncycastle.asn1.ASN1Primitive;

/** PolicyMappings (RFC 5280, 4.2.1.5). */
public class PolicyMappings extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.33", "PolicyMappings");

  private PolicyMapping[] mappings;

  /** The issuerDomainPolicy - subjectDomainPolicy pairs. */
  public PolicyMapping[] getMappings() {
    return mappings;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.ASN1Sequence seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(value);
    PolicyMapping[] list = new PolicyMapping[seq.size()];
    for (int i = 0; i < list.length; i++) {
      org.bouncycastle.asn1.ASN1Sequence pair = org.bouncycastle.asn1.ASN1Sequence.getInstance(seq.getObjectAt(i));
      org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(pair.getObjectAt(0));
      org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(pair.getObjectAt(1));
      list[i] = new PolicyMapping(Bridge.iaik(pair));
    }
    mappings = list;
  }
}
