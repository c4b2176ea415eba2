/*
 * Indexes certificates in the "subjectkeyid" virtual store by one index derived from the subject
 * key identifier, which VirtualCertStore uses as the directory that holds link files.
 */
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;

@SuppressWarnings("unchecked")
class SubjectKeyIdCertStore extends VirtualCertStore {

  
  /**
   * Constructor.
	 * @param rootDirectory Name of the root directory of the cert store.
   */
  protected SubjectKeyIdCertStore(String rootDirectory) {
    super(rootDirectory);
  }


	public String[] computeIndices(X509Certificate cert) throws DirectoryStoreException {
		try {
			String index = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(cert);
			// A null index yields null, so the certificate gets no link; indexer failures are
			// rethrown as DirectoryStoreException.
			return (index == null) ? null : new String[] { index };
		} catch (CertStoreException e) {
			throw new DirectoryStoreException ("Error computing index.",
          e, getClass().getName()+":"+1);
		}
	}


	public String getName() {
    return "subjectkeyid";
  }

}
