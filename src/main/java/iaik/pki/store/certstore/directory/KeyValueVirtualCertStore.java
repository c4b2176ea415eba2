/*
 * Indexes certificates for a directory-based virtual store under the name "keyvalue", giving each
 * certificate at most one index, the value KeyValueIndexer derives from it.
 */
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

class KeyValueVirtualCertStore extends VirtualCertStore
{
  protected KeyValueVirtualCertStore(String rootDirectory)
  {
    super(rootDirectory);
  }

  public String[] computeIndices(X509Certificate cert)
  {
    // Stays null, not an empty array, when the indexer yields no value.
    String[] ret = null;

    String keyValue;
    if  ((keyValue = KeyValueIndexer.getInstance().getKeyValueIndex(cert)) != null) {
      ret = new String[1];
      ret[0] = keyValue;
    }

    return ret;
  }

  public String getName() {
    return "keyvalue";
  }
}
