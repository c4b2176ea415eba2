// Stands in for the IAIK base library (iaik-jce), class iaik.utils.CryptoUtils; written from its callers in this project.
package iaik.utils;

import java.security.MessageDigest;

/** Byte block comparisons. */
public final class CryptoUtils {

  private CryptoUtils() {
  }

  /** True if both blocks hold the same bytes (both null counts as equal); compared in constant time. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null) {
      return a == b;
    }
    return MessageDigest.isEqual(a, b);
  }

  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    if (a.length < aOff + len || b.length < bOff + len) {
      return false;
    }
    int d = 0;
    for (int i = 0; i < len; i++) {
      d |= a[aOff + i] ^ b[bOff + i];
    }
    return d == 0;
  }

  /**
   * Compares two blocks: -1 if they are equal, else the index of the first differing byte (or
   * the length of the shorter one if that is a prefix of the other).
   */
  public static int compareBlock(byte[] a, byte[] b) {
    int n = Math.min(a.length, b.length);
    for (int i = 0; i < n; i++) {
      if (a[i] != b[i]) {
        return i;
      }
    }
    return a.length == b.length ? -1 : n;
  }
}
