package iaik.pki.store.certstore.database;

import iaik.pki.store.certstore.CertStoreParameters;

import java.util.Map;

/**
 * Abstract sub interface for db certs store paramets. Defines the semantic for a db cert store parameters
 */
public interface DBCertStoreParameters extends CertStoreParameters {
  
  /**
   * provides the jdbc connection url to the dbstore
   */
  public String getJDBCUrl();
  
  
  /**
   * Passed to DBStoreFactory together with the JDBC URL when the store is set up.
   */
  public Map getDBTables();
}
