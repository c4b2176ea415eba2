/*
 * Builds a new, empty MemoryCertStore on each getCertStore call, so stores from separate calls
 * share no certificates; it reports the type "memory", which MemoryCertStore's constructor
 * requires of its parameters.
 */
package iaik.pki.store.certstore.memory;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreHandler;
import iaik.pki.store.certstore.CertStoreParameters;

public class MemoryCertStoreHandler implements CertStoreHandler {

	/* (non-Javadoc)
	 * @see iaik.pki.store.certstore.CertStoreHandler#getCertStore(iaik.pki.store.certstore.CertStoreParameters, iaik.logging.TransactionId)
	 */
	public CertStore getCertStore(CertStoreParameters params, TransactionId tid)
		throws MemoryCertStoreException {
		return new MemoryCertStore(params, tid);
	}

	/* (non-Javadoc)
	 * @see iaik.pki.store.certstore.CertStoreHandler#getSupportedCertStoreType()
	 */
	public String getSupportedCertStoreType() {
		return "memory";
	}

}
