package iaik.pki.revocation;

import iaik.pki.PKIException;

/**
 * Signals an error of the certificate status checking.
 */
public class StatusCheckingException extends PKIException {

  /**
   * Constructs a new <code>StatusCheckingException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public StatusCheckingException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
