package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * A selector of the LDAP certificate store: it gives the LDAP search filter.
 */
public interface LDAPCertSelector extends CertSelector {

  /**
   * Returns the LDAP search filter of this selector.
   */
  public String getFilterString();

  /**
   * Returns the name of the kind of selection (e.g. "subjectdn", "mail").
   */
  public String getSelectorName();
}
