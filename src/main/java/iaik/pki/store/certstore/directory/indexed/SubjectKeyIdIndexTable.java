/*
 * Indexes certificates by subject key identifier, using the shared SubjectKeyIdentifierIndexer to
 * produce at most one index string per certificate. DefaultIndexedDirectoryCertStoreParameters
 * adds this table when the type subjectkeyid is requested.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;

/**
 * An IndexTable implementation that indexes certificates based
 * on their SubjectKeyIdentifiers.
 *
 *
 */
class SubjectKeyIdIndexTable extends IndexTable {
  
  //--------------------------------------------------------------------
  private static final String TYPE_NAME = "subjectkeyid";
  //--------------------------------------------------------------------
  

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#cloneTable()
   */
  public IndexTable cloneTable() {
    SubjectKeyIdIndexTable clone = new SubjectKeyIdIndexTable();

    if (table_.isEmpty() == false) {
      clone.table_.putAll(this.table_);
    } // if (table_.isEmpty() == false)
    return clone;
  }
  
  

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#computeIndices(iaik.x509.X509Certificate)
   */
  public String[] computeIndices(X509Certificate cert) throws IndexedDirectoryStoreException {
    try {
      String index = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(cert);
      // When the indexer yields null, null is returned here instead of an empty array.
      return (index == null ? null : new String[] {index});
    }
    catch (CertStoreException e) {
      // The indexer's CertStoreException is kept as the cause of the rethrown exception.
      throw new IndexedDirectoryStoreException("Error computing index.", e, getClass().getName() + ":1");
    }
  }
  
  
  

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#getName()
   */
  public String getName() {
    // This name is the key that IndexTableManager stores the table under. It matches the type
    // string that addIndexTable accepts for this table.
    return TYPE_NAME;
  }

  
  

}
