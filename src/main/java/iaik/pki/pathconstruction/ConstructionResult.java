package iaik.pki.pathconstruction;

import java.util.Iterator;

/**
 * A ConstructionResult contains the constructed CertPaths and possibly additional
 * information.
 *
 */
public interface ConstructionResult {

  /**
   * The iterator
   */
  public Iterator getChainIterator();

  /**
   * #chains
   */
  public int getChainsCount();
}
