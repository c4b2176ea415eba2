package iaik.pki.store.certstore.selector.kv;

import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * This class represents the factory implementation for kv cert selectors in
 * default mode.
 */
class DefaultKeyValueCertSelectorHandler implements KeyValueCertSelectorHandler {

  /**
   * Constructs a kv cert selector that matches certificates by the public key
   * of the given certificate.
   * 
   * @param cert
   *          The certificate whose public key is to be matched.
   * @return the selector matching certificates with the same public key
   */
  @Override
  public KeyValueCertSelector getCertSelector(X509Certificate cert) {
    // Only the certificate's public key is kept, so two certificates with the same key give
    // selectors that match the same certificates.
    return new DefaultKeyValueCertSelector(cert);
  }
  
  /**
   * Constructs a kv cert selector that matches certificates by the given
   * public key.
   * 
   * @param publicKey
   *          The public key to be matched.
   * @return the selector matching certificates with the given public key
   */
  @Override
  public KeyValueCertSelector getCertSelector(PublicKey publicKey) {
    // A null key is not checked here; the selector constructor throws NullPointerException for it.
    return new DefaultKeyValueCertSelector(publicKey);
  }

  /**
   * Returns the type of cert selector this handler is to construct.
   * 
   * @return the type of cert selector this handler is to construct.
   */
  @Override
  public String getSupportedType() {
    return "DEFAULT";
  }
}
