/*
 * Creates the store independent subject key identifier selectors;
 * SubjectKeyIdentifierCertSelectorFactory registers it under "DEFAULT" and also uses it for
 * unknown types.
 */
package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Creates the store independent subject key identifier selectors.
 */
class DefaultSubjectKeyIdentifierCertSelectorHandler implements SubjectKeyIdentifierCertSelectorHandler {

  /**
   * Fails with CertStoreException when the certificate has no readable identifier.
   */
  public SubjectKeyIdentifierCertSelector getCertSelector(X509Certificate cert) throws CertStoreException {
    return new DefaultSubjectKeyIdentifierCertSelector(cert);
  }

  public SubjectKeyIdentifierCertSelector getCertSelector(SubjectKeyIdentifier skid) {
    return new DefaultSubjectKeyIdentifierCertSelector(skid);
  }

  public String getSupportedType() {
    return "DEFAULT";
  }
}
