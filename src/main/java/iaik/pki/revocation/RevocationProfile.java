package iaik.pki.revocation;

import java.security.cert.X509Certificate;

/**
 * A profile for the revocation checking parameters.
 * 
 */
public interface RevocationProfile {

  /**
   * Returns the maximum age of a piece of revocation information (OCSP, CRL, ...) in milliseconds.
   * 
   * @param type the type of the revocation information
   * @return the maximum age of a piece of revocation information in milliseconds
   */
  public long getMaxRevocationAge (String type);

  /**
   * Returns the algorithm to be used for generating OCSP request hashes.
   * 
   * @return the algorithm
   */
  public String getOCSPRequestHashAlgorithm ();

  /**
   * Returns the preferred service order for checking the revocation status of this certificate.
   * 
   * @param certificate the certificate whose status is requested.
   * @return the preferred service order for this certificate
   */
  public String[] getPreferredServiceOrder (X509Certificate certificate);

}
