/*
 * Creates LDAP email selectors for the ldap store type. Each selector lowercases the address and
 * builds an escaped OR filter over the email, mail and emailaddress attributes.
 */
package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler;

public class LDAPMailCertSelectorHandler implements EmailCertSelectorHandler {

  public EmailCertSelector getCertSelector(String emailAddress) {
      return new LDAPMailCertSelector(emailAddress);
  }

  public String getSupportedType() {
    return LDAPCertStore.protocolName;
  }

}
