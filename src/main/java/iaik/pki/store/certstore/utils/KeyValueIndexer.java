package iaik.pki.store.certstore.utils;

import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Computes the index of a public key: the SHA-1 hash (40 hex digits) of its
 * encoding.
 */
public class KeyValueIndexer {

  private static final KeyValueIndexer instance_ = new KeyValueIndexer();

  protected KeyValueIndexer() {
  }

  /**
   * Returns the single instance.
   */
  public static KeyValueIndexer getInstance() {
    return instance_;
  }

  /**
   * Returns the index of the public key of the given certificate.
   */
  public String getKeyValueIndex(X509Certificate cert) {
    return getKeyValueIndex(cert.getPublicKey());
  }

  /**
   * Returns the index of the given public key.
   */
  public String getKeyValueIndex(PublicKey publicKey) {
    return SubjectDNIndexer.hash(publicKey.getEncoded());
  }
}
