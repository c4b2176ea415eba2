// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.pkcs1.RSAPssParameterSpec; written from its callers in this project.
package iaik.pkcs.pkcs1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

/** RSASSA-PSS parameters (PKCS #1): hash algorithm, mask generation algorithm, salt length, trailer field. */
public class RSAPssParameterSpec implements AlgorithmParameterSpec {

  private final AlgorithmID hashAlgorithm;
  private final AlgorithmID maskGenAlgorithm;
  private final int saltLength;
  private final int trailerField;

  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength) {
    this(hashAlgorithm, maskGenAlgorithm, saltLength, 1);
  }

  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength, int trailerField) {
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenAlgorithm = maskGenAlgorithm;
    this.saltLength = saltLength;
    this.trailerField = trailerField;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  public int getSaltLength() {
    return saltLength;
  }

  public int getTrailerField() {
    return trailerField;
  }

  /**
   * The parameters of a key: from its JCA parameters if it has them, else from the RSASSA-PSS-params
   * in the algorithm identifier of its (X.509 or PKCS#8) encoding; null if it has none.
   */
  public static RSAPssParameterSpec of(AlgorithmParameterSpec keyParams, byte[] keyEncoding) {
    if (keyParams instanceof RSAPssParameterSpec) {
      return (RSAPssParameterSpec) keyParams;
    }
    if (keyParams instanceof PSSParameterSpec) {
      PSSParameterSpec p = (PSSParameterSpec) keyParams;
      AlgorithmID hash = AlgorithmID.getAlgorithmID(p.getDigestAlgorithm());
      return new RSAPssParameterSpec(hash, null, p.getSaltLength(), p.getTrailerField());
    }
    if (keyEncoding == null) {
      return null;
    }
    try {
      ASN1Object info = DerCoder.decode(keyEncoding);
      // SubjectPublicKeyInfo: {alg, key}; PrivateKeyInfo: {version, alg, key}
      ASN1Object alg = info.getComponentAt(0).countComponents() > 0 ? info.getComponentAt(0) : info.getComponentAt(1);
      if (alg.countComponents() < 2 || alg.getComponentAt(1).countComponents() == 0) {
        return null;
      }
      ASN1Object params = alg.getComponentAt(1);
      AlgorithmID hash = AlgorithmID.sha1;
      AlgorithmID mgf = null;
      int salt = 20;
      int trailer = 1;
      for (int i = 0; i < params.countComponents(); i++) {
        CON_SPEC cs = (CON_SPEC) params.getComponentAt(i);
        ASN1Object v = (ASN1Object) cs.getValue();
        switch (cs.getAsnType().getTag()) {
          case 0: hash = new AlgorithmID(v); break;
          case 1: mgf = new AlgorithmID(v); break;
          case 2: salt = ((BigInteger) v.getValue()).intValue(); break;
          case 3: trailer = ((BigInteger) v.getValue()).intValue(); break;
          default: break;
        }
      }
      return new RSAPssParameterSpec(hash, mgf, salt, trailer);
    } catch (Exception e) {
      return null;
    }
  }
}
