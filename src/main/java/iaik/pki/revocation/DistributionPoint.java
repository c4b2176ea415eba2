package iaik.pki.revocation;

/**
 * A place revocation information is fetched from: its type ("crl" or "ocsp")
 * and its URI.
 */
public interface DistributionPoint {

  /**
   * Returns the type of the revocation information, "crl" or "ocsp".
   */
  public String getType();

  /**
   * Returns the URI the revocation information is fetched from.
   */
  public String getUri();
}
