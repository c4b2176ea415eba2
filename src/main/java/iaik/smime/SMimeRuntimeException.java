package iaik.smime;

/**
 * Unchecked exception for S/MIME errors that occur where no checked exception may be thrown.
 */
public class SMimeRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an SMimeRuntimeException with the given message.
   * @param message the message
   */
  public SMimeRuntimeException(String message) {
    super(message);
  }

  /**
   * Creates an SMimeRuntimeException with the given message and cause.
   * @param message the message
   * @param cause the cause
   */
  public SMimeRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
