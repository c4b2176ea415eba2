package iaik.pki.store.certstore.memory;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * This class implements the most simple type of {@link CertStoreParameters}
 * without additional functionality.
 * 
 */

public class MemoryCertStoreParameters implements CertStoreParameters {

	/**
	 * The id is not validated and may be null. It is returned as the store's unique ID.
	 */
	String storeId;
	
	/**
	 * Creates a new {@link MemoryCertStoreParameters}
	 */
	public MemoryCertStoreParameters(String id) {
		storeId = id;
	}

	/* (non-Javadoc)
	 * @see iaik.pki.store.certstore.CertStoreParameters#getId()
	 */
	public String getId() {
		return storeId;
	}

	/* (non-Javadoc)
	 * @see iaik.pki.store.certstore.CertStoreParameters#getType()
	 */
	public String getType() {
		// MemoryCertStore rejects any parameters whose type is not exactly this value.
		return "memory";
	}
	
	/* (non-Javadoc)
	 * @see iaik.pki.store.certstore.CertStoreParameters#isReadOnly()
	 */
	public boolean isReadOnly() {
		// This must stay false, because MemoryCertStore refuses read-only parameters.
		return false;
	}
}
