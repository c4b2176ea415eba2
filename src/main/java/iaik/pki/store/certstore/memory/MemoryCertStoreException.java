package iaik.pki.store.certstore.memory;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Signals an error of the memory certificate store.
 */
public class MemoryCertStoreException extends CertStoreException {

  /**
   * Constructs a new <code>MemoryCertStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public MemoryCertStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
