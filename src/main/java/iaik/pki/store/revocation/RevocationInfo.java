package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * The revocation information used to check a certificate: the certificate and
 * the revocation sources (CRLs, OCSP responses) consulted for it.
 */
public interface RevocationInfo {

  /**
   * Returns the checked certificate.
   */
  public X509Certificate getCertificate();

  /**
   * Returns the <code>RevocationSource</code>s consulted for the certificate.
   */
  public Collection getRevocationSources();
}
