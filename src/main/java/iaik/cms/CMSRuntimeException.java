package iaik.cms;

/**
 * Unchecked exception for CMS errors that occur where no checked exception may be thrown.
 */
public class CMSRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a CMSRuntimeException with the given message.
   * @param message the message
   */
  public CMSRuntimeException(String message) {
    super(message);
  }

  /**
   * Creates a CMSRuntimeException with the given message and cause.
   * @param message the message
   * @param cause the cause
   */
  public CMSRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
