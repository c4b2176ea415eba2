package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.CertStore;

/**
 * Factory for abstract generation of {@link CertInfoStore} instances.
 *
 */
public class CertInfoStoreFactory {
	/**
	 * Creates a CertInfoStoreFactory instance.
	 */
	protected CertInfoStoreFactory() {
	}

	/** The unique instance of the class (it's a singleton). */
	private static CertInfoStoreFactory instance = null;

	/** Class object of this class, used as lock when creating the singleton. */
	static Class certInfoStoreFactoryClass;

	/**
	 * Loads the class with the given name.
	 * 
	 * @param className The name of the class to load.
	 * @return The loaded class.
	 */
	static Class loadClass(String className) {
		try {
			// A missing class surfaces as NoClassDefFoundError.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Create a new {@link CertInfoStore} for the given CertStores.
	 * 
	 * @param searchCertStores The CertStores to search certificates in.
	 * @return A new {@link CertInfoStore} instance.
	 */
	public static CertInfoStore getInstance(CertStore[] searchCertStores) {
		if (instance == null) {
			// Double-checked creation of the singleton, locked on this class's Class object, which
			// is loaded on first use.
			synchronized (certInfoStoreFactoryClass == null ? (certInfoStoreFactoryClass = loadClass("iaik.pki.store.certinfo.CertInfoStoreFactory"))
					: certInfoStoreFactoryClass) {
				if (instance == null) {
					instance = new CertInfoStoreFactory();
				}
			}
		}

		// Each call returns a new CertInfoStoreImpl for the given CertStores; nothing is cached
		// between calls.
		return new CertInfoStoreImpl(searchCertStores);
	}

}
