// Stands in for the IAIK base library (iaik-jce), class iaik.security.rsa.RSAPssPublicKey; written from its callers in this project.
package iaik.security.rsa;

import iaik.pkcs.pkcs1.RSAPssParameterSpec;

import java.security.spec.AlgorithmParameterSpec;

/** An RSASSA-PSS public key; its parameters come from the key's algorithm identifier. */
public class RSAPssPublicKey extends RSAPublicKey {

  private static final long serialVersionUID = 1L;

  RSAPssPublicKey(java.security.interfaces.RSAPublicKey key) {
    super(key);
  }

  /** The PSS parameters (an RSAPssParameterSpec), or null if the key has none. */
  public AlgorithmParameterSpec getParams() {
    return RSAPssParameterSpec.of(key.getParams(), key.getEncoded());
  }
}
