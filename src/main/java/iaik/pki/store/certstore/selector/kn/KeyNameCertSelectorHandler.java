package iaik.pki.store.certstore.selector.kn;

import iaik.pki.store.certstore.selector.CertSelectorHandler;

/**
 * Interface for creating KeyNameCertSelector objects.
 *
 * @see KeyNameCertSelector
 * @see KeyNameCertSelectorFactory
 */
public interface KeyNameCertSelectorHandler extends CertSelectorHandler {

  /**
   * This method creates for a given keyName a corresponding
   * certificate selector.
   * 
   * @param keyName
   *                the key name to select
   * @return the selector for certificates with the given key name
   */
  public abstract KeyNameCertSelector getCertSelector(String keyName);

} // KeyNameCertSelectorHandler
