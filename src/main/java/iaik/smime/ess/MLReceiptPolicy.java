package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;

/**
 * The receipt policy of a mailing list (RFC 2634):
 * <pre>
 * MLReceiptPolicy ::= CHOICE {
 *   none [0] NULL,
 *   insteadOf [1] SEQUENCE SIZE (1..MAX) OF GeneralNames,
 *   inAdditionTo [2] SEQUENCE SIZE (1..MAX) OF GeneralNames }
 * </pre>
 */
public class MLReceiptPolicy implements ASN1Type {

  /** No receipts are to be returned. */
  public static final int NONE = 0;
  /** Receipts go to the recipient list instead of the originator's receiptsTo. */
  public static final int INSTEAD_OF = 1;
  /** Receipts go to the recipient list in addition to the originator's receiptsTo. */
  public static final int IN_ADDITION_TO = 2;

  /** The chosen policy (the tag of the choice). */
  private int value_;

  /** The recipient list for INSTEAD_OF and IN_ADDITION_TO. */
  private GeneralNames[] recipientList_;

  /**
   * Creates an MLReceiptPolicy from its ASN.1 representation.
   * @param obj the MLReceiptPolicy as ASN1Object
   * @exception CodingException if the object cannot be parsed
   */
  public MLReceiptPolicy(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates an MLReceiptPolicy.
   * @param value NONE, INSTEAD_OF or IN_ADDITION_TO
   * @param recipientList the recipient list (ignored for NONE)
   */
  public MLReceiptPolicy(int value, GeneralNames[] recipientList) {
    if (value < NONE || value > IN_ADDITION_TO) {
      throw new IllegalArgumentException("Invalid MLReceiptPolicy value: " + value);
    }
    value_ = value;
    recipientList_ = (value == NONE) ? null : recipientList;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid MLReceiptPolicy encoding. Expected context specific tag!");
    }
    CON_SPEC cs = (CON_SPEC) obj;
    int tag = obj.getAsnType().getTag();
    if (tag == NONE) {
      recipientList_ = null;
    } else if (tag == INSTEAD_OF || tag == IN_ADDITION_TO) {
      cs.forceImplicitlyTagged(ASN.SEQUENCE);
      recipientList_ = (GeneralNames[]) ASN.parseSequenceOf((ASN1Object) cs.getValue(), GeneralNames.class);
    } else {
      throw new CodingException("Invalid tag for MLReceiptPolicy: " + tag);
    }
    value_ = tag;
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (value_ == NONE) {
      return new CON_SPEC(NONE, new NULL(), true);
    }
    return new CON_SPEC(value_, ASN.createSequenceOf(recipientList_), true);
  }

  /**
   * Gets the policy: 0 none, 1 insteadOf, 2 inAdditionTo.
   * @return the policy value
   */
  public int getValue() {
    return value_;
  }

  /**
   * Gets the recipient list of an insteadOf or inAdditionTo policy.
   * @return the recipient list, null for the none policy
   */
  public GeneralNames[] getRecipientList() {
    return recipientList_;
  }

  public String toString() {
    String[] names = { "none", "insteadOf", "inAdditionTo" };
    StringBuffer sb = new StringBuffer(names[value_]);
    if (recipientList_ != null) {
      for (int i = 0; i < recipientList_.length; i++) {
        sb.append("\n  ").append(recipientList_[i]);
      }
    }
    return sb.toString();
  }

}
