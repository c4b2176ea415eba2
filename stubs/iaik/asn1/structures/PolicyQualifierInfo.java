// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.PolicyQualifierInfo; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * PolicyQualifierInfo (RFC 5280): a CPS URI (id-qt-cps) or a UserNotice (id-qt-unotice) with an
 * optional notice reference (organization and notice numbers) and explicit text.
 */
public class PolicyQualifierInfo implements ASN1Type {

  private ObjectID policyQualifierId;
  private String cpsUri;
  private ASN1Object organization;
  private BigInteger[] noticeNumbers;
  private ASN1Object explicitText;
  private ASN1Object qualifier;

  public PolicyQualifierInfo() {
  }

  public PolicyQualifierInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    policyQualifierId = (ObjectID) obj.getComponentAt(0);
    qualifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    if (qualifier == null) {
      return;
    }
    if (policyQualifierId.equals(ObjectID.id_pkix_cps)) {
      cpsUri = (String) qualifier.getValue();
    } else if (policyQualifierId.equals(ObjectID.id_pkix_unotice)) {
      for (int i = 0; i < qualifier.countComponents(); i++) {
        ASN1Object c = qualifier.getComponentAt(i);
        if (c.isA(ASN.SEQUENCE)) {
          organization = c.getComponentAt(0);
          ASN1Object nums = c.getComponentAt(1);
          noticeNumbers = new BigInteger[nums.countComponents()];
          for (int j = 0; j < noticeNumbers.length; j++) {
            noticeNumbers[j] = (BigInteger) nums.getComponentAt(j).getValue();
          }
        } else {
          explicitText = c;
        }
      }
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(policyQualifierId);
    if (cpsUri != null) {
      s.addComponent(new IA5String(cpsUri));
    } else if (organization != null || explicitText != null) {
      SEQUENCE notice = new SEQUENCE();
      if (organization != null) {
        SEQUENCE ref = new SEQUENCE();
        ref.addComponent(organization);
        SEQUENCE nums = new SEQUENCE();
        for (BigInteger n : noticeNumbers) {
          nums.addComponent(new INTEGER(n));
        }
        ref.addComponent(nums);
        notice.addComponent(ref);
      }
      if (explicitText != null) {
        notice.addComponent(explicitText);
      }
      s.addComponent(notice);
    } else if (qualifier != null) {
      s.addComponent(qualifier);
    }
    return s;
  }

  public ObjectID getPolicyQualifier() {
    return policyQualifierId;
  }

  public String getCPSuri() {
    return cpsUri;
  }

  public ASN1Object getOrganization() {
    return organization;
  }

  public BigInteger[] getNoticeNumbers() {
    return noticeNumbers;
  }

  public ASN1Object getExplicitText() {
    return explicitText;
  }

  public String toString() {
    return policyQualifierId.getName() + (cpsUri != null ? ": " + cpsUri : explicitText != null ? ": " + explicitText.getValue() : "");
  }
}
