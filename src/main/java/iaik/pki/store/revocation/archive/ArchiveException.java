package iaik.pki.store.revocation.archive;

import iaik.pki.store.revocation.RevocationStoreException;

/**
 * Signals an error of the revocation archive.
 */
public class ArchiveException extends RevocationStoreException {

  /**
   * Constructs a new <code>ArchiveException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public ArchiveException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
