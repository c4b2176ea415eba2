package iaik.pki.store.certstore;

/**
 * getId is the key under which cached handlers keep their stores, so parameter sets with the same
 * id share one store.
 */
public interface CertStoreParameters 
{
  /**
   * Returns the id of this store. The id of the store must be unique for e.g a directory
   * certstore it can be the path to the directory.
   *
   * @return the id.
   */
  public String getId();

  /**
   * Returns the certstore type.
   */
  public String getType();
  
  /**
   * Returns <code>true</code> if this store is only readable.
   * @return <code>true</code> if this store is read-only.
   */
  public boolean isReadOnly();
}
