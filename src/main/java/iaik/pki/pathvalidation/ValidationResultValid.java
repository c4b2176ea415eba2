package iaik.pki.pathvalidation;

import java.security.PublicKey;
import java.util.List;

/**
 * Interface to receive the outcome of a successful path validation.
 */
public interface ValidationResultValid extends ValidationResult
{
	/**
	 * Gets the policy tree.
	 *
	 * @return the policy tree
	 */
	public PolicyNode getPolicyTree();
	
	/**
	 * Gets the public key.
	 *
	 * @return the public key
	 */
	public PublicKey getPublicKey();
	
	/**
	 * Gets the additional information.
	 *
	 * @return the list of additional information
	 */
  public List getAdditionalInfoList();
}
