package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * A selector of the directory certificate stores: it names the virtual store
 * (index table) to search and the index to look up there.
 */
public interface DirectoryCertSelector extends CertSelector {

  /**
   * Returns the index to look up.
   */
  public String getIndex();

  /**
   * Returns the name of the virtual store (index table) to search.
   */
  public String getSelectorName();
}
