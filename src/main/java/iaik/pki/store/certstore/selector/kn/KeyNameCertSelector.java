package iaik.pki.store.certstore.selector.kn;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selects certificates by key name.
 */
public interface KeyNameCertSelector extends CertSelector {

  /**
   * Returns the key name to select by.
   */
  String getKeyName();
}
