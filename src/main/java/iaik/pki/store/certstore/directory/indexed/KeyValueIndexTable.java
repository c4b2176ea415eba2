package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

/**
 * An IndexTable implementation that keeps track of a certificate's
 * KeyValue.
 *
 *
 */
class KeyValueIndexTable extends IndexTable {
  
  //--------------------------------------------------------------------
  // The name of this table type.
  private static final String TYPE_NAME = "keyvalue";
  //--------------------------------------------------------------------
  

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#cloneTable()
   */
  public IndexTable cloneTable() {
    // putAll copies the mappings, so the two tables' maps change independently.
    KeyValueIndexTable clone = new KeyValueIndexTable();

    if (table_.isEmpty() == false) {
      clone.table_.putAll(this.table_);
    } // if (table_.isEmpty() == false)
    return clone;
  }

  
  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#computeIndices(iaik.x509.X509Certificate)
   */
  public String[] computeIndices(X509Certificate cert) {
    // Always returns one element, so every certificate gets exactly one key-value index.
    return new String[] {KeyValueIndexer.getInstance().getKeyValueIndex(cert)};
  }

  
  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#getName()
   */
  public String getName() {
    return TYPE_NAME;
  }
  
  

}
