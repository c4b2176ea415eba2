package iaik.pki.store.certstore.database.email;

import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.utils.MailIndexer;

/**
 * A DBEmailCertSelector is a DefaultEmailCertSelector for database backed
 * CertStore implementations, which selects certificates by the index of
 * the given email address.
 *
 * @see DefaultEmailCertSelector
 */
class DBEmailCertSelector extends DefaultEmailCertSelector implements
    DBCertSelector {

  protected String emailIndex;

  /**
   * Creates a new instance of this class.
   *
   * @param email the e-mail to be used for selecting matching certificates.
   */
  DBEmailCertSelector(String email) {
    super(email);
    // The index is computed once here from the address, and getIndex always returns this cached
    // value.
    emailIndex = MailIndexer.getInstance().getEmailIndex(email);
  }

  /**
   * {@inheritDoc}
   */
  public String getIndex() {
    return emailIndex;
  }

  /**
   * {@inheritDoc}
   */
  public String getSelectorName() {
    // Must equal the "pkim_mail" key under which the e-mail table is registered.
    return "pkim_mail";
  }

}

// End of DBEmailCertSelector class
