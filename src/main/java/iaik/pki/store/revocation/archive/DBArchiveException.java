package iaik.pki.store.revocation.archive;

/**
 * Signals an error of the database revocation archive.
 */
public class DBArchiveException extends ArchiveException {

  /**
   * Constructs a new <code>DBArchiveException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public DBArchiveException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
