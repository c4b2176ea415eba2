package iaik.cms;

/**
 * Thrown when a cryptographic operation (cipher, key wrap) of a cipher engine fails.
 */
public class CMSCryptoException extends CMSException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a CMSCryptoException with the given message.
   * @param message the message
   */
  public CMSCryptoException(String message) {
    super(message);
  }

}
