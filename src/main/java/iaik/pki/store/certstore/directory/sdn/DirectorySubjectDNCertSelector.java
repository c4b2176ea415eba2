/*
 * Subject DN selector for the directory store: each constructor lets the superclass set subjectDN_
 * and then derives the index from it through DirectoryNameFormatter, so the index is fixed once
 * the object is built; the selector name equals the "subjectdn" directory that VirtualCertStoreSet
 * scans.
 */
package iaik.pki.store.certstore.directory.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.directory.DirectoryNameFormatter;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.x509.X509Certificate;

/**
 * Subject DN selector of the directory certificate store; its index is the name
 * of the subject's directory.
 */
class DirectorySubjectDNCertSelector
  extends DefaultSubjectDNCertSelector
  implements DirectoryCertSelector {

  String index;

  DirectorySubjectDNCertSelector(Name subjectDN) throws CertStoreException {
    super(subjectDN);
    // Has to follow super(...), because subjectDN_ is only set there; the other two constructors
    // follow the same order.
    index = DirectoryNameFormatter.getInstance().getDirectoryName(subjectDN_);
  }

  DirectorySubjectDNCertSelector(X509Certificate cert) throws CertStoreException {
    super(cert);
    index = DirectoryNameFormatter.getInstance().getDirectoryName(subjectDN_);
  }

  DirectorySubjectDNCertSelector(String subjectDN) throws CertStoreException {
    super(subjectDN);
    index = DirectoryNameFormatter.getInstance().getDirectoryName(subjectDN_);
  }

  public String getIndex() {
    return index;
  }

  public String getSelectorName() {
    return "subjectdn";
  }
}
