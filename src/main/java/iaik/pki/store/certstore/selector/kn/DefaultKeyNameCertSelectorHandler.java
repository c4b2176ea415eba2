package iaik.pki.store.certstore.selector.kn;

/**
 * Default implementation of key name cert selector handler.
 * It creates {@link DefaultKeyNameCertSelector} objects and is registered
 * for the type "DEFAULT".
 * 
 * @see DefaultKeyNameCertSelector
 * 
 */
class DefaultKeyNameCertSelectorHandler implements KeyNameCertSelectorHandler {

  /**
   * Creates a new handler.
   */
  public DefaultKeyNameCertSelectorHandler() {
    super();
  } // Constructor0

  /**
   * Always returns "DEFAULT".
   * 
   * @return  return the type of selector that this handler
   *          can create, "DEFAULT".
   */
  public String getSupportedType() {
    // This string is the type under which the handler is registered, so callers choose this
    // handler by passing "DEFAULT" as type.
    return "DEFAULT";
  } // getSupportedType()

  /**
   * This method creates the default key name certificate selector
   * object.
   * 
   * @param keyName
   *                the key name to select for
   * @return the selector for certificates with key names
   */
  public KeyNameCertSelector getCertSelector(String keyName) {
    // No null check here; only the factory rejects a null key name, so direct calls can create a
    // selector holding null.
    return new DefaultKeyNameCertSelector(keyName);
  } // getCertSelector(String)

} // DefaultKeyNameCertSelectorHandler
