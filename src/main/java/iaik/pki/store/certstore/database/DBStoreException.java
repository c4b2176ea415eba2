package iaik.pki.store.certstore.database;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Signals an error of the database store.
 */
public class DBStoreException extends CertStoreException {

  /**
   * Constructs a new <code>DBStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public DBStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
