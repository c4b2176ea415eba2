package iaik.pki.store.certstore.database;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * defines a semantic for a db cert selector
 */
public interface DBCertSelector extends CertSelector {
  
  /**
   * @return the name of the table to query
   */
  public String getSelectorName();
  
  /**
   * @return the precalculated certificate hash. should be the fingerprint of the cert.
   */
  public String getIndex() throws DBStoreException;
}
