// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.PolicyInformation; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** PolicyInformation ::= SEQUENCE { policyIdentifier, policyQualifiers SEQUENCE OF PolicyQualifierInfo OPTIONAL }. */
public class PolicyInformation implements ASN1Type {

  private ObjectID policyIdentifier;
  private PolicyQualifierInfo[] policyQualifiers;

  public PolicyInformation() {
  }

  public PolicyInformation(ObjectID policyIdentifier, PolicyQualifierInfo[] policyQualifiers) {
    this.policyIdentifier = policyIdentifier;
    this.policyQualifiers = policyQualifiers;
  }

  public PolicyInformation(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    policyQualifiers = null;
    if (obj.countComponents() > 1) {
      ASN1Object q = obj.getComponentAt(1);
      policyQualifiers = new PolicyQualifierInfo[q.countComponents()];
      for (int i = 0; i < policyQualifiers.length; i++) {
        policyQualifiers[i] = new PolicyQualifierInfo(q.getComponentAt(i));
      }
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(policyIdentifier);
    if (policyQualifiers != null && policyQualifiers.length > 0) {
      SEQUENCE q = new SEQUENCE();
      for (PolicyQualifierInfo p : policyQualifiers) {
        q.addComponent(p.toASN1Object());
      }
      s.addComponent(q);
    }
    return s;
  }

  public ObjectID getPolicyIdentifier() {
    return policyIdentifier;
  }

  /** The qualifiers, or null if there are none. */
  public PolicyQualifierInfo[] getPolicyQualifiers() {
    return policyQualifiers;
  }

  public String toString() {
    return policyIdentifier.getID();
  }
}
