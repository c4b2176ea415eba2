package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBCertStoreHandler;
import iaik.pki.store.certstore.directory.DirectoryCertStoreHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedDirectoryCertStoreHandler;
import iaik.pki.store.certstore.ldap.LDAPCertStoreHandler;
import iaik.pki.store.certstore.memory.MemoryCertStoreHandler;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Factory that returns certstores through the CertStoreHandler registered
 * for their type.
 */
public class CertStoreFactory {
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Created by getInstance or registerCertStoreHandler. The other static methods read it directly.
   */
  private static CertStoreFactory instance = null;

  /**
   * All the registered CertStoreHandler keyed by
   * CertStoreTytpe
   */
  protected Hashtable handlers_ = new Hashtable();

  /**
   * Built-in handlers, keyed by their supported type. A later handler for the same type replaces
   * an earlier one.
   */
  protected CertStoreFactory() {
    super();
    addHandler(new DBCertStoreHandler());
    addHandler(new DirectoryCertStoreHandler());
    addHandler(new LDAPCertStoreHandler());
    addHandler(new MemoryCertStoreHandler());
    addHandler(new IndexedDirectoryCertStoreHandler());
  }

  /**
   * Adds a handler for a given certstoretype
   * 
   * @param handler handler
   * @throws NullPointerException
   *           if handler is null
   */
  private synchronized void addHandler(
    CertStoreHandler handler) {
      
    if (handler == null) {
      throw new NullPointerException("Cannot register null as cert store handler");
    }

    // Hashtable.put replaces any handler already registered for this type.
    handlers_.put(handler.getSupportedCertStoreType(), handler);
  }

  /**
   * Returns the certstore for the given parameters, using the singleton
   * factory instance.
   * 
   * @return The certstore.
   */
  public static CertStore getInstance(
    CertStoreParameters params,
    TransactionId transactionId)
    throws CertStoreException
  {

    if (params == null) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }

    if (instance == null) {
      // Checked again inside the lock, so that two concurrent first calls build only one factory.
      synchronized (CertStoreFactory.class) {
        if (instance == null) {
          instance = new CertStoreFactory();
        }
      }
    }

    // Whether repeated calls return the same store is decided by the handler.
    return instance.getCertStore(params, transactionId);
  }
  
  public static Collection getRegisteredHanders() {
    // Returns the live values view of the handler table, not a copy.
    return instance.handlers_.values();
  }

  /**
   * Register a handler for a given certstoretype.
   * 
   * @param handler handler
   */
  public static synchronized void registerCertStoreHandler(
      CertStoreHandler handler) 
  {
    if (handler == null) {
      throw new NullPointerException(
          "Cannot register null as cert store handler");
    }
    
    if (instance == null) {
      instance = new CertStoreFactory();
    }
    // Replaces any handler of the same type, including a built-in one.
    instance.handlers_.put(handler.getSupportedCertStoreType(), handler);
  }

  /**
   * Removes the handler for its certstore type.
   * 
   * @param handler handler
   * @throws NullPointerException
   *           if handler is null
   */
  public static synchronized void removeCertStoreHandler(
      CertStoreHandler handler) 
  {
    if (handler == null) {
      throw new NullPointerException(
          "Cannot remove null from cert store handler list");
    }

    // Removal is keyed by type, so it removes whichever handler currently holds that type, not
    // necessarily this object.
    instance.handlers_.remove(handler.getSupportedCertStoreType());
  }

  /**
   * Returns the certstore for the given parameters.
   * 
   * @param params certstore parameters
   * @return certstore certstore
   * @throws CertStoreException
   *           if the certstore type is not supported or the certstore could
   *           not be obtained
   * @throws NullPointerException
   *           if params is null
   */
  protected synchronized CertStore getCertStore(
    CertStoreParameters params,
    TransactionId transactionId)
    throws CertStoreException
  {
    if (params == null) {
      throw new NullPointerException("certstore parameters must not be null");
    }

    if (!handlers_.containsKey(params.getType())) {
      throw new CertStoreException(
        "CertStoreType not supported " + params.getType(),
        null,
        getClass().getName() + ":1");
    }

    return ((CertStoreHandler) handlers_.get(params.getType()))
        .getCertStore(params, transactionId);
  }
}
