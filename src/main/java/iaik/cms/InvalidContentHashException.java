package iaik.cms;

/**
 * Thrown when the hash of the content does not match the MessageDigest attribute value.
 */
public class InvalidContentHashException extends CMSSignatureException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an InvalidContentHashException with a default message.
   */
  public InvalidContentHashException() {
    this("Content hash does not match to MessageDigest attribute value!");
  }

  /**
   * Creates an InvalidContentHashException with the given message.
   * @param message the message
   */
  public InvalidContentHashException(String message) {
    super(message);
  }

}
