// Stands in for the IAIK base library (iaik-jce), class iaik.security.cipher.CCMCMSParameterSpec; written from its callers in this project.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * CCM parameters for CMS (RFC 5084) with the tag kept apart from the cipher text: message length,
 * additional authenticated data, nonce, and either the tag to check or its length (default 12).
 */
public class CCMCMSParameterSpec implements AlgorithmParameterSpec {

  public static final int DEFAULT_MAC_LENGTH = 12;

  private final long messageLength;
  private final byte[] aad;
  private final byte[] nonce;
  private final byte[] mac;
  private final int macLength;

  public CCMCMSParameterSpec(long messageLength, byte[] aad, byte[] nonce, byte[] mac) {
    this.messageLength = messageLength;
    this.aad = aad;
    this.nonce = nonce;
    this.mac = mac;
    this.macLength = mac != null ? mac.length : DEFAULT_MAC_LENGTH;
  }

  public CCMCMSParameterSpec(long messageLength, byte[] aad, byte[] nonce, int macLength) {
    if (macLength < 4 || macLength > 16 || (macLength & 1) != 0) {
      throw new IllegalArgumentException("Invalid CCM tag length " + macLength);
    }
    this.messageLength = messageLength;
    this.aad = aad;
    this.nonce = nonce;
    this.mac = null;
    this.macLength = macLength;
  }

  public long getMessageLength() {
    return messageLength;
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
