/*
 * Creates directory subject-key-identifier selectors from a certificate or from an identifier, and
 * reports "directory" as its supported type.
 */
package iaik.pki.store.certstore.directory.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

public class SubjectKeyIdentifierCertSelectorHandler implements
    iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorHandler {

  public SubjectKeyIdentifierCertSelector getCertSelector(
      X509Certificate certificate) throws CertStoreException {
    // Only this overload declares CertStoreException, matching the selector constructor that reads
    // the identifier out of the certificate.
    return new DirectorySubjectKeyIdentifierCertSelector(certificate);
  }

  public SubjectKeyIdentifierCertSelector getCertSelector(
      SubjectKeyIdentifier subjectKeyIdentifier) {
    return new DirectorySubjectKeyIdentifierCertSelector(subjectKeyIdentifier);
  }

  public String getSupportedType() {
    return "directory";
  }

}
