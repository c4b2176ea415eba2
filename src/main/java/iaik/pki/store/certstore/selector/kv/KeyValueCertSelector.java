package iaik.pki.store.certstore.selector.kv;

import iaik.pki.store.certstore.selector.CertSelector;

import java.security.PublicKey;

/**
 * Selects certificates by public key.
 */
public interface KeyValueCertSelector extends CertSelector {

  /**
   * Returns the public key to select by.
   */
  PublicKey getPublicKey();
}
