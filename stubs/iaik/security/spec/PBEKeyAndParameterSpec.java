// Stands in for the IAIK base library (iaik-jce), class iaik.security.spec.PBEKeyAndParameterSpec; written from the callers in this project.
package iaik.security.spec;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Password, salt, iteration count and length (in bytes) of the key to derive, for the "PBKDF2"
 * key generator of the provider "IAIK".
 */
public class PBEKeyAndParameterSpec extends PBEParameterSpec {

  private final byte[] password;
  private final int derivedKeyLength;

  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
    super(salt, iterationCount);
    this.password = password;
    this.derivedKeyLength = derivedKeyLength;
  }

  public byte[] getPassword() {
    return password;
  }

  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }
}
