package iaik.cms;

/**
 * Thrown when a Mac cannot be calculated or verified.
 */
public class CMSMacException extends CMSException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a CMSMacException with the given message.
   * @param message the message
   */
  public CMSMacException(String message) {
    super(message);
  }

}
