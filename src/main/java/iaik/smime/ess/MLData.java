package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * One mail list expansion of an MLExpansionHistory (RFC 2634):
 * <pre>
 * MLData ::= SEQUENCE {
 *   mailListIdentifier EntityIdentifier,
 *   expansionTime GeneralizedTime,
 *   mlReceiptPolicy MLReceiptPolicy OPTIONAL }
 * </pre>
 */
public class MLData implements ASN1Type {

  /** The mailing list that expanded the message. */
  private EntityIdentifier mailListIdentifier_;

  /** When the message was expanded. */
  private Date expansionTime_;

  /** The receipt policy of the mailing list, or null. */
  private MLReceiptPolicy mlReceiptPolicy_;

  /**
   * Empty constructor, for parsing (ASN.parseSequenceOf).
   */
  public MLData() {
  }

  /**
   * Creates an MLData for an expansion by the given mailing list.
   * @param mailListIdentifier the mailing list
   * @param expansionTime the time of the expansion
   * @param mlReceiptPolicy the receipt policy, or null
   */
  public MLData(EntityIdentifier mailListIdentifier, Date expansionTime, MLReceiptPolicy mlReceiptPolicy) {
    mailListIdentifier_ = mailListIdentifier;
    expansionTime_ = expansionTime;
    mlReceiptPolicy_ = mlReceiptPolicy;
  }

  public void decode(ASN1Object obj) throws CodingException {
    int n = obj.countComponents();
    if (n < 2 || n > 3) {
      throw new CodingException("Invalid MLData encoding. Invalid number of components: " + n);
    }
    mailListIdentifier_ = new EntityIdentifier(obj.getComponentAt(0));
    expansionTime_ = new ChoiceOfTime(obj.getComponentAt(1)).getDate();
    mlReceiptPolicy_ = (n == 3) ? new MLReceiptPolicy(obj.getComponentAt(2)) : null;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(mailListIdentifier_.toASN1Object());
    ChoiceOfTime time = new ChoiceOfTime(expansionTime_);
    time.setEncodingType(ASN.GeneralizedTime);
    seq.addComponent(time.toASN1Object());
    if (mlReceiptPolicy_ != null) {
      seq.addComponent(mlReceiptPolicy_.toASN1Object());
    }
    return seq;
  }

  /**
   * Gets the identifier of the mailing list that expanded the message.
   * @return the mail list identifier
   */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier_;
  }

  /**
   * Gets the receipt policy of the mailing list.
   * @return the receipt policy, or null if none is included
   */
  public MLReceiptPolicy getMLReceiptPolicy() {
    return mlReceiptPolicy_;
  }

  public String toString() {
    return "mailListIdentifier: " + mailListIdentifier_ + "\nexpansionTime: " + expansionTime_
        + ((mlReceiptPolicy_ != null) ? "\nmlReceiptPolicy: " + mlReceiptPolicy_ : "");
  }

}
