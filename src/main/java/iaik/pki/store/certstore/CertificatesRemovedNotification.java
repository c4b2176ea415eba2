package iaik.pki.store.certstore;

import iaik.x509.X509Certificate;

/**
 * Sent by a certificate store to its observers after certificates were removed.
 */
class CertificatesRemovedNotification implements CertificateRemovedEvent {

  /** The removed certificates. */
  protected X509Certificate[] certificates_;

  /**
   * Constructor.
   *
   * @param certificates the removed certificates
   */
  CertificatesRemovedNotification(X509Certificate[] certificates) {
    certificates_ = certificates;
  }
}
