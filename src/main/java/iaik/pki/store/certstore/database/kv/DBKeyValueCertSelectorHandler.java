/*
 * Builds database key-value selectors: a certificate or a bare public key is passed unchanged to a
 * new DBKeyValueCertSelector, and "database" is reported as the supported type.
 */
package iaik.pki.store.certstore.database.kv;

import iaik.pki.store.certstore.selector.kv.KeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorHandler;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Creates the public key selectors of the database certificate store.
 */
public class DBKeyValueCertSelectorHandler implements KeyValueCertSelectorHandler {

  public KeyValueCertSelector getCertSelector(X509Certificate cert) {
    return new DBKeyValueCertSelector(cert);
  }

  public KeyValueCertSelector getCertSelector(PublicKey publicKey) {
    return new DBKeyValueCertSelector(publicKey);
  }

  /**
   * Returns the same type string as DBCertStoreHandler and the issuer-serial handler.
   */
  public String getSupportedType() {
    return "database";
  }
}
