// Stands in for the IAIK base library (iaik ECC), class iaik.security.ecc.ECCException; written from its callers in this project.
package iaik.security.ecc;

/** Thrown for invalid elliptic curve parameters. */
public class ECCException extends Exception {

  private static final long serialVersionUID = 1L;

  public ECCException(String message) {
    super(message);
  }
}
