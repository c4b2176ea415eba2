package iaik.pki.store.truststore.directorytruststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * TrustStoreHandler implementation for the directory type TrustStore.
 * 
 * @see iaik.pki.store.truststore.TrustStoreHandler
 * @see iaik.pki.store.truststore.directorytruststore.DirectoryTrustStore
 */
public class DirectoryTrustStoreHandler
  extends
    AbstractTrustStoreHandler {

  /**
   * Creates a new directory trust store for the given profile.
   * 
   * @see iaik.pki.store.truststore.AbstractTrustStoreHandler#createNewStore(iaik.pki.store.truststore.TrustStoreProfile, iaik.logging.TransactionId)
   */
  protected TrustStore createNewStore(TrustStoreProfile profile, TransactionId transactionId) throws TrustStoreException {
    // Each call builds a new store that scans the whole directory. A profile whose type is not
    // "directory" makes it throw TrustStoreException.
    return new DirectoryTrustStore(profile, transactionId);
  }

  /**
   * Returns the type of the supported <code>TrustStore</code>s.
   * 
   * @return <code>String</code> describing the types this implementation supports.
   * @see iaik.pki.store.truststore.TrustStoreHandler#getSupportedType()
   */
  public String getSupportedType() {
    // This must stay equal to the type string checked by DirectoryTrustStore, or profiles routed
    // here will be rejected.
    return "directory";
  }

}
