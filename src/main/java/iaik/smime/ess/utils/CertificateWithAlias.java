/*
 * Pairs an X509Certificate with a String alias. Both are set once in the constructor and
 * afterwards are only read through package-private getters.
 */
package iaik.smime.ess.utils;

import iaik.x509.X509Certificate;

class CertificateWithAlias {
  private X509Certificate certificate;
  private String alias;

  CertificateWithAlias(X509Certificate certificate, String alias) {
    this.certificate = certificate;
    this.alias = alias;
  }

  String getAlias() {
    return alias;
  }

  X509Certificate getCertificate() {
    return certificate;
  }
}
