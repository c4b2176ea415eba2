package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.database.DBTrustStoreHandler;
import iaik.pki.store.truststore.database.tsl.TSLDBTrustStoreHandler;
import iaik.pki.store.truststore.directorytruststore.DirectoryTrustStoreHandler;
import iaik.pki.store.truststore.memorytruststore.MemoryTrustStoreHandler;

import java.util.Hashtable;

/**
 * Returns the trust store named by a <code>TrustStoreProfile</code>, through the
 * handler registered for the profile's type.
 */
public class TrustStoreFactory {

  private static TrustStoreFactory instance = null;

  /** The handlers, by supported type. */
  protected Hashtable handlers_ = new Hashtable();

  protected TrustStoreFactory() {
    addHandler(new MemoryTrustStoreHandler());
    addHandler(new DirectoryTrustStoreHandler());
    addHandler(new DBTrustStoreHandler());
    addHandler(new TSLDBTrustStoreHandler());
  }

  private void addHandler(AbstractTrustStoreHandler handler) {
    handlers_.put(handler.getSupportedType(), handler);
  }

  /**
   * Returns the trust store for the given profile.
   *
   * @throws TrustStoreException if the type is not supported or the store
   *         cannot be created
   */
  public static TrustStore getInstance(TrustStoreProfile profile, TransactionId transactionId)
    throws TrustStoreException {
    if (profile == null) {
      throw new NullPointerException("Argument \"profile\" must not be null.");
    }
    synchronized (TrustStoreFactory.class) {
      if (instance == null) {
        instance = new TrustStoreFactory();
      }
    }
    AbstractTrustStoreHandler handler =
      (AbstractTrustStoreHandler) instance.handlers_.get(profile.getType());
    if (handler == null) {
      throw new TrustStoreException("TrustStore type not supported " + profile.getType(),
        null, TrustStoreFactory.class.getName() + ":1");
    }
    return handler.getTrustStore(profile, transactionId);
  }
}
