// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

/** Thrown for OCSP messages that cannot be read or do not hold what was asked for. */
public class OCSPException extends Exception {

  private static final long serialVersionUID = 1L;

  public OCSPException(String message) {
    super(message);
  }
}
