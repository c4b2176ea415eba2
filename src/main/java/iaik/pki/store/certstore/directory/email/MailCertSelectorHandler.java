package iaik.pki.store.certstore.directory.email;

import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler;

/**
 * A CertSelectorHandler for mail based <code>CertStore</code>s of type
 * "directory".
 *
 *
 */

public class MailCertSelectorHandler implements EmailCertSelectorHandler {




  /**
   * Creates an <code>EmailCertSelector</code> object
   * specifically tailored for the given
   * <code>CertStore</code> type.
   *
   * @param address  the mail address the <code>CertSelector</code> to create shall be based on.
   *
   * @return the created <code>CertSelector</code> object.
   */
  public EmailCertSelector getCertSelector(String address) {
    // Returns a new selector on each call; its index is computed once, in the constructor.
    return new DirectoryEmailCertSelector(address);
  }



  /* ****************************************************************************************
   *                            Interface  CertSelectorHandler                              *
   * **************************************************************************************** */

  /**
   * Returns the <code>CertStore</code> type supported by this
   * <code>CertSelectorHandler</code> implementation.
   *
   * @return see above.
   */
  public String getSupportedType() {
    // Only stores of type "directory" get selectors from this handler.
    return "directory";
  }




}





/* ------------------------------------------------------------------------------------ *
 *                                                                                      *
 *                              End of MailCertSelectorHandler.java                     *
 *                                                                                      *
 * ------------------------------------------------------------------------------------ */
