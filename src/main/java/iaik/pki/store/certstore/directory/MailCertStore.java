/*
 * Indexes certificates in the "mail" virtual store by e-mail address: MailIndexer turns each
 * address from the certificate into an index, and VirtualCertStore files a link under each index.
 */
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.utils.MailIndexer;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("unchecked")
class MailCertStore extends VirtualCertStore {


  /**
   * Constructor.
	 * @param rootDirectory Name of the root directory of the cert store.
   */
  protected MailCertStore(String rootDirectory) {
    super(rootDirectory);
  }
  

  public String[] computeIndices(X509Certificate cert) {
		String[] indices = null;
		if (cert != null) {
			Collection emails = CertUtil.getEmailAddresses(cert);
			if (emails != null && emails.size() != 0) {
				indices = new String[emails.size()];
				Iterator i = emails.iterator();
				for (int n = 0; n < indices.length; n++) {
					indices[n] = MailIndexer.getInstance().getEmailIndex((String) i.next());
				}
			}
		}
		// This is null for a null cert or one without addresses; addCertificate and
		// removeCertificate then create or delete nothing and report success.
		return indices;
	}


	public String getName() {
    return "mail"; 
  }

}
