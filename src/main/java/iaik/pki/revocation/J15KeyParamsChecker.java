/*
 * Checks that a public key carries its domain parameters: EC keys under either EC interface and
 * DSA keys fail when theirs are null, while RSA keys and keys of any other type pass.
 */
package iaik.pki.revocation;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.rsa.RSAPublicKey;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

/**
 * The J15 implementation of {@link KeyParamsChecker}.
 * 
 */
public class J15KeyParamsChecker implements KeyParamsChecker {
  public J15KeyParamsChecker () {
  }

  public boolean checkParams (PublicKey key) {
    // Starts true, so only a matched EC or DSA key lacking parameters returns false.
    boolean result = true;
    if (key instanceof RSAPublicKey) {
      // ignore
    } else if (key instanceof ECPublicKey) {
      // A key implementing both EC interfaces is decided here, never by the later branch.
      ECPublicKey ecPublicKey = (ECPublicKey) key;
      ECParameterSpec params = ecPublicKey.getParams();
      if (params == null) {
        result = false;
      }
    } else if (key instanceof ECDSAPublicKey) {
      ECDSAPublicKey ecDSAPublicKey = (ECDSAPublicKey) key;
      if (ecDSAPublicKey.getParameter() == null) {
        result = false;
      }
    } else if (key instanceof DSAPublicKey) {
      DSAPublicKey dsaPublicKey = (DSAPublicKey) key;
      if (dsaPublicKey.getParams() == null) {
        result = false;
      }
    }
    return result;
  }
}
