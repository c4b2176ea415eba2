/*
 * Plugs the database trust store into the handler framework. Each new store is a DBTrustStore,
 * wrapped in a TrustStoreCache; the DBTrustStore constructor opens the DB store at the profile URI
 * and rejects a null or over-60-character profile id.
 */
package iaik.pki.store.truststore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreCache;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * TrustStoreHandler using a database to store the trusted certificates.
 *
 */
public class DBTrustStoreHandler extends AbstractTrustStoreHandler {

    /**
     * @see iaik.pki.store.truststore.AbstractTrustStoreHandler#createNewStore(iaik.pki.store.truststore.TrustStoreProfile, iaik.logging.TransactionId)
     */
    @Override
    protected TrustStore createNewStore(TrustStoreProfile trustStoreProfile, TransactionId transactionID) throws TrustStoreException {
        // If the DBTrustStore constructor fails, its TrustStoreException propagates from here and
        // no cache is built.
        return new TrustStoreCache(new DBTrustStore(trustStoreProfile, transactionID));
    }

    /**
     * @see iaik.pki.store.truststore.AbstractTrustStoreHandler#getSupportedType()
     */
    @Override
    public String getSupportedType() {
        return "database";
    }

}
