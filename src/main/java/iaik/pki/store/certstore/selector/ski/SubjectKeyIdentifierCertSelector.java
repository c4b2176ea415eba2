package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.selector.CertSelector;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Selects certificates by subject key identifier.
 */
public interface SubjectKeyIdentifierCertSelector extends CertSelector {

  /**
   * Returns the subject key identifier to select by.
   */
  SubjectKeyIdentifier getSubjectKeyIdentifier();
}
