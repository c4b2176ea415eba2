// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.PKCSParsingException; written from its callers in this project.
package iaik.pkcs;

/** Thrown when a PKCS structure cannot be parsed. */
public class PKCSParsingException extends PKCSException {

  private static final long serialVersionUID = 1L;

  public PKCSParsingException(String message) {
    super(message);
  }

  public PKCSParsingException(String message, Throwable cause) {
    super(message, cause);
  }
}
