package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.utils.CryptoUtils;

/**
 * The ESS MLExpansionHistory signed attribute (RFC 2634): one MLData for each mailing list
 * that expanded the message, the most recent last.
 * <pre>
 * MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ml-expansion-history) OF MLData
 * </pre>
 */
public class MLExpansionHistory extends ESSAttributeValue {

  /** Object ID of the MLExpansionHistory attribute. */
  public static final ObjectID oid = ObjectID.mlExpandHistory;

  static { Attribute.register(oid, MLExpansionHistory.class); }

  /** The expansions, the most recent last. */
  private MLData[] mlDataList_;

  /**
   * Empty constructor, for parsing.
   */
  public MLExpansionHistory() {
    mlDataList_ = new MLData[0];
  }

  /**
   * Creates an MLExpansionHistory holding the given expansions.
   * @param mlDataList the expansions, the most recent last
   */
  public MLExpansionHistory(MLData[] mlDataList) {
    mlDataList_ = mlDataList;
  }

  /**
   * Creates an MLExpansionHistory from its ASN.1 representation.
   * @param obj the MLExpansionHistory as ASN1Object
   * @exception CodingException if the object cannot be parsed
   */
  public MLExpansionHistory(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    mlDataList_ = (MLData[]) ASN.parseSequenceOf(obj, MLData.class);
  }

  public ASN1Object toASN1Object() throws CodingException {
    return ASN.createSequenceOf(mlDataList_);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Gets all expansions.
   * @return the MLData list, the most recent last
   */
  public MLData[] getMLDataList() {
    return mlDataList_;
  }

  /**
   * Gets the most recent expansion.
   * @return the last MLData, or null if the list is empty
   */
  public MLData getLastMLData() {
    return (mlDataList_.length == 0) ? null : mlDataList_[mlDataList_.length - 1];
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof MLExpansionHistory)) {
      return false;
    }
    try {
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
          DerCoder.encode(((MLExpansionHistory) obj).toASN1Object()));
    } catch (CodingException ex) {
      return false;
    }
  }

  public int hashCode() {
    return mlDataList_.length;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < mlDataList_.length; i++) {
      sb.append("MLData ").append(i + 1).append(":\n").append(mlDataList_[i]).append("\n");
    }
    return sb.toString();
  }

}
