// Stands in for the IAIK base library (iaik-jce), class iaik.security.dh.ESDHKEKParameterSpec; written from the callers in this project.
package iaik.security.dh;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The OtherInfo of the RFC 2631 key derivation for ephemeral-static Diffie-Hellman: the key wrap
 * algorithm the key encryption key is for, its length in bits, and the optional partyAInfo (the
 * user keying material).
 */
public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {

  private final ObjectID keyWrapAlgorithm;
  private final int keyLength;
  private byte[] partyAInfo;

  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyLength = keyLength;
  }

  public void setPartyAInfo(byte[] partyAInfo) {
    this.partyAInfo = partyAInfo;
  }

  public byte[] getPartyAInfo() {
    return partyAInfo;
  }

  public ObjectID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  public int getKeyLength() {
    return keyLength;
  }
}
