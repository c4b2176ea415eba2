package iaik.pki.store.certstore.selector.email;

import iaik.pki.store.certstore.selector.CertSelectorHandler;

/**
 * Interface for creating EmailCertSelector objects.
 *
 * @see EmailCertSelector
 * @see EmailCertSelectorFactory
 */
public interface EmailCertSelectorHandler extends CertSelectorHandler {

  /**
   * This method creates for a given mail address a corresponding
   * certificate selector.
   * 
   * @param emailAddress
   *                the mail address to select for
   * @return the selector for certificates with the given mail 
   *               address
   */
  public abstract EmailCertSelector getCertSelector(String emailAddress);

} // EmailCertSelectorHandler
