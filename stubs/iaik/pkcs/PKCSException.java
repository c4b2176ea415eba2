// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.PKCSException; written from its callers in this project.
package iaik.pkcs;

/** Thrown when a PKCS structure cannot be processed. */
public class PKCSException extends Exception {

  private static final long serialVersionUID = 1L;

  public PKCSException(String message) {
    super(message);
  }

  public PKCSException(String message, Throwable cause) {
    super(message, cause);
  }
}
