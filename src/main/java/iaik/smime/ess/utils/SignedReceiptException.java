package iaik.smime.ess.utils;

/**
 * Unchecked exception thrown when a SignedReceipt cannot be created, with a reason code:
 * 0 no receipt requested, 1 recipient not in the receipt list, 2 the mailing list receipt
 * policy is none, 3 only first tier recipients are asked and the message was expanded by a
 * mailing list, 4 the signer infos of the content cannot be read, 5 an attribute cannot be
 * parsed.
 */
public class SignedReceiptException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private static final String[] REASONS = {
    "No receipt requested!",
    "Recipient not included in receipt list!",
    "Mailing list receipt policy is none!",
    "Receipts only requested from first tier recipients!",
    "Error reading the SignerInfos of the content!",
    "Error parsing attribute!"
  };

  /**
   * Creates a SignedReceiptException with the text of the given reason.
   * @param reason the reason code (0 to 5)
   */
  public SignedReceiptException(int reason) {
    this(reason, null);
  }

  /**
   * Creates a SignedReceiptException with the text of the given reason and a message.
   * @param reason the reason code (0 to 5)
   * @param message additional message, may be null
   */
  public SignedReceiptException(int reason, String message) {
    super(getReasonMsg(reason) + (message == null ? "" : " " + message));
  }

  private static String getReasonMsg(int reason) {
    return (reason >= 0 && reason < REASONS.length) ? REASONS[reason] : "";
  }

}
