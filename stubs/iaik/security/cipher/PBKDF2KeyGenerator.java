// Stands in for the IAIK base library (iaik-jce), the "PBKDF2" key generator of its provider "IAIK"; written from the callers in this project.
package iaik.security.cipher;

import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 (PKCS#5 v2, HMAC-SHA1) key derivation as a key generator initialized with a
 * PBEKeyAndParameterSpec; Bouncy Castle's PKCS5S2ParametersGenerator does the work.
 */
public class PBKDF2KeyGenerator extends KeyGeneratorSpi {

  private PBEKeyAndParameterSpec spec;

  @Override
  protected void engineInit(SecureRandom random) {
    throw new IllegalStateException("PBKDF2 needs a PBEKeyAndParameterSpec");
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (!(params instanceof PBEKeyAndParameterSpec)) {
      throw new InvalidAlgorithmParameterException("PBKDF2 needs a PBEKeyAndParameterSpec, not " + params);
    }
    spec = (PBEKeyAndParameterSpec) params;
  }

  @Override
  protected void engineInit(int keysize, SecureRandom random) {
    throw new IllegalStateException("PBKDF2 needs a PBEKeyAndParameterSpec");
  }

  @Override
  protected SecretKey engineGenerateKey() {
    if (spec == null) {
      throw new IllegalStateException("PBKDF2 key generator not initialized");
    }
    PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA1Digest());
    generator.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
    byte[] key = ((KeyParameter) generator.generateDerivedParameters(spec.getDerivedKeyLength() * 8)).getKey();
    return new SecretKeySpec(key, "PBKDF2");
  }
}
