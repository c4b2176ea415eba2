/*
 * Supplies the handler for the TSL store type. Each new store is a TSLDBTrustStore built directly
 * from the profile, without the TrustStoreCache wrapper that DBTrustStoreHandler applies.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * TrustStoreHandler using a database to store the trusted certificates.
 *
 *
 */
public class TSLDBTrustStoreHandler extends AbstractTrustStoreHandler {

    /**
     * @see iaik.pki.store.truststore.AbstractTrustStoreHandler#createNewStore(iaik.pki.store.truststore.TrustStoreProfile, iaik.logging.TransactionId)
     */
    @Override
    protected TrustStore createNewStore(TrustStoreProfile trustStoreProfile, TransactionId transactionID)
            throws TrustStoreException {
        return new TSLDBTrustStore(trustStoreProfile, transactionID);
    }

    /**
     * @see iaik.pki.store.truststore.AbstractTrustStoreHandler#getSupportedType()
     */
    @Override
    public String getSupportedType() {
        // This is the same literal as TSLDBTrustStore.getType and as the store type that
        // DefaultTSLTrustStoreProfile passes to its superclass, so the handler, its stores and TSL
        // profiles all carry one type name.
        return "TSL";
    }
}
