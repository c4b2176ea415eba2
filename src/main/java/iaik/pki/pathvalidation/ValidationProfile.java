package iaik.pki.pathvalidation;

import java.util.Set;

/**
 * Data object for controlling path validation.
 */
public interface ValidationProfile
{
	/**
	 * Returns true if RevocationChecking is enabled.
	 * @return true if revocation checking is enabled.
	 */
	public boolean getRevocationChecking();
	/**
	 * Returns true if NameConstraintsProcessing is enabled.
	 * @return true if name constraints are enforced
	 */
	public boolean getNameConstraintsProcessing();

	/**
	 * Returns the initial explicitPolicy flag.
	 * @return true if explicit policy is required
	 */
	public boolean getInitialExplicitPolicy();

	/**
	 * Returns the initial PolicyMappingInhibit flag.
	 * @return true if policy mapping is inhibited.
	 */
	public boolean getInitialPolicyMappingInhibit();

	/**
	 * Returns the initial AnyPolicyInhibit flag.
	 * @return true if any policy is inhibited.
	 */
	public boolean getInitialAnyPolicyInhibit();

	/**
	 * Returns true if policy processing is enabled.
	 *
	 * @return true if policy processing is enabled
	 */
	public boolean getPolicyProcessing();

	/**
	 * Returns a Set of Strings representing the
	 * policy identifiers of the policies required
	 * in the initial valid policy set.
	 *
	 * @return a set of policies.
	 */
	public Set getInitialPolicySet();
}
