package iaik.pki.store.certstore.database.email;

import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler;

/**
 * A DBEmailCertSelectorHandler is an EmailCertSelectorHandler which may be
 * used to retrieve email supporting CertSelector instances.
 *
 * @see EmailCertSelectorHandler
 * @see EmailCertSelector
 * @see DBEmailCertSelector
 */
public class DBEmailCertSelectorHandler implements EmailCertSelectorHandler {

  /**
   * {@inheritDoc}
   */
  public EmailCertSelector getCertSelector(String email) {
    // Each call returns a new selector, whose e-mail index is computed in its constructor.
    return new DBEmailCertSelector(email);
  }

  /**
   * {@inheritDoc}
   */
  public String getSupportedType() {
    // Identifies this handler as the one for database-backed stores, the same value the other DB
    // selector handlers return.
    return "database";
  }

}

// End of DBEmailCertSelectorHandler class
