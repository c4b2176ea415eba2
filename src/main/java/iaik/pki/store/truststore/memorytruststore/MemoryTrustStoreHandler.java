/*
 * Connects the in-memory store to the generic handler: the supported type "memory" matches
 * MemoryTrustStore.getType, and each createNewStore call returns a new, empty MemoryTrustStore for
 * the given profile.
 */
package iaik.pki.store.truststore.memorytruststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * Handler for truststores of type <code>memory</code>.
 *
 * @see MemoryTrustStore
 */
public class MemoryTrustStoreHandler extends AbstractTrustStoreHandler {

  /**
   * {@inheritDoc}
   */
  protected TrustStore createNewStore(final TrustStoreProfile profile,
                                      final TransactionId transactionId) {
    return new MemoryTrustStore(profile, transactionId);
  }

  /**
   * {@inheritDoc}
   */
  public String getSupportedType() {
    return "memory";
  }
}
