/*
 * Creates subject-DN selectors for the directory store from a Name, a certificate or a DN string,
 * passing each unchanged to DirectorySubjectDNCertSelector, and reports "directory" as its
 * supported type.
 */
package iaik.pki.store.certstore.directory.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler;
import iaik.x509.X509Certificate;

public class DirectoryCertSelectorHandler implements SubjectDNCertSelectorHandler {

  public SubjectDNCertSelector getCertSelector(Name subjectDN)
  throws CertStoreException {
    return new DirectorySubjectDNCertSelector(subjectDN);
  }

  public SubjectDNCertSelector getCertSelector(X509Certificate certificate)
  throws CertStoreException {
    return new DirectorySubjectDNCertSelector(certificate);
  }

  public SubjectDNCertSelector getCertSelector(String subjectDN)
  throws CertStoreException {
    // Unlike the LDAP handler, this hands the string over without first converting it to a Name.
    return new DirectorySubjectDNCertSelector(subjectDN);
  }

  public String getSupportedType() {
    return "directory";
  }

}
