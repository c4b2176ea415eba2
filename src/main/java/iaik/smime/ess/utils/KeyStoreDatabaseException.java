package iaik.smime.ess.utils;

/**
 * Thrown when a KeyStoreDatabase cannot add or find an entry.
 */
public class KeyStoreDatabaseException extends CertificateDatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a KeyStoreDatabaseException with the given message.
   * @param message the message
   */
  public KeyStoreDatabaseException(String message) {
    super(message);
  }

}
