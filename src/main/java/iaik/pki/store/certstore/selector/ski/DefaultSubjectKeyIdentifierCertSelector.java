/*
 * Matches certificates whose SubjectKeyIdentifier extension holds the same bytes as a stored
 * identifier, which comes either from a given certificate or from the caller directly; the failure
 * ids end in :1, :2 and :3, one for each place that can fail.
 */
package iaik.pki.store.certstore.selector.ski;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.Arrays;

/**
 * Store independent selector of the certificates with a given subject key
 * identifier.
 */
public class DefaultSubjectKeyIdentifierCertSelector
implements DefaultCertSelector, SubjectKeyIdentifierCertSelector {

  /** The subject key identifier to select by. */
  protected SubjectKeyIdentifier subjectKeyIdentifier_ = null;

  /**
   * Leaves subjectKeyIdentifier_ null; a subclass using this constructor has to set the field
   * before matches runs, since matches dereferences it for any certificate that carries the
   * extension.
   */
  protected DefaultSubjectKeyIdentifierCertSelector() {
  }

  /**
   * Selects by the subject key identifier of the given certificate.
   *
   * @throws CertStoreException if the certificate has no (readable) subject key identifier
   */
  protected DefaultSubjectKeyIdentifierCertSelector(X509Certificate cert) throws CertStoreException {
    // A null certificate raises NullPointerException, not CertStoreException.
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    try {
      subjectKeyIdentifier_ = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
    } catch (X509ExtensionInitException e) {
      throw new CertStoreException("Error reading SubjectKeyIdentifier: " + e.getMessage(), e,
        getClass().getName() + ":1");
    }
    // A certificate without the extension cannot give an identifier to select by, so construction
    // fails here.
    if (subjectKeyIdentifier_ == null) {
      throw new CertStoreException("Certificate contains no SubjectKeyIdentifier.", null,
        getClass().getName() + ":2");
    }
  }

  /**
   * Selects by the given subject key identifier.
   */
  protected DefaultSubjectKeyIdentifierCertSelector(SubjectKeyIdentifier subjectKeyIdentifier) {
    if (subjectKeyIdentifier == null) {
      throw new NullPointerException("Argument \"subjectKeyIdentifier\" must not be null.");
    }
    subjectKeyIdentifier_ = subjectKeyIdentifier;
  }

  public SubjectKeyIdentifier getSubjectKeyIdentifier() {
    return subjectKeyIdentifier_;
  }

  public boolean matches(X509Certificate cert, TransactionId transactionId) throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    try {
      SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
      // The identifiers are compared by content, so two separate arrays both holding bytes 01 02
      // match; a certificate without the extension gives false and does not throw.
      return (ski != null) && Arrays.equals(subjectKeyIdentifier_.get(), ski.get());
    } catch (X509ExtensionInitException e) {
      throw new CertStoreException("Error reading SubjectKeyIdentifier: " + e.getMessage(), e,
        getClass().getName() + ":3");
    }
  }
}
