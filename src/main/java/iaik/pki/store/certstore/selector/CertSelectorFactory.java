package iaik.pki.store.certstore.selector;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.store.certstore.CertStoreException;

import java.util.Hashtable;

/**
 * This class keeps CertSelectorHandlers registered by the type they
 * support.
 * <p>
 * A {@link CertSelectorHandler} must be registered here before it can be
 * retrieved for its type.
 *  
 */
public class CertSelectorFactory {

	/**
	 * Instance of the {@link Log} that will be used for all log statements
	 * in this class.
	 */
	protected static Log log_ = LogFactory.getLog("pki");

	/**
	 * @see #getCertSelectorHandler(String type)
	 */
	public static final String DEFAULT_TYPE = "DEFAULT";

	/**
	 * Hash table that contains the CertSelector handlers and their registered type.
	 */
	protected Hashtable certSelectorHandlers_ = new Hashtable();


	/**
	 * Default CertSelectorHandler, set by
	 * {@link #setDefaultCertSelectorHandler(CertSelectorHandler)}.
	 */
	protected CertSelectorHandler defaultHandler_ = null;

	
	/**
	 * Registers a CertSelectorHandler. After that the
	 * <CODE>CertSelectorHandler</CODE>, which can build a CertSelector
	 * for a special type, is known.
	 * 
	 * @param handler to be registered
	 * 
	 * @throws NullPointerException if handler is null.
	 */
	public synchronized void addCertSelectorHandler(
	    CertSelectorHandler handler) {

		if (handler == null) {
			throw new NullPointerException(
					"Argument \"handler\" must not be null.");
		}
		// Handlers are keyed by their supported type, so a later handler for the same type
		// replaces the earlier one. A null type causes a NullPointerException from Hashtable.
		this.certSelectorHandlers_.put(handler.getSupportedType(), handler);
	}
	

	
	/**
	 * Helper method that retrieves a CertSelectorHandler from the store given
	 * its type id (see {@link #addCertSelectorHandler(CertSelectorHandler)}).
	 * If type can't be found, it returns the handler registered for
	 * {@link #DEFAULT_TYPE}. If that is null as well, an Exception will be thrown.
	 * 
	 * @param type is the type used to access the type specific CertSelectorHandlers.
	 * @return the certselector registered for that type, or the next matching one (here: the default).
	 * @throws CertStoreException if no type specific nor default handler can be found.
	 */
	protected CertSelectorHandler getCertSelectorHandler(String type)
		throws CertStoreException {
		
		CertSelectorHandler handler = null;
		
		if (type == null) {
			// A null type goes straight to the DEFAULT_TYPE entry, because a Hashtable lookup with
			// a null key would throw.
			handler = (CertSelectorHandler) this.certSelectorHandlers_.get(DEFAULT_TYPE);
		} else {
			handler = (CertSelectorHandler) this.certSelectorHandlers_.get(type);
			if (handler == null) {
				// The first fallback is the handler registered under DEFAULT_TYPE, then
				// defaultHandler_.
				handler = (CertSelectorHandler) this.certSelectorHandlers_.get(DEFAULT_TYPE);
			}
		}
		
		if (handler == null) {
			handler = this.defaultHandler_;
		}
		
		if (handler == null) {
			// When type is null, the message reads "null" as the type.
			throw new CertStoreException(
					"Neither a CertSelectorHandler of type \"" 
						+ type 
						+ "\" nor a default handler available.", 
					null, 
					getClass().getName() + ":1");
		}
		
		return handler;
	}

	/**
	 * Removes a CertSelectorHandler.
	 * 
	 * @param handler is the handler that should be removed from the collection
	 * of CertSelectorHandlers.
	 * 
	 * @throws NullPointerException if handler is null.
	 * 
	 * @see #addCertSelectorHandler(CertSelectorHandler)
	 */
	public synchronized void removeCertSelectorHandler(CertSelectorHandler handler) {
		
		if (handler == null) {
			throw new NullPointerException("Cannot remove handler that is null.");
		}
		
		// This removes whatever is registered under the handler's type, even if a different
		// handler instance is stored there.
		this.certSelectorHandlers_.remove(handler.getSupportedType());
	}

	/**
	 * Sets the default CertSelectorHandler.
	 * 
	 * @param defaultHandler is the CertSelectorHandler to be set as default.
	 * 
	 * @throws NullPointerException if defaultHandler is null.
	 */
	protected synchronized void setDefaultCertSelectorHandler(CertSelectorHandler defaultHandler) {
		
		if (defaultHandler == null) {
			throw new NullPointerException("Handler must not be null.");
		}
		
		// This only sets the field. Nothing is registered under DEFAULT_TYPE in the table.
		this.defaultHandler_ = defaultHandler;
	}

}
