package iaik.pki.pathconstruction;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.ValidationConfiguration;

/**
 * Manages access to a {@link CertPathConstructor}.
 *
 */
public class PathConstructionFactory {

	/**
	 * Logging */
	protected static Log log_ = LogFactory.getLog("pki");

	/**
	 * The singleton instance */
	protected static PathConstructionFactory instance_;

	/**
	 * The CertPathConstructor instance used for building certification paths */
	protected static CertPathConstructor pathConstructor_;

	/**
	 * Configuration */
	protected ValidationConfiguration config_;

	/**
	 * Passed unchanged to each DefaultCertPathConstructor and from there to the shared issuer
	 * finder.
	 */
	protected int connectTimeout_;

	protected int readTimeout_;


	/**
	 * Simple constructor (hidden) */
	protected PathConstructionFactory() {
	}

  /**
   * Class object used as the lock in getInstance. It is loaded lazily by name.
   */
  static Class factoryClass;

  /**
   * A missing class is rethrown as an Error, so callers need no checked exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


	/**
	 * Returns the singleton instanced of this class.
	 *
	 * @return the singleton instanced of this class.
	 */
	public static PathConstructionFactory getInstance() {
		// Checked again under the lock so that two concurrent first callers do not both create an
		// instance.
		if (instance_ == null) {
      Class factoryClass_tmp = factoryClass;
      if (factoryClass_tmp == null)
        factoryClass_tmp = factoryClass = loadClass("iaik.pki.pathconstruction.PathConstructionFactory");
			synchronized (factoryClass_tmp) {
				if (instance_ == null) {
					instance_ = new PathConstructionFactory();
				}
			}
		}
		return instance_;
	}

	/**
	 * Set the path constructor to use.
	 *
	 * @param aPathConstructor	the path constructor to use.
	 *
	 * @see CertPathConstructor
	 */
	public static void setCertPathConstructor(
			CertPathConstructor aPathConstructor) {
		if (aPathConstructor == null) {
			throw new NullPointerException("path constructor must not be null");
		}
		// Static, so it replaces the constructor for every factory and takes precedence over any
		// configuration.
		pathConstructor_ = aPathConstructor;
	}

	/**
	 * Configures the path construction factory with the given parameters.
	 *
	 * @param config			the configuration to use.
	 * @param connectTimeout	the connect timeout for retrieving e.g. certificates via http.
	 * @param readTimeout		the read timeout for retrieving e.g. certificates via http.
   * @param tid       the TransactionId to use or <code>null</code> if none is available.
	 */
	public synchronized void configure(ValidationConfiguration config,
			int connectTimeout, int readTimeout, TransactionId tid) {
		if (config == null) {
			throw new NullPointerException("Valdiation configuration must not be null.");
		}

		// Later calls overwrite these values. Only constructors created afterwards see them.
		config_ = config;
		connectTimeout_ = connectTimeout;
		readTimeout_ = readTimeout;

		log_.debug(tid, "Path construction factory successfully configured.",
				null);
	}

	/**
	 * Returns the {@link CertPathConstructor} to use regarding to configuration
	 * given.
	 *
	 * @return the {@link CertPathConstructor} to use regarding to configuration
	 * given.
	 */
	public CertPathConstructor getCertPathConstructor()
	throws PathConstructionException {
		// Without an explicit constructor, every call builds and configures a new
		// DefaultCertPathConstructor. Each one resets the shared finder timeouts.
		if (pathConstructor_ == null) {
			if (config_ == null) {
				throw new PathConstructionException
				("PathConstruction factory has not yet been configured.", null,
						"iaik.pki.pathconstruction.PathConstructionFactory:1");
			} else {
				DefaultCertPathConstructor pathCons = new DefaultCertPathConstructor();
				// No transaction ID is available here.
				pathCons.configure(config_, connectTimeout_, readTimeout_, null);
				return pathCons;
			}
		} else {
			return pathConstructor_;
		}
	}

}
