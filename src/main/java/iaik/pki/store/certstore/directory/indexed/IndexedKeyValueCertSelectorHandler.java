package iaik.pki.store.certstore.directory.indexed;

/**
 * Creates the public key selectors of the indexed directory certificate store: the
 * directory selectors, whose index and table name the index tables use too.
 */
public class IndexedKeyValueCertSelectorHandler extends iaik.pki.store.certstore.directory.kv.KeyValueCertSelectorHandler {

  public String getSupportedType() {
    return "indexeddirectory";
  }
}
