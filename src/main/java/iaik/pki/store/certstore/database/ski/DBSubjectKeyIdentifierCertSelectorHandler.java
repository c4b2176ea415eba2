package iaik.pki.store.certstore.database.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorHandler;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * A DBSubjectKeyIdentifierCertSelectorHandler is a
 * SubjectKeyIdentifierCertSelectorHandler which may be used to retrieve
 * SubjectKeyIdentifierCertSelector instances to be used when
 * retrieving certificates from a database certificate store.
 *
 * @see SubjectKeyIdentifierCertSelectorHandler
 * @see DBSubjectKeyIdentifierCertSelector
 */
public class DBSubjectKeyIdentifierCertSelectorHandler 
  implements SubjectKeyIdentifierCertSelectorHandler {

  /**
   * {@inheritDoc}
   */
  public SubjectKeyIdentifierCertSelector getCertSelector(X509Certificate cert)
      throws CertStoreException {
    // Throws CertStoreException if the selector cannot be built from the certificate.
    return new DBSubjectKeyIdentifierCertSelector(cert);
  }

  /**
   * {@inheritDoc}
   */
  public SubjectKeyIdentifierCertSelector getCertSelector(SubjectKeyIdentifier skid) {
    // Unlike the certificate overload, this one declares no checked exception.
    return new DBSubjectKeyIdentifierCertSelector(skid);
  }

  /**
   * {@inheritDoc}
   */
  public String getSupportedType() {
    // The same type string as the other database selector handlers, so this handler is chosen for
    // database-backed stores.
    return "database";
  }

}

// End of SubjectKeyIdentifierCertSelectorHandler class
