/*
 * Holds a private key, its X509 certificate chain and an alias, all fixed by the constructor.
 */
package iaik.smime.ess.utils;

import iaik.utils.KeyAndCertificate;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

class SigningCredentials {
  private PrivateKey privateKey;
  private X509Certificate[] certificateChain;
  private String alias;

  SigningCredentials(PrivateKey privateKey, X509Certificate[] certificateChain,
    String alias) {

    this.privateKey = privateKey;
    this.certificateChain = certificateChain;
    this.alias = alias;
  }

  String getAlias() {
    return alias;
  }

  X509Certificate[] getCertificateChain() {
    return certificateChain;
  }

  KeyAndCertificate getKeyAndCertificate() {
    // Builds a new KeyAndCertificate from the stored key and chain on every call, so repeated
    // calls give distinct objects.
    return new KeyAndCertificate(privateKey, certificateChain);
  }

  PrivateKey getPrivateKey() {
    return privateKey;
  }
}
