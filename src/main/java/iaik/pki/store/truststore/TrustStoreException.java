package iaik.pki.store.truststore;

import iaik.pki.PKIException;

/**
 * Signals an error of the trust store.
 */
public class TrustStoreException extends PKIException {

  /**
   * Constructs a new <code>TrustStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public TrustStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
