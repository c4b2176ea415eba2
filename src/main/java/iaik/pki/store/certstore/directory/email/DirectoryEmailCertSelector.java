package iaik.pki.store.certstore.directory.email;

import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.utils.MailIndexer;

/**
 * A <code>DirectoryCertSelector</code> implementing an index based
 * certificate selector that can be used in conjunction with
 * the <code>IndexedDirectoryStore</code>.
 *
 *
 */
class DirectoryEmailCertSelector extends DefaultEmailCertSelector implements DirectoryCertSelector {


  /**
   * The mail index, computed once from the mail address at construction time.
   *
   */
  String index;


  /**
   * Leaves index null; only the String constructor computes one.
   */
  DirectoryEmailCertSelector() {}


  /**
   * Creates a new mail <code>DirectoryCertSelector</code> based on the given
   * <code>mail</code> address.
   *
   * @param email the mail address the <code>DirectoryCertSelector</code> should be based on.
   */
  DirectoryEmailCertSelector(String email) {
    super(email);
    // Uses the same MailIndexer as MailIndexTable.computeIndices, so this value equals the key
    // under which a certificate carrying this address was indexed.
    index = MailIndexer.getInstance().getEmailIndex(email);
  }



  /* ************************************************************************************ *
   *                             interface DirectoryCertSelector                          *
   * ************************************************************************************ */

  /**
   * Returns the index representing this <code>DirectoryCertSelector</code>.
   *
   * @return the index defined by this <code>DirectoryCertSelector</code>.
   */
  public String getIndex() {
    return this.index;
  }



  /**
   * Same name as the "mail" index table type, which tells the store which table to search with
   * getIndex().
   */
  public String getSelectorName() {
    return "mail";
  }

  




}





/* ------------------------------------------------------------------------------------ *
 *                                                                                      *
 *                            End of DirectoryEmailCertSelector.java                    *
 *                                                                                      *
 * ------------------------------------------------------------------------------------ */
