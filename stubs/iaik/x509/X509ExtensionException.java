// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

/** Thrown when an X.509 extension cannot be read, written or found. */
public class X509ExtensionException extends Exception {

  private static final long serialVersionUID = 1L;

  public X509ExtensionException(String message) {
    super(message);
  }
}
