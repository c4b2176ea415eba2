/*
 * Subject key identifier selector for the directory store. The superclass holds the identifier,
 * either taken from a certificate or given directly. Each constructor then stores an index from
 * the shared SubjectKeyIdentifierIndexer for getIndex.
 */
package iaik.pki.store.certstore.directory.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

class DirectorySubjectKeyIdentifierCertSelector
extends DefaultSubjectKeyIdentifierCertSelector
implements DirectoryCertSelector {

  /**
   * Null after the no-argument constructor.
   */
  String index;

  DirectorySubjectKeyIdentifierCertSelector() {
    super();
  }

  DirectorySubjectKeyIdentifierCertSelector( X509Certificate certificate )
  throws CertStoreException {
    super(certificate);

    // Uses subjectKeyIdentifier_ as the superclass fills it from the certificate, so it must
    // follow super.
    index = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(subjectKeyIdentifier_);
  }

  DirectorySubjectKeyIdentifierCertSelector( SubjectKeyIdentifier subjectKeyIdentifier ) {
    super(subjectKeyIdentifier);

    index = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(subjectKeyIdentifier_);
  }

  public String getIndex() {
    return index;
  }

  public String getSelectorName() {
    return "subjectkeyid";
  }

}
