package iaik.pki.revocation;

import java.security.PublicKey;

/**
 * Tells whether a public key carries the domain parameters needed to verify
 * signatures with it on its own.
 */
public interface KeyParamsChecker {

  /**
   * Returns <code>false</code> if the key lacks domain parameters it needs (DSA
   * or EC keys that inherit them from their issuer), <code>true</code> otherwise.
   */
  public boolean checkParams(PublicKey key);
}
