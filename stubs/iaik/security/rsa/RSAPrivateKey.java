// Stands in for the IAIK base library (iaik-jce), class iaik.security.rsa.RSAPrivateKey; written from its callers in this project.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;

/** An RSA private key; the key material is the JCA key it is made from. */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

  private static final long serialVersionUID = 1L;

  protected final java.security.interfaces.RSAPrivateKey key;

  protected RSAPrivateKey(java.security.interfaces.RSAPrivateKey key) {
    this.key = key;
  }

  /** Reads a PKCS#8 PrivateKeyInfo encoding. */
  public RSAPrivateKey(byte[] pkcs8) throws InvalidKeyException {
    this(parse(pkcs8));
  }

  static java.security.interfaces.RSAPrivateKey parse(byte[] encoded) throws InvalidKeyException {
    try {
      return (java.security.interfaces.RSAPrivateKey) java.security.KeyFactory.getInstance("RSA", iaik.security.provider.IAIK.bc())
          .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(encoded));
    } catch (Exception e) {
      throw new InvalidKeyException("Not an RSA private key: " + e.getMessage(), e);
    }
  }

  /** The key as an RSAPrivateKey of this package (RSAPssPrivateKey for an RSASSA-PSS key). */
  public static RSAPrivateKey from(Key key) throws InvalidKeyException {
    if (key instanceof RSAPrivateKey) {
      return (RSAPrivateKey) key;
    }
    if (!(key instanceof java.security.interfaces.RSAPrivateKey)) {
      throw new InvalidKeyException("Not an RSA private key: " + (key == null ? null : key.getAlgorithm()));
    }
    java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
    if ("RSASSA-PSS".equalsIgnoreCase(k.getAlgorithm())) {
      return new RSAPssPrivateKey(k);
    }
    return new RSAPrivateKey(k);
  }

  public BigInteger getModulus() {
    return key.getModulus();
  }

  public BigInteger getPrivateExponent() {
    return key.getPrivateExponent();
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
}
