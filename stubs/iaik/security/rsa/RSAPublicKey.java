// Stands in for the IAIK base library (iaik-jce), class iaik.security.rsa.RSAPublicKey; written from its callers in this project.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;

/** An RSA public key; the key material is the JCA key it is made from. */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

  private static final long serialVersionUID = 1L;

  protected final java.security.interfaces.RSAPublicKey key;

  protected RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
    this.key = key;
  }

  /** The key as an RSAPublicKey of this package (RSAPssPublicKey for an RSASSA-PSS key). */
  public static RSAPublicKey from(Key key) throws InvalidKeyException {
    if (key instanceof RSAPublicKey) {
      return (RSAPublicKey) key;
    }
    if (!(key instanceof java.security.interfaces.RSAPublicKey)) {
      throw new InvalidKeyException("Not an RSA public key: " + (key == null ? null : key.getAlgorithm()));
    }
    java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
    if ("RSASSA-PSS".equalsIgnoreCase(k.getAlgorithm())) {
      return new RSAPssPublicKey(k);
    }
    return new RSAPublicKey(k);
  }

  public BigInteger getModulus() {
    return key.getModulus();
  }

  public BigInteger getPublicExponent() {
    return key.getPublicExponent();
  }

  public String getAlgorithm() {
    return key.getAlgorithm();
  }

  public String getFormat() {
    return key.getFormat();
  }

  public byte[] getEncoded() {
    return key.getEncoded();
  }

  public boolean equals(Object o) {
    return o instanceof java.security.interfaces.RSAPublicKey
        && getModulus().equals(((java.security.interfaces.RSAPublicKey) o).getModulus())
        && getPublicExponent().equals(((java.security.interfaces.RSAPublicKey) o).getPublicExponent());
  }

  public int hashCode() {
    return getModulus().hashCode();
  }
}
