package iaik.pki.store.certstore.selector.kv;

import iaik.pki.store.certstore.selector.CertSelectorHandler;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * This interface describes the handler that helps in creating key 
 * value cert selectors of a distinct type.
 * 
 * @see KeyValueCertSelectorFactory
 */
public interface KeyValueCertSelectorHandler extends CertSelectorHandler {
  
  /**
   * Constructs a kv cert selector for matching certs by the public key of
   * the given certificate.
   * 
   * @param base
   *          The certificate whose public key is to be matched.
   * @return the <code>KeyValueCertSelector</code> implementation for the
   *          specified certificate.
   */
  KeyValueCertSelector getCertSelector(X509Certificate base);
  
  /**
   * Constructs a kv cert selector for matching certs by the given public key.
   * 
   * @param base
   *          The public key to be matched.
   * @return the <code>KeyValueCertSelector</code> implementation for the
   *          specified public key.
   */
  KeyValueCertSelector getCertSelector(PublicKey base);
}
