// Stands in for the IAIK base library (iaik-jce), class iaik.security.cipher.SecretKey; written from its callers in this project.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

/** A secret key of the given algorithm made from raw key bytes. */
public class SecretKey extends SecretKeySpec {

  private static final long serialVersionUID = 1L;

  public SecretKey(byte[] key, String algorithm) {
    super(key, algorithm);
  }
}
