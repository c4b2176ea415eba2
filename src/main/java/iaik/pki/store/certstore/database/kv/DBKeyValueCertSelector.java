package iaik.pki.store.certstore.database.kv;

import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * A DBKeyValueCertSelector is a CertSelector for database backed 
 * CertStore implementations to support the selection of a
 * given users' certificate, based on that user's public key.
 *
 * @see DefaultKeyValueCertSelector
 */
public class DBKeyValueCertSelector extends DefaultKeyValueCertSelector
  implements DBCertSelector {

  /**
   * Creates a new KeyValueCertSelector using the public key
   * of the specified certificate.
   *
   * @param cert a certificate containing the public key whose certificates
   * should be selected.
   */
  public DBKeyValueCertSelector(X509Certificate cert) {
    // publicKey_ is set by the superclass, from the certificate here or directly from the key
    // below.
    super(cert);
  }

  /**
   * Creates a new KeyValueCertSelector using the public key passed to the
   * constructor for selecting matching certificates.
   *
   * @param pubKey the public key for which to select matching certificates.
   */
  public DBKeyValueCertSelector(PublicKey pubKey) {
    super(pubKey);
  }

  /**
   * {@inheritDoc}
   */
  public String getIndex() {
    // Unlike the e-mail and subject key identifier selectors, the index is computed on each call
    // rather than cached.
    return KeyValueIndexer.getInstance().getKeyValueIndex(publicKey_);
  }

  /**
   * {@inheritDoc}
   */
  public String getSelectorName() {
    // Must equal the "pkim_keyvalue" table key.
    return "pkim_keyvalue";
  }

}

// End of class DBKeyValueCertSelector
