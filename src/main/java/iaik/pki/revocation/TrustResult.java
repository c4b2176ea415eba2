package iaik.pki.revocation;

import java.security.PublicKey;
import java.util.Collection;

/**
 * Result of probing whether a certificate is trusted
 * 
 * @see RevocationTrustProfile
 * 
 */
public interface TrustResult {

  /**
   * Returns whether certificate is trusted to perform the requested task.
   * @return whether certificate is trusted to perform the requested task.
   */
  public boolean isCertificateTrusted();
  
  /**
   * Returns the public key of the trusted certificate.
   * @return the public key of the trusted certificate
   */
  public PublicKey getPublicKey();
  /**
   * Returns the list of revocation information.
   * 
   * @return The list of revocation information
   */
  public Collection getRevocationInfoList ();
  
}
