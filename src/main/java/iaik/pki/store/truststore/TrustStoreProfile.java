package iaik.pki.store.truststore;

/**
 * Names a trust store: its id, its type (e.g. "memory", "directory",
 * "database", "TSL") and the URI of its data.
 */
public interface TrustStoreProfile {

  /**
   * Returns the id of the trust store. Stores of the same type are shared by id.
   */
  public String getId();

  /**
   * Returns the type of the trust store.
   */
  public String getType();

  /**
   * Returns the URI of the trust store's data (a directory, a JDBC URL), may be
   * <code>null</code> for the memory type.
   */
  public String getURI();
}
