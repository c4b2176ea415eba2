package iaik.pki.pathvalidation;

import java.util.List;

/**
 * The outcome of a path validation.
 */
public interface ValidationResult
{
	/**
	 * The path validation was successful.
	 */
	public static final String VALID = "VALID";
	/**
	 * The path validation failed.
	 */
	public static final String INVALID = "INVALID";

	/**
	 * Gets the valididation outcome (VALID or INVALID).
	 *
	 * @return VALID if the validation completed successfully, INVALID otherwise
	 */
	public String getValidationResult();

	/**
	 * Gets the used chaining mode.
	 *
	 * @return the used chaining mode
	 */
	public String getUsedChainingMode();

	/**
	 * Gets the revocation info list.
	 *
	 * @return the revocation info list
	 */
	public List getRevocationInfoList();

	/**
	 * Returns the certificate chain.
	 *
	 * @return The certificate chain.
	 */
	public List getCertificateChain();
}
