/*
 * Gives out one CertStore per parameter id, creating it on the first request through the subclass
 * hook and returning the cached instance after that. getCertStore rejects parameters whose type
 * differs from the handler's supported type, then looks the id up in the table.
 */
package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * Base class for handler that cache their stores.
 */
public abstract class AbstractCachedCertStoreHandler 
implements CertStoreHandler
{
	protected static Log log_ = LogFactory.getLog("pki");
	
  /**
   * The CertStores maintained by this class. They are indexed
   * by CertStoreParameters.getId()
   */
  protected Hashtable existingCertStores_ = new Hashtable();

  /**
   * Called only when no store is cached for params.getId(); the result is cached under that id.
   */
  protected abstract CertStore createNewCertStore(
    CertStoreParameters params,
    TransactionId transactionId)
    throws CertStoreException;

  public CertStore getCertStore(
      CertStoreParameters params,
      TransactionId transactionId)
      throws CertStoreException
  {
    if (params == null) {
      throw new NullPointerException("CertStoreParameters must not be null");
    }
    
    if (!params.getType().equals(getSupportedCertStoreType())) {
      throw new CertStoreException(
        "Cannot deal with this cert store type",
        null,
        getClass().getName() + ":0");
    }

    CertStore result = (CertStore) existingCertStores_.get(params.getId());
    if (result != null) {
      // A cached store whose own parameters report another type for the same id is rejected rather
      // than returned.
      if (!(result.getParameters().getType().equals(params.getType()))) {
        throw new CertStoreException(
          "Found certstore with same id but different type",
          null,
          getClass().getName() + ":1");
      }
      
    } else {
      result = createNewCertStore(params, transactionId);
      existingCertStores_.put(params.getId(), result);
    }

    return result;
  }
}
