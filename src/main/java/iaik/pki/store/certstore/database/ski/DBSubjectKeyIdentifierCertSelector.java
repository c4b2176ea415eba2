package iaik.pki.store.certstore.database.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * A DBSubjectKeyIdentifierCertSelector is a CertSelector for database backed 
 * CertStore implementations to support the selection of
 * certificates based on their subject key identifier.
 *
 * @see DefaultSubjectKeyIdentifierCertSelector
 */
public class DBSubjectKeyIdentifierCertSelector 
  extends DefaultSubjectKeyIdentifierCertSelector
  implements DBCertSelector {

  protected String subjectKeyIdentifierIndex_;

  /**
   * Creates a new instance of this class.
   *
   * @param cert a certificate containing the subjectKeyIdentifier extension
   * to use for certificate selection.
   * @throws CertStoreException if the selector cannot be created from the
   * certificate.
   */
  public DBSubjectKeyIdentifierCertSelector(X509Certificate cert)
      throws CertStoreException {
    super(cert);
    // Must come after super(cert), which sets subjectKeyIdentifier_ from the certificate. The
    // index is computed once and cached.
    subjectKeyIdentifierIndex_ = SubjectKeyIdentifierIndexer.getInstance().
      getSubjectKeyIdentifierIndex(subjectKeyIdentifier_);
  }

  /**
   * Creates a new instance of this class.
   *
   * @param skid a subject key identifier.
   */
  public DBSubjectKeyIdentifierCertSelector(SubjectKeyIdentifier skid) {
    super(skid);
    // Indexes the given skid directly. The result is cached like in the certificate constructor.
    subjectKeyIdentifierIndex_ = SubjectKeyIdentifierIndexer.getInstance().
      getSubjectKeyIdentifierIndex(skid);
  }

  /**
   * {@inheritDoc}
   */
  public String getIndex() {
    // Returns the value cached at construction, without recomputing it.
    return subjectKeyIdentifierIndex_;
  }

  /**
   * {@inheritDoc}
   */
  public String getSelectorName() {
    // Must equal the "pkim_subjectkeyid" table key.
    return "pkim_subjectkeyid";
  }

}

// End of class DBSubjectKeyIdentifierCertSelector
