package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.certstore.database.DBStoreHandler;

/**
 * Marks the database store handlers of TSL trust stores; their stores read the
 * trust of certificates from the TSL trust table "pkim_trust_tsl".
 */
public interface TSLDBStoreHandler extends DBStoreHandler {
}
