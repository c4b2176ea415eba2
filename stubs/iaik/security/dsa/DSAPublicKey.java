// Stands in for the IAIK base library (iaik-jce), class iaik.security.dsa.DSAPublicKey; written from its callers in this project.
package iaik.security.dsa;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * A DSA public key. Unlike the JDK's it may have no domain parameters (they are then inherited
 * from the issuer's key, RFC 5280).
 */
public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

  private static final long serialVersionUID = 1L;

  private final BigInteger y;
  private final DSAParams params;

  public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
    this(y, new DSAParameterSpec(p, q, g));
  }

  public DSAPublicKey(BigInteger y, DSAParams params) {
    this.y = y;
    this.params = params;
  }

  /** Reads an X.509 SubjectPublicKeyInfo encoding. */
  public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      ASN1Object spki = DerCoder.decode(encoded);
      AlgorithmID alg = new AlgorithmID(spki.getComponentAt(0));
      if (!alg.getAlgorithm().equals(AlgorithmID.dsa.getAlgorithm())) {
        throw new InvalidKeyException("Not a DSA key: " + alg.getName());
      }
      ASN1Object p = alg.getParameter();
      if (p != null && p.isA(ASN.SEQUENCE)) {
        params = new DSAParameterSpec((BigInteger) p.getComponentAt(0).getValue(),
            (BigInteger) p.getComponentAt(1).getValue(), (BigInteger) p.getComponentAt(2).getValue());
      } else {
        params = null;
      }
      byte[] keyBits = (byte[]) spki.getComponentAt(1).getValue();
      y = (BigInteger) DerCoder.decode(keyBits).getValue();
    } catch (CodingException | RuntimeException e) {
      throw new InvalidKeyException("Invalid DSA public key: " + e.getMessage(), e);
    }
  }

  public BigInteger getY() {
    return y;
  }

  /** The domain parameters, or null if the key has none. */
  public DSAParams getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "DSA";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    AlgorithmID alg = (AlgorithmID) AlgorithmID.dsa.clone();
    if (params != null) {
      SEQUENCE p = new SEQUENCE();
      p.addComponent(new INTEGER(params.getP()));
      p.addComponent(new INTEGER(params.getQ()));
      p.addComponent(new INTEGER(params.getG()));
      alg.setParameter(p);
    } else {
      alg.encodeAbsentParametersAsNull(false);
    }
    SEQUENCE spki = new SEQUENCE();
    spki.addComponent(alg.toASN1Object());
    spki.addComponent(new BIT_STRING(DerCoder.encode(new INTEGER(y))));
    return DerCoder.encode(spki);
  }

  public boolean equals(Object o) {
    return o instanceof java.security.interfaces.DSAPublicKey && java.util.Arrays.equals(getEncoded(), ((java.security.Key) o).getEncoded());
  }

  public int hashCode() {
    return y.hashCode();
  }
}
