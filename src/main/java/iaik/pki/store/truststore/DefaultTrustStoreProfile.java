package iaik.pki.store.truststore;

/**
 * Default implementation of <code>TrustStoreProfile</code> holding the values
 * it is constructed with.
 */
public class DefaultTrustStoreProfile implements TrustStoreProfile {

  /** The id of the trust store. */
  protected String id_;

  /** The type of the trust store. */
  protected String type_;

  /** The URI of the trust store. */
  protected String uri_;

  /**
   * Constructor.
   *
   * @param id the id of the trust store
   * @param type the type of the trust store, e.g. "memory" or "directory"
   * @param uri the URI of the trust store's data, may be <code>null</code>
   */
  public DefaultTrustStoreProfile(String id, String type, String uri) {
    if (type == null) {
      throw new NullPointerException("Trust store type must not be null");
    }
    id_ = id;
    type_ = type;
    uri_ = uri;
  }

  public String getId() {
    return id_;
  }

  public String getType() {
    return type_;
  }

  public String getURI() {
    return uri_;
  }
}
