package iaik.pki.store.certstore.selector.email;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selects certificates by email address.
 */
public interface EmailCertSelector extends CertSelector {

  /**
   * Returns the email address to select by.
   */
  String getEmailAddress();
}
