package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.ski.DBSubjectKeyIdentifierCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Creates subject key identifier selectors for a store type through the handler
 * registered for that type (the default handler for unknown types).
 */
public class SubjectKeyIdentifierCertSelectorFactory extends CertSelectorFactory {

  private static SubjectKeyIdentifierCertSelectorFactory instance = null;

  protected SubjectKeyIdentifierCertSelectorFactory() {
    DefaultSubjectKeyIdentifierCertSelectorHandler defaultHandler =
      new DefaultSubjectKeyIdentifierCertSelectorHandler();
    addCertSelectorHandler(defaultHandler);
    addCertSelectorHandler(new iaik.pki.store.certstore.directory.ski.SubjectKeyIdentifierCertSelectorHandler());
    // The indexed directory store uses the directory selectors: same index, same table name.
    addCertSelectorHandler(new iaik.pki.store.certstore.directory.ski.SubjectKeyIdentifierCertSelectorHandler() {
      public String getSupportedType() {
        return "indexeddirectory";
      }
    });
    addCertSelectorHandler(new DBSubjectKeyIdentifierCertSelectorHandler());
    setDefaultCertSelectorHandler(defaultHandler);
  }

  private static synchronized void ensureInstance() {
    if (instance == null) {
      instance = new SubjectKeyIdentifierCertSelectorFactory();
    }
  }

  /**
   * Creates a selector of the given store type for the given subject key identifier.
   */
  public static SubjectKeyIdentifierCertSelector createCertSelector(SubjectKeyIdentifier skid, String type)
    throws CertStoreException {
    if (skid == null) {
      throw new NullPointerException("Argument \"skid\" must not be null.");
    }
    ensureInstance();
    return ((SubjectKeyIdentifierCertSelectorHandler) instance.getCertSelectorHandler(type)).getCertSelector(skid);
  }
}
