package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * Base class of the trust store handlers: creates one trust store per
 * profile id and returns it again for later requests with the same id.
 */
public abstract class AbstractTrustStoreHandler {

  /** The stores created so far, by profile id. */
  protected Hashtable existingStores_ = new Hashtable();

  /**
   * Creates a new trust store for the given profile.
   */
  protected abstract TrustStore createNewStore(TrustStoreProfile profile,
                                               TransactionId transactionId)
    throws TrustStoreException;

  /**
   * Returns the trust store type this handler serves.
   */
  public abstract String getSupportedType();

  /**
   * Returns the trust store for the given profile, creating it on first use.
   */
  public synchronized TrustStore getTrustStore(TrustStoreProfile profile,
                                               TransactionId transactionId)
    throws TrustStoreException {
    if (profile == null) {
      throw new NullPointerException("TrustStoreProfile must not be null");
    }
    if (!getSupportedType().equals(profile.getType())) {
      throw new TrustStoreException("Cannot deal with trust store type " + profile.getType(),
        null, getClass().getName() + ":0");
    }
    String id = profile.getId();
    if (id == null) {
      throw new TrustStoreException("Trust store profile id must not be null",
        null, getClass().getName() + ":1");
    }
    TrustStore result = (TrustStore) existingStores_.get(id);
    if (result == null) {
      result = createNewStore(profile, transactionId);
      existingStores_.put(id, result);
    }
    return result;
  }
}
