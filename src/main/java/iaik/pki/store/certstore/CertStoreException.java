package iaik.pki.store.certstore;

import iaik.pki.PKIException;

/**
 * Signals an error of the certificate store.
 */
public class CertStoreException extends PKIException {

  /**
   * Constructs a new <code>CertStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public CertStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
