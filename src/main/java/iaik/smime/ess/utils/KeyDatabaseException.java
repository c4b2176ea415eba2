package iaik.smime.ess.utils;

/**
 * Unchecked exception thrown when a key cannot be fetched from a key database.
 */
public class KeyDatabaseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a KeyDatabaseException with the given message.
   * @param message the message
   */
  public KeyDatabaseException(String message) {
    super(message);
  }

}
