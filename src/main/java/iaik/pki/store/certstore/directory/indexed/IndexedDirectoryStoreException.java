package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.directory.DirectoryStoreException;

/**
 * Signals an error of the indexed directory certificate store.
 */
public class IndexedDirectoryStoreException extends DirectoryStoreException {

  /**
   * Constructs a new <code>IndexedDirectoryStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public IndexedDirectoryStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
