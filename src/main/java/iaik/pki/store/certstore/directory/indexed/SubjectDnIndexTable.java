/*
 * Indexes certificates by subject DN, using the shared SubjectDNIndexer to turn the DN into a
 * single index string. DefaultIndexedDirectoryCertStoreParameters adds this table on construction,
 * and IndexTableManager adds its own when none named subjectdn was configured, so a manager always
 * holds one.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

/**
 * An IndexTable implementation that indexes certificates based
 * on their subject DNs.
 *
 *
 */
class SubjectDnIndexTable extends IndexTable {
  
  //--------------------------------------------------------------------
  // The name of this table type
  private static final String TYPE_NAME = "subjectdn";
  //--------------------------------------------------------------------



  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#cloneTable()
   */
  public IndexTable cloneTable() {
    // IndexTableManager clears each configured table before cloning it, so there the copy starts
    // out empty.
    SubjectDnIndexTable clone = new SubjectDnIndexTable();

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
      String index = SubjectDNIndexer.getInstance().getSubjectIndex(cert);
      // A certificate gets at most one index. When the indexer returns null, this returns null
      // rather than an array, whereas IssuerSerialIndexTable returns an empty array in that case.
      return (index == null ? null : new String[] {index});
    }
    catch (CertStoreException e) {
      // Wraps the indexer's CertStoreException as the cause, so callers only see
      // IndexedDirectoryStoreException; the message tag is the class name plus :1.
      throw new IndexedDirectoryStoreException("Error computing index.", e, getClass().getName() + ":1");
    }
  }

  

 
  


  


  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#getName()
   */
  public String getName() {
    // IndexTableManager keys its tables by this name and checks for exactly this string.
    return TYPE_NAME;
  }

  
  



}





/* ------------------------------------------------------------------------------------ *
 *                                                                                      *
 *                             End of SubjectDnIndexTable.java                          *
 *                                                                                      *
 * ------------------------------------------------------------------------------------ */
