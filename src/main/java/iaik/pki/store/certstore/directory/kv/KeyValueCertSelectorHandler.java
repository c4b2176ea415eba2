/*
 * Hands out directory key-value selectors for either a certificate or a public key, and reports
 * "directory" as the store type it serves.
 */
package iaik.pki.store.certstore.directory.kv;

import iaik.x509.X509Certificate;

import java.security.PublicKey;

public class KeyValueCertSelectorHandler implements
    iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorHandler {

  public iaik.pki.store.certstore.selector.kv.KeyValueCertSelector getCertSelector(
      X509Certificate certificate) {
    return new KeyValueCertSelector(certificate);
  }

  public iaik.pki.store.certstore.selector.kv.KeyValueCertSelector getCertSelector(
      PublicKey publicKey) {
    return new KeyValueCertSelector(publicKey);
  }

  public String getSupportedType() {
    return "directory";
  }

}
