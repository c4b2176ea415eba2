package iaik.pki.store.certstore.selector.kn;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.x509.X509Certificate;

/**
 * Default implementation of key name CertSelector.
 * It only holds the key name; every certificate is accepted
 * by {@link #matches(X509Certificate, TransactionId)}.
 * 
 * <p>To use this implementation of the CertSelector
 * the factory class must be used:
 * KeyNameCertSelectorFactory</p>
 * 
 * @see DefaultCertSelector
 * @see KeyNameCertSelectorFactory
 * 
 */
public class DefaultKeyNameCertSelector
implements DefaultCertSelector, KeyNameCertSelector {

/**
 * Creates a default keyname selector object by passing in the
 * key name to search for.
 * 
 * @param   keyName
 *                  the certificate's key name to search for.
 */
  protected DefaultKeyNameCertSelector(
      java.lang.String keyName) {
    // Stored without checking or normalizing; null is accepted here.
    keyName_ = keyName;
  } // Constructor1



  /**
   * Creates a default cert selector object without a key name.
   * Only sub classes should call this constructor.
   */
  protected DefaultKeyNameCertSelector() {
  } // Constructor0

  /**
   * Gets the key name to search a certificate for.
   * 
   * @return  the searched for key name.
   */
  public java.lang.String getKeyName() {
    return keyName_;
  } // getKeyName()



  /**
   * Accepts every certificate.
   * 
   * @param   cert
   *                  the certificate to be tested, not used.
   * @param   transactionId
   *                  currently not used here.
   * @return  always true.
   */
  public boolean matches(X509Certificate cert, TransactionId transactionId) {
    // Neither argument is read, so even a null certificate returns true; the key name plays no
    // part in matching.
    return true;
  } // matches(X509Certificate, TransactionId)

/**
 * Stays null when the no-argument constructor is used, until a subclass assigns it.
 */
protected String keyName_;

} // DefaultKeyNameCertSelector
