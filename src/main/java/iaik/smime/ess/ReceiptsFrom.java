package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;

/**
 * Holds exactly one of two choices: allOrFirstTier (0 or 1) or receiptList. When the list is used,
 * allOrFirstTier stays -1, and every method tests for that -1 to pick its branch.
 */
public class ReceiptsFrom
{

  /**
   * all receiving recipients specified in the encompassing SignerInfo should
   * return receipts
   */
  public static final int ALL_RECIPIENTS = 0;



  /**
   * receipts should only be requested from first-tier recipients
   */
  public static final int FIRST_TIER_RECIPIENTS = 1;



  /**
   * Filled by the first decode of a tag-1 value, so loadClass runs only once.
   */
  static Class generalNamesClass;

  /**
   * Flag, indicating what receipts should be requested
   */
  private int allOrFirstTier = -1;

  /**
   * List of recipients to request receipts from, if necessary
   */
  private GeneralNames[] receiptList;



  /**
   * Creates an empty ReceiptsFrom object.
   */
  ReceiptsFrom()
  {
  }



  /**
   * Creates a ReceiptsFrom object, requesting receipts for all recipients or
   * for all first tier recipients, according to the specified
   * allOrFirstTierRecipients.
   * 
   * @param allOrFirstTierRecipients
   *          indicating what recipients are concerned
   */
  public ReceiptsFrom(int allOrFirstTierRecipients)
  {
    this();

    if (allOrFirstTierRecipients == ALL_RECIPIENTS
        || allOrFirstTierRecipients == FIRST_TIER_RECIPIENTS) {
      allOrFirstTier = allOrFirstTierRecipients;
    } else {
      throw new IllegalArgumentException(
          "Cannot create ReceiptsFrom. Illegal AllOrFirstTier value: "
              + allOrFirstTierRecipients);
    }
  }



  public ReceiptsFrom(ASN1Object encoded) throws CodingException
  {
    this();
    decode(encoded);
  }



  public ReceiptsFrom(GeneralNames[] receiptList)
  {
    this();

    // Only null is rejected. An empty array is kept as given, and toString then reports an empty
    // list.
    if (receiptList == null) {
      throw new IllegalArgumentException(
          "Cannot create ReceiptsFrom. Missing receiptList.");
    }
    this.receiptList = receiptList;
  }



  /**
   * 
   * @param recipientEmailAddresses
   *          the list of recipients, for whom receipts are requested.
   */
  public ReceiptsFrom(String[] recipientEmailAddresses)
  {
    this();

    // Every address must contain an @. The first one without it aborts construction with
    // IllegalArgumentException.
    if (recipientEmailAddresses == null
        || recipientEmailAddresses.length == 0) {
      throw new IllegalArgumentException(
          "Cannot create ReceiptsFrom. Missing receiptList.");
    }

    receiptList = new GeneralNames[recipientEmailAddresses.length];
    for (int i = 0; i < recipientEmailAddresses.length; i++) {
      if (recipientEmailAddresses[i].indexOf("@") == -1) {
        throw new IllegalArgumentException(
            "Invalid rfc822 email address: " + recipientEmailAddresses[i]);
      }
      // general name type 1: rfc822Name
      receiptList[i] = new GeneralNames(new GeneralName(
          1, recipientEmailAddresses[i]));
    }
  }



  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can be
   * called inside the field-caching expressions.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }






  /**
   * Accepts only the context-specific forms produced by toASN1Object: [0] INTEGER or [1] SEQUENCE
   * OF GeneralNames. Any other tag throws CodingException.
   */
  public void decode(ASN1Object encoded) throws CodingException
  {
    if (!encoded.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid ASN.1 type. Expected CON SPEC!");
    }
    CON_SPEC rf = (CON_SPEC)encoded;
    int tag = encoded.getAsnType().getTag();

    if (tag == 0) { // AllOrFirstTier
      // The content arrives implicitly tagged, so the underlying type must be forced before
      // getValue can be read as an INTEGER.
      rf.forceImplicitlyTagged(ASN.INTEGER);
      BigInteger b = (BigInteger)((INTEGER)encoded.getValue()).getValue();
      allOrFirstTier = b.intValue();
      // Only 0 and 1 are valid; a decoded 2, for example, is rejected.
      if (allOrFirstTier != ALL_RECIPIENTS
          && allOrFirstTier != FIRST_TIER_RECIPIENTS) {
        throw new CodingException(
            "Illegal AllOrFirstTier value: " + allOrFirstTier);
      }
    } else if (tag == 1) { // List on recipients
      rf.forceImplicitlyTagged(ASN.SEQUENCE);
      ASN1Object afterExp = (ASN1Object)encoded.getValue();
      receiptList = (GeneralNames[])ASN.parseSequenceOf(afterExp,
          (generalNamesClass != null) ? generalNamesClass
              : (generalNamesClass = loadClass("iaik.asn1.structures.GeneralNames")));
    } else {
      throw new CodingException(
          "Invalid tag for ReceiptsFrom encoding: " + tag);
    }
  }






  public boolean equals(Object object)
  {
    if (this == object) {
      return true;
    }
    if (object instanceof ReceiptsFrom == false) {
      return false;
    }

    ReceiptsFrom rf = (ReceiptsFrom)object;

    // -1 here means this object holds a recipient list. Otherwise only the choice value is
    // compared.
    if (allOrFirstTier != -1) {
      return allOrFirstTier == rf.allOrFirstTier;
    }
    // both have a selection of recipients
    if (receiptList != null && rf.receiptList != null) {
      // Lists are compared by their DER encodings. Equal entries in the same order match, but the
      // same names in another order do not.
      return CryptoUtils
          .equalsBlock(DerCoder.encode(ASN.createSequenceOf(receiptList)),
              DerCoder.encode(ASN.createSequenceOf(rf.receiptList)));

    }
    if (receiptList == null && rf.receiptList == null) {
      return true;
    }
    // only one of them specifies recipients
    return false;
  }



  /**
   * Gets whether receipts for all recipients or only for the first tier
   * recipients should be requested.
   * 
   * @return ALL_RECIPIENTS or FIRST_TIER_RECIPIENTS
   */
  public int getAllOrFirstTier()
  {
    return allOrFirstTier;
  }



  /**
   * Get the list of recipients, from which receipts should be requested or
   * <code>null</code> if receipts should be requested from all or all first
   * tier recipients.
   * 
   * @return an array containing a list of recipients for which receipts should
   *         be requested.
   */
  public GeneralNames[] getReceiptList()
  {
    return receiptList;
  }



  /**
   * Get the list of recipients, from which receipts should be requested. If
   * receipts are not requested from each recipients but only form first tier
   * recipients, <code>null</code> is returned. This method returns only
   * addresses specified in RFC822 (e-mail) format in the receiptsFromList.
   * 
   * @return an array containing the e-mail addresses of recipients from which
   *         receipts should be requested or <code>null</code> if no
   *         recipients are listed or if the request does not refer to each
   *         recipient in the list.
   */
  public String[] getRecipientAddresses()
  {
    if (receiptList == null || receiptList.length == 0) {
      return null;
    }

    return ESSUtil.getMailAddresses(receiptList);

  }



  public int hashCode()
  {
    // Every list-based object hashes to -1. This stays consistent with equals, because equal
    // objects always have the same allOrFirstTier.
    return allOrFirstTier;
  }



  public ASN1Object toASN1Object()
  {
    if (allOrFirstTier != -1) {
      // Implicit tagging here matches the forceImplicitlyTagged calls in decode.
      return new CON_SPEC(0, new INTEGER(allOrFirstTier), true);
    } else {
      return new CON_SPEC(1, ASN.createSequenceOf(receiptList), true);
    }
  }



  public String toString()
  {
    return toString(false);
  }



  /**
   * Returns a String representation of the entries of this ReceiptsFrom List.
   * 
   * @param listRecipients
   *          list also the recipients from whom the receipts are requested, if
   *          necessary, or not
   * @return a String representation of the entries of this ReceiptsFrom List.
   */
  public String toString(boolean listRecipients)
  {
    StringBuffer sb = new StringBuffer();
    if (allOrFirstTier != -1) {
      sb.append("allOrFirstTier: " + allOrFirstTier
          + (allOrFirstTier == ALL_RECIPIENTS ? " (all receipts)"
              : " (first tier recipients)"));
    } else if (receiptList != null && receiptList.length > 0) {

      int n = receiptList.length;
      sb.append("Request receipts from " + n
          + (n == 1 ? " recipient" : " recipients"));

      if (listRecipients) {
        sb.append(":");
        for (int i = 0; i < n; i++) {
          sb.append(
              "\nRecipient No " + (i + 1) + ": " + receiptList[i]);
        }
      }
    } else {
      sb.append("Empty receiptList");
    }

    return sb.toString();
  }

}
