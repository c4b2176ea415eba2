package iaik.pki.utils;

import iaik.pki.PKIException;

/**
 * Signals an error of the utility.
 */
public class UtilsException extends PKIException {

  /**
   * Constructs a new <code>UtilsException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public UtilsException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
