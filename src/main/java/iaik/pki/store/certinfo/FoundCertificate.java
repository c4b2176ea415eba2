package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

/**
 * This class represents a certificate which was found in the repository and the
 * certstore it was found.
 * 
 *
 */
class FoundCertificate {
  /**
   * The certificate.
   */
  protected X509Certificate certificate;

  /**
   * The store it was found.
   */
  protected CertStore certStore;

  /**
   * Constructor.
   *
   * @param certificate found certificate.
   * @param certStore the store the certificate was found in.
   */
  public FoundCertificate(
    X509Certificate certificate,
    CertStore certStore) {
    // Both values are kept as given, without null checks. The store is recorded so that a caller
    // knows which CertStore returned the certificate and can build its CertInfo against that
    // store.
    this.certificate = certificate;
    this.certStore = certStore;
  }

  /**
   * Returns the certStore in which the certificate is stored.
   *
   * @return the certstore the certificate was found.
   */
  public CertStore getCertStore() {
    return certStore;
  }

  /**
   * Gets the certificate.
   *
   * @return the found certificate.
   */
  public X509Certificate getCertificate() {
    return certificate;
  }
}
