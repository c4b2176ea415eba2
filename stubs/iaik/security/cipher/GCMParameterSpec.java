// Stands in for the IAIK base library (iaik-jce), class iaik.security.cipher.GCMParameterSpec; written from its callers in this project.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * GCM parameters with the tag kept apart from the cipher text: additional authenticated data, nonce,
 * and either the tag to check or the tag length to make (RFC 5084 default 12 bytes).
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {

  public static final int DEFAULT_MAC_LENGTH = 12;

  private final byte[] aad;
  private final byte[] nonce;
  private final byte[] mac;
  private final int macLength;

  public GCMParameterSpec(byte[] aad, byte[] nonce) {
    this(aad, nonce, DEFAULT_MAC_LENGTH);
  }

  public GCMParameterSpec(byte[] aad, byte[] nonce, int macLength) {
    if (macLength < 4 || macLength > 16) {
      throw new IllegalArgumentException("Invalid GCM tag length " + macLength);
    }
    this.aad = aad;
    this.nonce = nonce;
    this.mac = null;
    this.macLength = macLength;
  }

  public GCMParameterSpec(byte[] aad, byte[] nonce, byte[] mac) {
    this.aad = aad;
    this.nonce = nonce;
    this.mac = mac;
    this.macLength = mac.length;
  }

  public byte[] getAAD() {
    return aad;
  }

  public byte[] getNonce() {
    return nonce;
  }

  public int getMacLength() {
    return macLength;
  }

  /** The tag to check, or null when encrypting. */
  public byte[] getMac() {
    return mac;
  }
}
