package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Signals an error of the directory certificate store.
 */
public class DirectoryStoreException extends CertStoreException {

  /**
   * Constructs a new <code>DirectoryStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public DirectoryStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
