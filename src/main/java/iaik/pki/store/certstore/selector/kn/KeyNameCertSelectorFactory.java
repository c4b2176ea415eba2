package iaik.pki.store.certstore.selector.kn;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorFactory;

/**
 * Factory class for creating KeyNameCertSelector objects.
 *
 * @see CertSelectorFactory
 * @see KeyNameCertSelector
 * 
 */
public class KeyNameCertSelectorFactory extends CertSelectorFactory {

	/**
	 * One shared factory, created on first use by initInstance and never replaced afterwards.
	 */
	private static volatile KeyNameCertSelectorFactory instance = null;
	
	/**
	 * The constructor of KeyNameCertSelectorFactory.
	 * 
	 * <BR>In this implementation the default key name cert selector
	 * handler is instantiated, registered and set as default.
	 */
	protected KeyNameCertSelectorFactory() {
	  
	  KeyNameCertSelectorHandler defaultHandler = 
	    new DefaultKeyNameCertSelectorHandler();
	  addCertSelectorHandler(defaultHandler);
	  
      // The only registered handler is also the default one.
      setDefaultCertSelectorHandler(defaultHandler);
	} // Constructor0

	// Lazily creates the singleton instance (double-checked on the class object).
	private static void initInstance() {
      // Unlocked first check so calls after creation skip synchronization.
      if (instance == null) {
	  		// The lock is this class's Class object, looked up by name once and cached in
	  		// keyNameCertSelectorFactoryClass.
	  		synchronized (
            keyNameCertSelectorFactoryClass == null 
            ? keyNameCertSelectorFactoryClass = 
                classForName("iaik.pki.store.certstore.selector.kn.KeyNameCertSelectorFactory")
            : keyNameCertSelectorFactoryClass) {	
			// Checked again under the lock so two threads that both passed the outer check create
			// only one factory.
			if(instance == null ) {
				instance = new KeyNameCertSelectorFactory(
        );
			    } // if
		    } // synchronized
	  } // if
	} // initInstance

  /**
   * Used only as the lock object in initInstance.
   */
  static Class keyNameCertSelectorFactoryClass;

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
   * Gets a keyname based certificate selector as specified by the type.
	 * 
	 * @param   keyName
   *                    the keyname to be searched for
   * @param   type 
   *                    a String identifying the corresponding
   *                    handler
	 * 
	 * @return  a new KeyNameCertSelector.
   * 
	 * @throws  CertStoreException
   *                    if the selector could not be created
   * @throws   NullPointerException
	 *            if the keyname is null
   *
	 * @see     KeyNameCertSelector
	 */
	public static KeyNameCertSelector createCertSelector(String keyName, String type)
		throws CertStoreException
	{
    // Checked before initInstance, so a null key name fails without creating the factory.
    if(keyName == null) {
      throw new NullPointerException(
          "Argument \"keyName\" must not be null.");
    }
    
    initInstance();
    return instance.getCertSelector(keyName, type);
	} // createCertSelector(String, String)

  /**
   * Gets a key name based certificate selector.
   *
   * @param   keyName
   *                    the key name to be searched for
   * @param   type
   *                    a String identifying the corresponding
   *                    handler
   * 
   * @return  a new KeyNameCertSelector.
   * 
   * @throws CertStoreException
   *                    if the selector could not be created
   *
   * @see KeyNameCertSelector
   */
	protected KeyNameCertSelector getCertSelector(String keyName, String type) 
	            throws CertStoreException
    {
	  // The cast holds because the constructor registers only a KeyNameCertSelectorHandler.
	  KeyNameCertSelectorHandler keyNameCertSelectorHandler =
	    (KeyNameCertSelectorHandler)this.getCertSelectorHandler(type);
	  return (keyNameCertSelectorHandler.getCertSelector(keyName));
	} // getCertSelector(String, String)

}
 // KeyNameCertSelectorFactory
