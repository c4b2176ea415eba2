// Stands in for the IAIK base library (iaik-jce / iaik ECC), class iaik.security.ec.common.ECPublicKey; written from its callers in this project.
package iaik.security.ec.common;

import iaik.security.provider.IAIK;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** An EC public key: point W on the curve of its parameters. Encoded by Bouncy Castle. */
public class ECPublicKey implements java.security.interfaces.ECPublicKey {

  private static final long serialVersionUID = 1L;

  private final ECParameterSpec params;
  private final ECPoint w;

  public ECPublicKey(ECParameterSpec params, ECPoint w) {
    this.params = params;
    this.w = w;
  }

  /** Reads an X.509 SubjectPublicKeyInfo encoding. */
  public ECPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey) KeyFactory
          .getInstance("EC", IAIK.bc()).generatePublic(new X509EncodedKeySpec(encoded));
      this.params = ECParameterSpec.of(k.getParams());
      this.w = k.getW();
    } catch (Exception e) {
      throw new InvalidKeyException("Not an EC public key: " + e.getMessage(), e);
    }
  }

  public ECParameterSpec getParams() {
    return params;
  }

  public ECPoint getW() {
    return w;
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    try {
      return KeyFactory.getInstance("EC", IAIK.bc()).generatePublic(new ECPublicKeySpec(w, params)).getEncoded();
    } catch (Exception e) {
      return null;
    }
  }

  public boolean equals(Object o) {
    return o instanceof java.security.interfaces.ECPublicKey && w.equals(((java.security.interfaces.ECPublicKey) o).getW());
  }

  public int hashCode() {
    return w.hashCode();
  }
}
