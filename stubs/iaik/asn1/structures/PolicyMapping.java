// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.PolicyMapping; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** PolicyMapping ::= SEQUENCE { issuerDomainPolicy, subjectDomainPolicy }. */
public class PolicyMapping implements ASN1Type {

  private ObjectID issuerDomainPolicy;
  private ObjectID subjectDomainPolicy;

  public PolicyMapping() {
  }

  public PolicyMapping(ObjectID issuerDomainPolicy, ObjectID subjectDomainPolicy) {
    this.issuerDomainPolicy = issuerDomainPolicy;
    this.subjectDomainPolicy = subjectDomainPolicy;
  }

  public PolicyMapping(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 2) {
      throw new CodingException("PolicyMapping must have two components");
    }
    issuerDomainPolicy = (ObjectID) obj.getComponentAt(0);
    subjectDomainPolicy = (ObjectID) obj.getComponentAt(1);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(issuerDomainPolicy);
    s.addComponent(subjectDomainPolicy);
    return s;
  }

  public ObjectID getIssuerDomainPolicy() {
    return issuerDomainPolicy;
  }

  public ObjectID getSubjectDomainPolicy() {
    return subjectDomainPolicy;
  }

  public String toString() {
    return issuerDomainPolicy.getID() + " -> " + subjectDomainPolicy.getID();
  }
}
