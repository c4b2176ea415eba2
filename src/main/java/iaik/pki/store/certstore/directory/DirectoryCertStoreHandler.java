package iaik.pki.store.certstore.directory;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCachedCertStoreHandler;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * DirectoryCertStoreHandler creates and caches directory store objects.
 */
public class DirectoryCertStoreHandler extends AbstractCachedCertStoreHandler {

  protected CertStore createNewCertStore(CertStoreParameters parameters, TransactionId tid)
  throws DirectoryStoreException
  {
    // Parameters of another class fail with ClassCastException. The store's constructor
    // additionally requires the type "directory".
    return new DirectoryCertStore((DirectoryCertStoreParameters)parameters, tid);
  }

  /**
   * Returns the type which this handler supports.
   *
   * @return Returns an unique string identifying this type of certificate store, e.g. "directory" or "manifest".
   */
  public String getSupportedCertStoreType() {
    // Must equal the type string DirectoryCertStore checks in its constructor.
    return "directory";
  }
}
