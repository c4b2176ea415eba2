package iaik.cms;

/**
 * Thrown when a CMS structure cannot be created, en/decrypted, signed or verified.
 */
public class CMSException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a CMSException without message.
   */
  public CMSException() {
    super();
  }

  /**
   * Creates a CMSException with the given message.
   * @param message the message
   */
  public CMSException(String message) {
    super(message);
  }

}
