// Stands in for the IAIK base library (iaik-jce), class iaik.utils.KeyAndCertificate; written from its callers in this project.
package iaik.utils;

import java.security.PrivateKey;

/** A private key with its certificate chain (the key's own certificate first). */
public class KeyAndCertificate {

  private final PrivateKey privateKey;
  private final iaik.x509.X509Certificate[] certificateChain;

  public KeyAndCertificate(PrivateKey privateKey, iaik.x509.X509Certificate[] certificateChain) {
    this.privateKey = privateKey;
    this.certificateChain = certificateChain;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public iaik.x509.X509Certificate[] getCertificateChain() {
    return certificateChain;
  }
}
