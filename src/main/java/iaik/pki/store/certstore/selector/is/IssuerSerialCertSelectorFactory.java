package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.is.DBIssuerSerialCertSelectorHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedIssuerSerialCertSelectorHandler;
import iaik.pki.store.certstore.ldap.LDAPIssuerSerialCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;

import java.math.BigInteger;

/**
 * Factory class for creating <code>IssuerSerialCertSelector</code> objects.
 *
 * @see CertSelectorFactory
 * @see IssuerSerialCertSelector
 *
 */
public class IssuerSerialCertSelectorFactory extends CertSelectorFactory {

	/**
	 * One shared factory, created on first use by initInstance and never replaced afterwards.
	 */
	private static volatile IssuerSerialCertSelectorFactory instance = null;

	/**
	 * The constructor of IssuerSerialCertSelectorFactory.
	 * 
	 * <BR>In this implementation IssuerSerialCertSelectorHandlers are
     * instantiated and registered.
	 */
	protected IssuerSerialCertSelectorFactory() {
	  
	  // Kept in a local because the same object is registered here and named as default at the
	  // end.
	  IssuerSerialCertSelectorHandler defaultHandler = 
        new DefaultIssuerSerialCertSelectorHandler();
      addCertSelectorHandler(defaultHandler);
	  
	  IssuerSerialCertSelectorHandler javaIndexedFileHandler = 
        new IndexedIssuerSerialCertSelectorHandler();
	  addCertSelectorHandler(javaIndexedFileHandler);

      // Fully qualified because that class has the same simple name as the handler interface in
      // this package.
      IssuerSerialCertSelectorHandler javaHandler =
       new iaik.pki.store.certstore.directory.is.IssuerSerialCertSelectorHandler();
      addCertSelectorHandler(javaHandler);
	  
	  IssuerSerialCertSelectorHandler ldapHandler = 
        new LDAPIssuerSerialCertSelectorHandler();
	  addCertSelectorHandler(ldapHandler);
	  
	  IssuerSerialCertSelectorHandler sqlHandler = 
        new DBIssuerSerialCertSelectorHandler();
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
			// issuerSerialCertSelectorFactoryClass.
			synchronized (
          issuerSerialCertSelectorFactoryClass == null 
          ? issuerSerialCertSelectorFactoryClass = 
              classForName("iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory")
          : issuerSerialCertSelectorFactoryClass) {	
				// Checked again under the lock so two threads that both passed the outer check
				// create only one factory.
				if(instance == null){
					instance = new IssuerSerialCertSelectorFactory();
				}
			} // synchronized
		} // if
	} // initInstance

  /**
   * Used only as the lock object in initInstance.
   */
  static Class issuerSerialCertSelectorFactoryClass;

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
   * Gets a <code>IssuerSerialCertSelector</code>.
   *
   * @param  issuer
   *                <code>String</code> representing issuerDN whose normalized version
   *                is to be searched for matching the normalized issuer
   * @param  normalized
   *                indicates whether <code>java.lang.String</code> representing 
   *                issuer is normalized.
   * @param  serialNumber
   *                <code>java.math.BigInteger</code>
   *                representing serial number to search for.
   * @param  type
   *                a String identifying the corresponding
   *                handler
	 * 
	 * @return           a new <code>IssuerSerialCertSelector</code>.
     * 
	 * @throws   CertStoreException
     *              if the selector could not be created
     *
     * @throws   NullPointerException
     *                    if issuer (name) or serialnumber is null
	 *
	 * @see IssuerSerialCertSelector
	 */
	public static IssuerSerialCertSelector createCertSelector(String issuer,
                                                              boolean normalized,
                                                              BigInteger serialNumber,
	                                                          String type)
		throws CertStoreException 
	{
    // Arguments are checked before initInstance, so null input fails without creating the factory.
    if(issuer == null) {
      throw new NullPointerException(
          "Argument \"issuer\" must not be null.");
    } // if

    if(serialNumber == null) {
      throw new NullPointerException(
          "Argument \"serialNumber\" must not be null.");
    } // if


	    // After this call instance is non-null for the lookup below.
	    initInstance();
        return instance.getCertSelector(issuer, normalized, serialNumber, type);

	} // createCertSelector(String, boolean, BigInteger, String)

	
/**
   * Gets a <code>IssuerSerialCertSelector</code>.
   *
   * @param  name
   *                <code>iaik.asn1.structures.Name</code> representing issuerDN whose normalized version
   *                is to be searched for matching the normalized issuer
   * @param  serialNumber
   *                <code>java.math.BigInteger</code>
   *                representing serial number to search for.
   * @param  type
   *                a String identifying the corresponding
   *                handler
	 * 
	 * @return           a new <code>IssuerSerialCertSelector</code>.
     * 
	 * @throws   CertStoreException
     *              if the selector could not be created
     *
     * @throws   NullPointerException
     *                    if name or serialNumber is null
	 *
	 * @see IssuerSerialCertSelector
	 */
	public static IssuerSerialCertSelector createCertSelector(Name name,
                                                              BigInteger serialNumber,
	                                                          String type)
		throws CertStoreException 
	{
    // Arguments are checked before initInstance, so null input fails without creating the factory.
    if(name == null) {
      throw new NullPointerException(
          "Argument \"name\" must not be null.");
    } // if

    if(serialNumber == null) {
      throw new NullPointerException(
          "Argument \"serialNumber\" must not be null.");
    } // if


	    initInstance();
        return instance.getCertSelector(name, serialNumber, type);

	} // createCertSelector(Name, BigInteger, String)

	
  /**
   * Gets a certificate selector which is issuer based.
   *
   * @param   normalizedIssuer
   *                    the issuer (name) to be searched for matching
   *                    the normalized issuer
   * @param   normalized
   *                    indicates whether the issuer is already normalized
   * @param  serialNumber
   *                <code>java.math.BigInteger</code>
   *                representing serial number to search for.
   * @param   type
   *                a String identifying the corresponding
   *                handler
   * 
   * @return  a new <code>IssuerSerialCertSelector</code>.
   * 
   * @throws  CertStoreException
   *                    if the selector could not be created
   *
   * @see   IssuerSerialCertSelector
   */
	protected IssuerSerialCertSelector getCertSelector(String normalizedIssuer,
                                                       boolean normalized,
                                                       BigInteger serialNumber,
                                                       String type)
    throws CertStoreException {
	  // The cast holds because the constructor registers only IssuerSerialCertSelectorHandler
	  // objects.
	  IssuerSerialCertSelectorHandler issuerSerialCertSelectorHandler =
	    (IssuerSerialCertSelectorHandler)this.getCertSelectorHandler(type);
	  // Despite the parameter name the issuer may be unnormalized; the normalized flag is passed
	  // on to tell the handler which.
	  return (issuerSerialCertSelectorHandler.getCertSelector(normalizedIssuer, normalized, serialNumber));
	} // getCertSelector(String, boolean, BigInteger, String)

   /**
    * Gets a certificate selector which is issuer based.
    *
    * @param   name
    *                    <code>iaik.asn1.structures.Name</code> to be searched for matching
    *                    the normalized issuer
    * @param  serialNumber
    *                <code>java.math.BigInteger</code>
    *                representing serial number to search for.
    * @param   type
    *                a String identifying the corresponding
    *                handler
    * 
    * @return  a new <code>IssuerSerialCertSelector</code>.
    * 
    * @throws  CertStoreException
    *                    if the selector could not be created
    *
    * @see   IssuerSerialCertSelector
    */
   	protected IssuerSerialCertSelector getCertSelector(Name name,
                                                          BigInteger serialNumber,
                                                          String type)
       throws CertStoreException {
   	  // The cast holds because the constructor registers only IssuerSerialCertSelectorHandler
   	  // objects.
   	  IssuerSerialCertSelectorHandler issuerSerialCertSelectorHandler =
   	    (IssuerSerialCertSelectorHandler)this.getCertSelectorHandler(type);
   	  // The Name is passed on unnormalized; normalizing it is left to the handler.
   	  return (issuerSerialCertSelectorHandler.getCertSelector(name, serialNumber));
   	} // getCertSelector(Name, BigInteger, String)
}
 // IssuerSerialCertSelectorFactory
