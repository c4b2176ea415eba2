package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.x509.X509Certificate;

/**
 * An IndexTable implementation that keeps track of certificates based on
 * the certificates issuer DN and serial number.
 *
 *
 */
class IssuerSerialIndexTable extends IndexTable {
  
  //--------------------------------------------------------------------
  // The name of this table type.
  private static final String TYPE_NAME = "issuerserial";
  //--------------------------------------------------------------------
  
  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#cloneTable()
   */
  public IndexTable cloneTable() {
    // putAll copies the mappings into the new table's map, so later puts or removes on either
    // table do not affect the other.
    IssuerSerialIndexTable clone = new IssuerSerialIndexTable();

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
      String index = IssuerSerialIndexer.getInstance().getIssuerSerialIndex(cert);
      // A certificate with no issuer/serial index gets an empty array, not null.
      return (index == null ? new String[0] : new String[] {index});
    }
    catch (CertStoreException e) {
      // The ":1" suffix is local to this class; IndexTableManager uses its own numbering.
      throw new IndexedDirectoryStoreException("Error computing index.", e, getClass().getName() + ":1");
    }
  }

  
  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#getName()
   */
  public String getName() {
    return TYPE_NAME;
  }

  
  

}
