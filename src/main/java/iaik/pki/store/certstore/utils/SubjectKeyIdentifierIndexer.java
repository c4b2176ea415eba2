package iaik.pki.store.certstore.utils;

import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Computes the index of a subject key identifier: the SHA-1 hash (40 hex digits)
 * of the key identifier.
 */
public class SubjectKeyIdentifierIndexer {

  private static final SubjectKeyIdentifierIndexer instance_ = new SubjectKeyIdentifierIndexer();

  protected SubjectKeyIdentifierIndexer() {
  }

  /**
   * Returns the single instance.
   */
  public static SubjectKeyIdentifierIndexer getInstance() {
    return instance_;
  }

  /**
   * Returns the index of the subject key identifier of the given certificate, or
   * <code>null</code> if it has none.
   */
  public String getSubjectKeyIdentifierIndex(X509Certificate cert) throws CertStoreException {
    try {
      SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
      return (ski == null) ? null : getSubjectKeyIdentifierIndex(ski);
    } catch (X509ExtensionInitException e) {
      throw new CertStoreException("Cannot read subject key identifier.", e, getClass().getName() + ":1");
    }
  }

  /**
   * Returns the index of the given subject key identifier.
   */
  public String getSubjectKeyIdentifierIndex(SubjectKeyIdentifier ski) {
    return SubjectDNIndexer.hash(ski.get());
  }
}
