package iaik.pki.store.certstore.selector.kv;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.kv.DBKeyValueCertSelectorHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedKeyValueCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * This class represents the factory to create key value cert selectors. 
 * Cert selectors created by this factory are used to select certificates
 * for a given public key.
 * 
 * @see KeyValueCertSelector
 */
public class KeyValueCertSelectorFactory extends CertSelectorFactory {
  
  /**
   * Creates a <code>KeyValueCertSelector</code> instance that matches 
   * certificates by the public key of the specified certificate, using the
   * handler registered for the given selector type.
   * 
   * @param issuer
   *          The certificate that determines the public key this cert selector matches.
   * @param type
   *          The type of selector to create.
   * @return 
   *          A <code>KeyValueCertSelector</code> for the given certificate.
   * @exception CertStoreException 
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   * @exception NullPointerException 
   *          If the specified certificate is <code>null</code>.
   */
  public static KeyValueCertSelector createCertSelector(X509Certificate issuer, String type)
      throws CertStoreException {
    // Checked before the singleton is created, so a null argument fails without building the
    // factory.
    if (null == issuer) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // The first call of either createCertSelector builds the shared factory and registers all
    // handlers.
    ensureInstance();
    return instance.getCertSelector(issuer, type);
  }
  
  /**
   * Creates a <code>KeyValueCertSelector</code> instance that matches 
   * certificates by the given public key, using the handler registered for
   * the given selector type.
   * 
   * @param issuer
   *          The public key to search for.
   * @param type
   *          The type of selector to create.
   * @return A <code>KeyValueCertSelector</code> for the given PublicKey.
   * @exception CertStoreException  
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   * @exception NullPointerException 
   *          If the specified public key is <code>null</code>.
   */
  public static KeyValueCertSelector createCertSelector(PublicKey issuer, String type)
      throws CertStoreException {
    if (null == issuer) {
      throw new NullPointerException("Argument \"issuer\" must not be null.");
    }
    ensureInstance();
    return instance.getCertSelector(issuer, type);
  }

  /**
   * Constructs this key value cert selector factory and registers its cert
   * selector handlers.
   */
  protected KeyValueCertSelectorFactory() {
    // Kept in a local so the same instance is both registered and set as default.
    DefaultKeyValueCertSelectorHandler dkvcsh = new DefaultKeyValueCertSelectorHandler();
    addCertSelectorHandler(dkvcsh);
    addCertSelectorHandler(new IndexedKeyValueCertSelectorHandler());
    // Fully qualified because its simple name is the same as this package's
    // KeyValueCertSelectorHandler interface.
    addCertSelectorHandler(new iaik.pki.store.certstore.directory.kv.KeyValueCertSelectorHandler());
    addCertSelectorHandler(new DBKeyValueCertSelectorHandler());
    setDefaultCertSelectorHandler(dkvcsh);
  }

  /**
   * Ensures that a factory instance has been created. If not a new instance
   * will be created.
   */
  private static void ensureInstance() {
    // The outer check avoids taking the lock once the instance exists; the inner check, under the
    // class lock, stops two threads that both saw null from each building a factory.
    if (null == instance) {
      synchronized (KeyValueCertSelectorFactory.class) {
        if (null == instance) {
          instance = new KeyValueCertSelectorFactory();
        }
      }
    }
  }

  /**
   * See {@link #createCertSelector(X509Certificate, String)}.
   * 
   * @param cert
   *          The certificate whose public key is to be matched.
   * @param type
   *          The type of selector to create.
   * @return A <code>KeyValueCertSelector</code> for the given Certificate.
   * @exception CertStoreException  
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   */
  protected KeyValueCertSelector getCertSelector(X509Certificate cert, String type)
      throws CertStoreException {
    // The cast relies on every handler registered in the constructor implementing
    // KeyValueCertSelectorHandler; a handler of another kind added there would cause a
    // ClassCastException once its type is requested.
    KeyValueCertSelectorHandler handler = (KeyValueCertSelectorHandler) getCertSelectorHandler(type);
    return handler.getCertSelector(cert);
  }

  /**
   * See {@link #createCertSelector(PublicKey, String)}.
   * 
   * @param issuer
   *          The public key to search for.
   * @param type
   *          The type of selector to create.
   * @return A <code>KeyValueCertSelector</code> for the given PublicKey.
   * @exception CertStoreException  
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   */
  protected KeyValueCertSelector getCertSelector(PublicKey issuer, String type)
      throws CertStoreException {
    KeyValueCertSelectorHandler handler = (KeyValueCertSelectorHandler) getCertSelectorHandler(type);
    return handler.getCertSelector(issuer);
  }
  
  /** The singleton instance of this cert selector factory implementation. */
  private static volatile KeyValueCertSelectorFactory instance = null;
}
