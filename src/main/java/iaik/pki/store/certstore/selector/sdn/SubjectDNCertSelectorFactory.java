package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.sdn.DBSubjectDNCertSelectorHandler;
import iaik.pki.store.certstore.directory.sdn.DirectoryCertSelectorHandler;
import iaik.pki.store.certstore.ldap.LDAPCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;
import iaik.x509.X509Certificate;

/**
 * This factory class represents the factory to create subject DN cert selectors.
 * The main focus of these cert selectors is to retrieve certs for a
 * distinguished name from a cert store. The matching behavior is dependent on
 * the type of cert selector requested.
 * 
 * @see SubjectDNCertSelector
 */
public class SubjectDNCertSelectorFactory extends CertSelectorFactory {
  
  /**
   * Creates a <code>SubjectDNCertSelector</code> instance using the handler
   * registered for the given selector type.
   * 
   * @param subjectDN 
   *          The subject DN to search for.
   * @param type
   *          The type of selector to create.
   * @return A <code>SubjectDNCertSelector</code> for the given subject DN.
   * @exception CertStoreException 
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   * @exception NullPointerException 
   *          If the specified subject DN is <code>null</code>.
   */
  public static SubjectDNCertSelector createCertSelector(String subjectDN, String type)
      throws CertStoreException {
    // Null is rejected before the singleton is created; parsing of the string is left to the
    // handler chosen by type, so syntax errors surface from that handler as CertStoreException.
    if (null == subjectDN) {
      throw new NullPointerException("Argument \"subjectDN\" must not be null.");
    }
    // The first call of any createCertSelector builds the shared factory and registers all
    // handlers.
    ensureInstance();
    return instance.getCertSelector(subjectDN, type);
  }
  
  /**
   * Creates a <code>SubjectDNCertSelector</code> instance using the handler
   * registered for the given selector type.
   * 
   * @param name
   *          The subject DN to search for.
   * @param type
   *          The type of selector to create.
   * @return A <code>SubjectDNCertSelector</code> for the given Name.
   * @exception CertStoreException 
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   * @exception NullPointerException 
   *          If the specified name is <code>null</code>.
   */
  public static SubjectDNCertSelector createCertSelector(Name name, String type)
      throws CertStoreException {
    if (null == name) {
      throw new NullPointerException("Argument \"name\" must not be null.");
    }
    ensureInstance();
    return instance.getCertSelector(name, type);
  }
  
  /**
   * Creates a <code>SubjectDNCertSelector</code> instance using the handler
   * registered for the given selector type.
   * 
   * @param cert
   *          The certificate to search for.
   * @param type
   *          The type of selector to create.
   * @return A <code>SubjectDNCertSelector</code> for the given Certificate.
   * @exception CertStoreException 
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   * @exception NullPointerException 
   *          If the specified cert is <code>null</code>.
   */
  public static SubjectDNCertSelector createCertSelector(X509Certificate cert, String type)
      throws CertStoreException {
    if (null == cert) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    ensureInstance();
    return instance.getCertSelector(cert, type);
  }
  
  /**
   * Constructs this subject DN cert selector factory and registers its cert
   * selector handlers.
   */
  protected SubjectDNCertSelectorFactory() {
    // Kept in a local so the same instance is both registered and set as default; the
    // store-specific handlers are registered after it.
    DefaultSubjectDNCertSelectorHandler dsdnscsh = new DefaultSubjectDNCertSelectorHandler();
    addCertSelectorHandler(dsdnscsh);
    addCertSelectorHandler(new LDAPCertSelectorHandler());
    addCertSelectorHandler(new DirectoryCertSelectorHandler());
    // Fully qualified because its simple name is the same as this package's
    // SubjectDNCertSelectorHandler interface.
    addCertSelectorHandler(new iaik.pki.store.certstore.directory.indexed.SubjectDNCertSelectorHandler());
    addCertSelectorHandler(new DBSubjectDNCertSelectorHandler());
    setDefaultCertSelectorHandler(dsdnscsh);
  }

  /**
   * Ensures that a factory instance has been created. If not a new instance
   * will be created.
   */
  private static void ensureInstance() {
    // The outer check avoids taking the lock once the instance exists; the inner check, under the
    // class lock, stops two threads that both saw null from each building a factory.
    if (null == instance) {
      synchronized (SubjectDNCertSelectorFactory.class) {
        if (null == instance) {
          instance = new SubjectDNCertSelectorFactory();
        }
      }
    }
  }

  /**
   * See {@link #createCertSelector(String, String)}.
   * 
   * @param subjectDN 
   *          The subject DN that needs to be matched by this selector.
   * @param type
   *          The type of selector to create.
   * @return A <code>SubjectDNCertSelector</code> for the given subject DN.
   * @exception CertStoreException 
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   */
  protected SubjectDNCertSelector getCertSelector(String subjectDN, String type)
      throws CertStoreException {
    // The cast relies on every handler registered in the constructor implementing
    // SubjectDNCertSelectorHandler; a handler of another kind added there would cause a
    // ClassCastException once its type is requested.
    SubjectDNCertSelectorHandler handler = (SubjectDNCertSelectorHandler) getCertSelectorHandler(type);
    return handler.getCertSelector(subjectDN);
  }
  
  /**
   * See {@link #createCertSelector(Name, String)}.
   * 
   * @param subjectDN
   *          The name to search for.
   * @param type
   *          The type of selector to create.
   * @return A <code>SubjectDNCertSelector</code> for the given Name.
   * @exception CertStoreException 
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   */
  protected SubjectDNCertSelector getCertSelector(Name subjectDN, String type)
      throws CertStoreException {
    SubjectDNCertSelectorHandler handler = (SubjectDNCertSelectorHandler) getCertSelectorHandler(type);
    return handler.getCertSelector(subjectDN);
  }

  /**
   * See {@link #createCertSelector(X509Certificate, String)}.
   * 
   * @param cert
   *          The certificate to search for.
   * @param type
   *          The type of selector to create.
   * @return A <code>SubjectDNCertSelector</code> for the given Certificate.
   * @exception CertStoreException 
   *          Thrown if no CertSelectorHandler can be found for cert selector type.
   */
  protected SubjectDNCertSelector getCertSelector(X509Certificate cert, String type)
      throws CertStoreException {
    SubjectDNCertSelectorHandler handler = (SubjectDNCertSelectorHandler) getCertSelectorHandler(type);
    return handler.getCertSelector(cert);
  }

  /** The singleton instance of this cert selector factory implementation. */
  private static volatile SubjectDNCertSelectorFactory instance = null;
}
