package iaik.pki.store.certstore.ldap;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCachedCertStoreHandler;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * This class implements the <code>CachedCertStoreHandler</code> interface
 * for the LDAPCertStore.
 */
public class LDAPCertStoreHandler extends AbstractCachedCertStoreHandler {

    /**
     * Creates new LDAPCertStore.
     *
     * @param params The LDAPCertStoreParameters.
     * @param transId The transaction identifier for logging.
     * @return The CertStore.
     */
    protected CertStore createNewCertStore(CertStoreParameters params, TransactionId transId) {

        return new LDAPCertStore((LDAPCertStoreParameters) params);
    }

    public String getSupportedCertStoreType() {
	    // Uses the same "ldap" type string as the store and its selector handlers.
	    return LDAPCertStore.protocolName;
    }

}
