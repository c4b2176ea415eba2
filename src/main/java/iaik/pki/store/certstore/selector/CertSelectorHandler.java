package iaik.pki.store.certstore.selector;

/**
 * Creates the cert selectors of one kind for one store type; registered with a
 * <code>CertSelectorFactory</code> under that type.
 */
public interface CertSelectorHandler {

  /**
   * Returns the store type this handler creates selectors for (e.g. "DEFAULT",
   * "directory", "database").
   */
  public String getSupportedType();
}
