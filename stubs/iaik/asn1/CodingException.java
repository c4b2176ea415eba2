// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.CodingException; written from its callers in this project.
package iaik.asn1;

/** Thrown when an ASN.1 structure cannot be encoded or decoded. */
public class CodingException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodingException() {
    super();
  }

  public CodingException(String message) {
    super(message);
  }

  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
