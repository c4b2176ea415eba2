package iaik.pki.store.revocation;

import iaik.pki.PKIException;

/**
 * Signals an error of the revocation store.
 */
public class RevocationStoreException extends PKIException {

  /**
   * Constructs a new <code>RevocationStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public RevocationStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
