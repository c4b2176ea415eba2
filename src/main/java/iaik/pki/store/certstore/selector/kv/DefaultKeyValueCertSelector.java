package iaik.pki.store.certstore.selector.kv;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * This class represents the default implementation of <code>KeyValueCertSelector</code> 
 * interface. In order to select a certificate this implementation only checks
 * whether its public key matches the public key taken from the certificate passed in 
 * to the constructor or the public key passed in directly.
 * 
 * @see java.security.PublicKey
 */
public class DefaultKeyValueCertSelector implements DefaultCertSelector, KeyValueCertSelector {

  /**
   * Protected constructor for setting the public key member variable later.
   */
  protected DefaultKeyValueCertSelector() {//empty
  }
  
  /**
   * Constructs a default key value cert selector out of an existing certificate.
   * 
   * @param cert
   *          the certificate to use for selecting certificates
   * @throws NullPointerException
   *           if the specified certificate is <code>null</code>.
   */
  protected DefaultKeyValueCertSelector(X509Certificate cert) {
    // Rejected up front; otherwise cert.getPublicKey() below would fail with an unexplained
    // NullPointerException.
    if (null == cert) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // The certificate itself is not retained, only its key.
    this.publicKey_ = cert.getPublicKey();
  }
  
  /**
   * Constructs a default certificate selector out of an existing public key
   * that is matched when selecting certificates.
   * 
   * @param publicKey
   *          the public key for which to create a selector
   * @throws NullPointerException
   *           if the specified public key is <code>null</code>.
   * @see PublicKey
   */
  protected DefaultKeyValueCertSelector(PublicKey publicKey) {
    if (null == publicKey) {
      throw new NullPointerException(
          "Argument \"publicKey\" must not be null.");
    }
    this.publicKey_ = publicKey;
  }
  
  /**
   * Returns the public key this selector matches.
   * 
   * @return the public key of this selector
   */
  @Override
  public PublicKey getPublicKey() {
    return publicKey_;
  }
  
  /**
   * Return whether the specified certificate has a public key that matches
   * this <code>KeyValueCertSelector</code>'s public key content.
   * 
   * This method compares the encoded forms of the certificate's public key and
   * the public key associated with this selector.
   * 
   * @param cert
   *            The certificate to compare to this
   *            <code>KeyValueCertSelector</code>.
   * @param id
   *            The transaction ID for this task.
   * @return <code>true</code> if the specified certificate's public key matches
   *         the public key of this <code>KeyValueCertSelector</code>,
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean matches(X509Certificate cert, TransactionId id) {
    if (null == cert) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // Compares encoded key bytes, not PublicKey objects, so keys of different implementation
    // classes with identical encodings still match. publicKey_ must be set here; a subclass using
    // the empty constructor has to assign it before calling this.
    return Arrays.equals(publicKey_.getEncoded(), cert.getPublicKey().getEncoded());
  }
  
  /** The public key associated with the certificates to select. */
  protected PublicKey publicKey_;
  
}
