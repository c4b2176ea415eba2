package iaik.pki.store.truststore;

import java.util.Arrays;

/**
 * Wraps a byte array (e.g. a fingerprint) for use as a hash table key: equal
 * contents give equal keys. The wrapped array can be replaced to reuse one
 * instance for look-ups.
 */
public class ByteArrayKey {

  /** The wrapped bytes. */
  protected byte[] bytes_;

  /**
   * Constructor.
   *
   * @param bytes the bytes to wrap, may be <code>null</code>
   */
  public ByteArrayKey(byte[] bytes) {
    bytes_ = bytes;
  }

  /**
   * Returns the wrapped bytes.
   */
  public byte[] get() {
    return bytes_;
  }

  /**
   * Replaces the wrapped bytes.
   */
  public void set(byte[] bytes) {
    bytes_ = bytes;
  }

  public int hashCode() {
    return Arrays.hashCode(bytes_);
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ByteArrayKey)) {
      return false;
    }
    return Arrays.equals(bytes_, ((ByteArrayKey) obj).bytes_);
  }
}
