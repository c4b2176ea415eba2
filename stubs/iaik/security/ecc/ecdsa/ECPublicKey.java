// Stands in for the IAIK base library (iaik ECC), class iaik.security.ecc.ecdsa.ECPublicKey; written from its callers in this project.
package iaik.security.ecc.ecdsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.provider.IAIK;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** An ECDSA public key; parameters may be absent. Bouncy Castle reads and writes the encoding. */
public class ECPublicKey implements ECDSAPublicKey {

  private static final long serialVersionUID = 1L;

  private final ECDSAParameter parameter;
  private final ECPoint w;
  private byte[] encoded;

  public ECPublicKey(ECDSAParameter parameter, ECPoint w) {
    this.parameter = parameter;
    this.w = w;
  }

  /** Reads an X.509 SubjectPublicKeyInfo encoding; a key without parameters keeps its point only. */
  public ECPublicKey(byte[] encoded) throws InvalidKeyException {
    this.encoded = encoded;
    ECDSAParameter p = null;
    ECPoint point;
    try {
      ASN1Object spki = DerCoder.decode(encoded);
      AlgorithmID alg = new AlgorithmID(spki.getComponentAt(0));
      if (!alg.getAlgorithm().equals(AlgorithmID.ecPublicKey.getAlgorithm())) {
        throw new InvalidKeyException("Not an EC key: " + alg.getName());
      }
      if (alg.getParameter() != null) {
        java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey) KeyFactory
            .getInstance("EC", IAIK.bc()).generatePublic(new X509EncodedKeySpec(encoded));
        p = new ECDSAParameter(k.getParams());
        point = k.getW();
      } else {
        byte[] bits = (byte[]) spki.getComponentAt(1).getValue();
        if (bits.length == 0 || bits[0] != 4) {
          throw new InvalidKeyException("Only uncompressed points can be read without parameters");
        }
        int n = (bits.length - 1) / 2;
        point = new ECPoint(new java.math.BigInteger(1, java.util.Arrays.copyOfRange(bits, 1, 1 + n)),
            new java.math.BigInteger(1, java.util.Arrays.copyOfRange(bits, 1 + n, bits.length)));
      }
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid EC public key: " + e.getMessage(), e);
    }
    this.parameter = p;
    this.w = point;
  }

  public ECDSAParameter getParameter() {
    return parameter;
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
    if (encoded != null) {
      return encoded;
    }
    try {
      if (parameter != null) {
        return KeyFactory.getInstance("EC", IAIK.bc())
            .generatePublic(new ECPublicKeySpec(w, parameter.getECParameterSpec())).getEncoded();
      }
      byte[] x = unsigned(w.getAffineX().toByteArray());
      byte[] y = unsigned(w.getAffineY().toByteArray());
      int n = Math.max(x.length, y.length);
      byte[] bits = new byte[1 + 2 * n];
      bits[0] = 4;
      System.arraycopy(x, 0, bits, 1 + n - x.length, x.length);
      System.arraycopy(y, 0, bits, 1 + 2 * n - y.length, y.length);
      AlgorithmID alg = (AlgorithmID) AlgorithmID.ecPublicKey.clone();
      alg.encodeAbsentParametersAsNull(false);
      SEQUENCE spki = new SEQUENCE();
      spki.addComponent(alg.toASN1Object());
      spki.addComponent(new BIT_STRING(bits));
      return DerCoder.encode(spki);
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] unsigned(byte[] b) {
    return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
  }

  public boolean equals(Object o) {
    return o instanceof ECDSAPublicKey && w.equals(((ECDSAPublicKey) o).getW());
  }

  public int hashCode() {
    return w.hashCode();
  }
}
