package iaik.pki.store.certstore.selector.email;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.email.DBEmailCertSelectorHandler;
import iaik.pki.store.certstore.directory.email.MailCertSelectorHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedMailCertSelectorHandler;
import iaik.pki.store.certstore.ldap.LDAPMailCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;

/**
 * Factory class for creating EmailCertSelector objects.
 *
 * @see CertSelectorFactory
 * @see EmailCertSelector
 * 
 */
public class EmailCertSelectorFactory extends CertSelectorFactory {

	/**
	 * One shared factory, created on first use by initInstance and never replaced afterwards.
	 */
	private static volatile EmailCertSelectorFactory instance = null;
	
	/**
	 * The constructor of EmailCertSelectorFactory.
	 * 
	 * <BR>In this implementation the default, directory, indexed directory,
	 * LDAP and database email cert selector handlers are instantiated and
	 * registered; the default handler is set as default.
	 */
	protected EmailCertSelectorFactory() {
	  
	  // Kept in a local because the same object is registered here and named as default at the
	  // end.
	  EmailCertSelectorHandler defaultHandler = 
	    new DefaultEmailCertSelectorHandler();
	  addCertSelectorHandler(defaultHandler);
	  
	  EmailCertSelectorHandler javaHandler = 
	    new MailCertSelectorHandler();
	  addCertSelectorHandler(javaHandler);
	  
	  EmailCertSelectorHandler javaIndexedFileHandler = 
	    new IndexedMailCertSelectorHandler();
	  addCertSelectorHandler(javaIndexedFileHandler);
	  
	  EmailCertSelectorHandler ldapHandler = 
	    new LDAPMailCertSelectorHandler();
	  addCertSelectorHandler(ldapHandler);
	  
	  EmailCertSelectorHandler sqlHandler = 
	    new DBEmailCertSelectorHandler();
	  addCertSelectorHandler(sqlHandler);
	  
	  // Set after all five handlers are registered; the default is the same object that was
	  // registered first.
	  setDefaultCertSelectorHandler(defaultHandler);
	} // Constructor0

	// Lazily creates the singleton instance (double-checked on the class object).
	private static void initInstance() {
		// Unlocked first check so calls after creation skip synchronization.
		if(instance == null) {
			// The lock is this class's Class object, looked up by name once and cached in
			// emailCertSelectorFactoryClass.
			synchronized (
          emailCertSelectorFactoryClass == null 
          ? emailCertSelectorFactoryClass = 
              classForName("iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory")
          : emailCertSelectorFactoryClass) {	
				// Checked again under the lock so two threads that both passed the outer check
				// create only one factory.
				if(instance == null){
					instance = new EmailCertSelectorFactory();
				}
			} // synchronized
		} // if
	} // initInstance

  /**
   * Used only as the lock object in initInstance.
   */
  static Class emailCertSelectorFactoryClass;

  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error, so initInstance needs no throws
      // clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

	/**
   * Gets an email certificate selector which is mail address based
   * as specified by the type.
   *
	 * @param emailAddress
   *                    the mail address to be searched for
	 * @param   type 
   *                    a String identifying the corresponding
   *                    handler
	 * 
	 * @return  a new EmailCertSelector.
	 * @throws  CertStoreException
   *                    if the selector could not be created
   * @throws   NullPointerException
   *                    if emailAddress is null
   *
	 * @see EmailCertSelector
	 */
	public static EmailCertSelector createCertSelector(String emailAddress, String type)
		throws CertStoreException 
	{
    // Checked before initInstance, so a null address fails without creating the factory.
    if(emailAddress == null) {
      throw new NullPointerException(
          "Argument \"emailAddress\" must not be null.");
    }
    
	  initInstance();
    return instance.getCertSelector(emailAddress, type);
	} // createCertSelector(String, String)

  /**
   * Gets an email certificate selector which is mail address based.
   *
   * @param   emailAddress
   *                    the mail address to be searched for
   * @param   type
   *                    a String identifying the corresponding
   *                    handler
   * 
   * @return  a new EmailCertSelector.
   * @throws  CertStoreException
   *                    if the selector could not be created
   *
   * @see EmailCertSelector
   */
	protected EmailCertSelector getCertSelector(String emailAddress, String type) 
	  throws CertStoreException {
	  // The cast holds because the constructor registers only EmailCertSelectorHandler objects.
	  EmailCertSelectorHandler emailCertSelectorHandler =
	    (EmailCertSelectorHandler)this.getCertSelectorHandler(type);
	  return (emailCertSelectorHandler.getCertSelector(emailAddress));
	} // getCertSelector(String, String)

}
 // EmailCertSelectorFactory
