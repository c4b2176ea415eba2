package iaik.pki.store.revocation.dbcrl.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of revoked certificate entries by issuer/serial hash that keeps the
 * most recently used entries: beyond its maximum size the least recently used
 * entry is dropped. A <code>null</code> value records that no entry exists.
 */
public class RevCertDatabaseCacheLinkedHashMap extends LinkedHashMap<String, RevokedCertificateDBEntry> {

  private static final long serialVersionUID = 1L;

  /** The maximum number of entries. */
  private final int maxSize_;

  /**
   * Constructor.
   *
   * @param maxSize the maximum number of entries kept
   */
  public RevCertDatabaseCacheLinkedHashMap(int maxSize) {
    super(16, 0.75f, true);
    maxSize_ = maxSize;
  }

  protected boolean removeEldestEntry(Map.Entry<String, RevokedCertificateDBEntry> eldest) {
    return size() > maxSize_;
  }
}
