package iaik.pki.store.certinfo;

import iaik.pki.PKIException;

/**
 * Signals an error of the certificate info store.
 */
public class CertInfoStoreException extends PKIException {

  /**
   * Constructs a new <code>CertInfoStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public CertInfoStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
