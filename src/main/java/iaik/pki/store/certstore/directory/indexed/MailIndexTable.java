/*
 * Indexes certificates under the email addresses they carry. Each address is turned into an index
 * string by the shared MailIndexer, which is the same call DirectoryEmailCertSelector makes on its
 * address, so a selector's index can match the table entries.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.utils.MailIndexer;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Iterator;

/**
 * An IndexTable implementation that indexes certificates based
 * on their email addresses.
 *
 *
 */
class MailIndexTable extends IndexTable {
  
  //--------------------------------------------------------------------
  // The type name of this IndexTable implementation.
  private static final String TYPE_NAME = "mail";
  //--------------------------------------------------------------------

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#cloneTable()
   */
  public IndexTable cloneTable() {
    // Builds an empty table of the same type and copies the current entries into it.
    MailIndexTable clone = new MailIndexTable();

    if (table_.isEmpty() == false) {
      clone.table_.putAll(this.table_);
    } // if (table_.isEmpty() == false)
    return clone;
  }


  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#computeIndices(iaik.x509.X509Certificate)
   */
  public String[] computeIndices(X509Certificate cert) {
    Collection addrs = CertUtil.getEmailAddresses(cert);
    // The array is sized to the number of addresses found. A certificate with none yields an empty
    // array, and one with two addresses yields two indices in the collection's iteration order.
    String[] indices = new String[addrs.size()];
    Iterator iter = addrs.iterator();
    int current = 0;
    while (iter.hasNext()) {
      indices[current++] = MailIndexer.getInstance().getEmailIndex((String) iter.next());
    } // while (iter.hasNext())
    return indices;
  }

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexTable#getName()
   */
  public String getName() {
    return TYPE_NAME;
  }
  
  


}
