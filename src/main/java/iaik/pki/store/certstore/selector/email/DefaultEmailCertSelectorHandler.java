package iaik.pki.store.certstore.selector.email;

/**
 * Default implementation of email cert selector handler.
 * It creates {@link DefaultEmailCertSelector} objects and is registered
 * for the type "DEFAULT".
 * 
 * @see iaik.pki.store.certstore.selector.CertSelectorHandler
 * @see iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector
 * 
 */
class DefaultEmailCertSelectorHandler implements EmailCertSelectorHandler {

  /**
   * Creates a new handler.
   */
  public DefaultEmailCertSelectorHandler() {
    // Nothing to initialize; the handler keeps no state, so each call to getCertSelector is
    // independent.
    super();
  } // Constructor0

  /**
   * Creates an email cert selector object matching email addresses.
   * 
   * @param   emailAddress
   *                email address that must be one of the email
   *                addresses of any matching certificate.
   * @return  a new EmailCertSelector.
   *
   * @see  EmailCertSelector
   */
  public EmailCertSelector getCertSelector(String emailAddress) {
    // The address is passed on unchanged; the selector constructor rejects null and lower-cases
    // and trims it.
    return new DefaultEmailCertSelector(emailAddress);
  } // getCertSelector(String)


  /***
   * Always returns "DEFAULT".
   * 
   * @return  return the type of selector that this handler
   *          can create, "DEFAULT".
   */
  public String getSupportedType() {
    // This string is the type under which the handler is registered, so callers choose this
    // handler by passing "DEFAULT" as type.
    return "DEFAULT";
  }

} // DefaultEmailCertSelectorHandler
