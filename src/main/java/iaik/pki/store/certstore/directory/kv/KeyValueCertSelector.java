/*
 * Key-value certificate selector for the directory store. The superclass keeps the public key, and
 * each constructor stores an index from the shared KeyValueIndexer.
 */
package iaik.pki.store.certstore.directory.kv;

import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

public class KeyValueCertSelector extends DefaultKeyValueCertSelector
implements DirectoryCertSelector {

  String index;

  KeyValueCertSelector() {
    super();
  }

  KeyValueCertSelector( X509Certificate certificate ) {
    super(certificate);

    // Reads publicKey_, which the superclass constructor takes from the certificate, so it must
    // run after super.
    this.index = KeyValueIndexer.getInstance().getKeyValueIndex(publicKey_);
  }

  KeyValueCertSelector( PublicKey publicKey ) {
    super(publicKey);

    this.index = KeyValueIndexer.getInstance().getKeyValueIndex(publicKey);
  }

  public String getIndex() {
    return index;
  }

  public String getSelectorName() {
    return "keyvalue";
  }

}
