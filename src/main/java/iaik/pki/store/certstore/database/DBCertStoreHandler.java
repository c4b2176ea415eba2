/*
 * Plugs the database certificate store into the handler framework by building DBCertStore
 * instances from database store parameters and reporting the store type "database".
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCachedCertStoreHandler;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * CertStoreHandler for the database certificate store type.
 */
public class DBCertStoreHandler extends AbstractCachedCertStoreHandler {

  /**
   * The parameters must be DBCertStoreParameters; any other CertStoreParameters type fails the
   * cast with a ClassCastException before a store is built.
   */
  protected CertStore createNewCertStore(CertStoreParameters parameters, TransactionId tid)
    throws CertStoreException {
    return new DBCertStore((DBCertStoreParameters) parameters, tid);
  }

  public String getSupportedCertStoreType() {
    return "database";
  }
}
