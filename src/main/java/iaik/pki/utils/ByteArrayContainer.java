/*
 * Wraps a byte array that must not be null so it can serve as a key in hash-based collections,
 * with equality and hash code computed from the wrapped array by CryptoUtils.equalsBlock and
 * Util.calculateHashCode.
 */
package iaik.pki.utils;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

public class ByteArrayContainer {

  byte[] value;

  public ByteArrayContainer(byte[] value) {
    if (value == null) {
      throw new NullPointerException("Parameter \"value\" must not be null!");
    }
    // The array is stored without copying, so changing it later changes this object's equality and
    // hash code.
    this.value = value;
  }

  public boolean equals(Object other) {
    boolean equal = false;
    if (this == other) {
      equal = true;
    } else if (other instanceof ByteArrayContainer) {
      byte[] otherValue = ((ByteArrayContainer) other).value;
      equal = CryptoUtils.equalsBlock(value, otherValue);
    }

    return equal;
  }

  public byte[] getValue() {
    return value;
  }

  public int hashCode() {
    return Util.calculateHashCode(value);
  }

  public String toString() {
    return value != null ? Util.toString(value) : "";
  }
}
