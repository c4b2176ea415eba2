package iaik.pki.store.certinfo;

/**
 * A {@link CertInfo} of an issuer, together with the validation status that
 * has been reached for it.
 */
public interface CertIssuer 
extends CertInfo 
{
	
	/**
	 * Status levels for setStatus. NOTHING_CHECKED is 0, PKIX_CHAIN_CHECKED 1, KEY_ID_CHECKED 2
	 * and SIGNATURE_CHECKED 3. CHAINING_INVALID is negative, below all of them.
	 */
	static final int KEY_ID_CHECKED = 2;
	
	static final int PKIX_CHAIN_CHECKED = 1;
	
	static final int NOTHING_CHECKED = 0;
	
	static final int SIGNATURE_CHECKED = 3;
	
	/**
	 * Chaining could not be validated.
	 */
	static final int CHAINING_INVALID = -1;
	
	/**
	 * Returns current status, the level which already is validated.
	 * @return status of this issuer.
	 */
	int getStatus();
	
	/**
	 * Sets current status, the level which is validated.
	 * @param status status of this issuer.
	 */
	void setStatus(int status);
	
}
