package iaik.smime.ess.utils;

/**
 * Thrown when a certificate database cannot be accessed.
 */
public class CertificateDatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a CertificateDatabaseException with the given message.
   * @param message the message
   */
  public CertificateDatabaseException(String message) {
    super(message);
  }

}
