/*
 * Creates LDAP subject-DN selectors from a Name, a certificate or a DN string. It reports the same
 * protocol name that LDAPCertStore passes to the selector factories when it converts default
 * selectors.
 */
package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

public class LDAPCertSelectorHandler implements SubjectDNCertSelectorHandler {

  public SubjectDNCertSelector getCertSelector(Name subjectDN)
  throws CertStoreException {
    return new LDAPSubjectDNCertSelector(subjectDN);
  }

  public SubjectDNCertSelector getCertSelector(X509Certificate certificate)
  throws CertStoreException {
    return new LDAPSubjectDNCertSelector(certificate);
  }

  public SubjectDNCertSelector getCertSelector(String subjectDN)
  throws CertStoreException {
    try {
      // The DN string is first parsed into a Name with NameUtils. A UtilsException from parsing is
      // rethrown as a CertStoreException with no cause and the class name plus ":1" as its code.
      Name name = NameUtils.getName(subjectDN);

      return new LDAPSubjectDNCertSelector(name);

    } catch (UtilsException ue) {
      throw new CertStoreException("Error creating LDAPCertSelector.", null,
          getClass().getName() + ":1");
    }
  }

  public String getSupportedType() {
    return LDAPCertStore.protocolName;
  }

}
