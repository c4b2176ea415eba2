// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.DerInputException; written from its callers in this project.
package iaik.asn1;

/**
 * Thrown (unchecked) when a DerInputStream meets input that is not the expected encoding, or its
 * input fails; the input's IOException is the cause.
 */
public class DerInputException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DerInputException() {
    super();
  }

  public DerInputException(String message) {
    super(message);
  }

  public DerInputException(String message, Throwable cause) {
    super(message, cause);
  }
}
