package iaik.pki.pathvalidation;

import iaik.pki.PKIException;

/**
 * Signals an error of the path validation.
 */
public class ValidationException extends PKIException {

  /**
   * Constructs a new <code>ValidationException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public ValidationException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
