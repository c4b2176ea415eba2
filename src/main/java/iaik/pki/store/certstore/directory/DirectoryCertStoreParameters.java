package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

import java.util.Set;

/**
 * This interface defines extended parameters for DirectoryCertStores.
 */
public interface DirectoryCertStoreParameters extends CertStoreParameters
{
	/**
	 * Returns whether a missing store directory shall be created.
	 */
	public boolean createNew();

	/**
	 * Returns the root directory of the certstore.
	 */
	public String getRootDirectory();

	/**
	 * Returns virtual additional stores.
	 */
	public Set getVirtualStores();
}
