package iaik.pki.pathvalidation;

/**
 *
 * This class models a path validation state at given certificate index of the certificate
 * chain.
 */
public interface ValidationStatus
{
	/**
	 * Indicates, whether the certificate is the last of the chain.
	 */
  public boolean isLastCertificate();

  /**
   * Resets the policy tree.
   */
  public void clearPolicyTree();

  /**
   * Gets the policy tree.
   *
   * @return the policy tree
   */
  public PolicyNode getPolicyTree();

  /**
   * Gets the maximum path length.
   *
   * @return the maximum path length
   */
  public int getMaxPathLength();

  /**
   * Gets the inhibit any policy restriction.
   *
   * @return the inhibit any policy restriction
   */
  public int getInhibitAnyPolicy();

  /**
   * Gets the is CA boolean flag.
   *
   * @return the is CA boolean flag
   */
  public boolean isCaBooleanSet();

	/**
	 * Gets the inhibit policy mapping restriction.
	 * @return The inhibit policy mapping restriction.
	 */
  public int getInhibitPolicyMapping();
  
  /**
   * Gets the path length constraint.
   *
   * @return the path length constraint
   */
  public int getPathLenConstraint();
  
  
  /**
   * Gets the excluded subtrees.
   *
   * @return the excluded subtrees
   */
  public ExcludedSubtrees getExcludedSubtrees();
  
  /**
   * Gets the permitted subtrees.
   *
   * @return the permitted subtrees
   */
  public PermittedSubtrees getPermittedSubtrees();
  
  /**
   * Gets the require explicit policy restriction.
   *
   * @return the require explicit policy
   */
  public int getRequireExplicitPolicy();
  
  /**
   * Gets the certificate index.
   *
   * @return the certificate index
   */
  public int getCertificateIndex();

  /**
   * Sets the excluded subtrees.
   *
   * @param excludedSubtrees the new excluded subtrees
   */
  public void setExcludedSubtrees(ExcludedSubtrees excludedSubtrees);

  /**
   * Sets the permitted subtrees.
   *
   * @param permittedSubtrees the new permitted subtrees
   */
  public void setPermtittedSubtrees(PermittedSubtrees permittedSubtrees);
  
  /**
   * Sets the inhibit any policy restriction.
   * @param inhibitAnyPolicy The policy restriction.
   */
  public void setInhibitAnyPolicy(int inhibitAnyPolicy);
  
  /**
   * Sets the inhibit policy mapping restriction.
   * @param inhibitPolicyMapping The policy restriction.
   */
  public void setInhibitPolicyMapping(int inhibitPolicyMapping);

	/**
	 * Sets the require explicit policy restriction.
	 * @param requireExplicitPolicy The policy restriction.
	 */
  public void setRequireExplicitPolicy(int requireExplicitPolicy);
  
	/**
	 * Sets the max path length.
	 * @param maxPathLength The maximum path length.
	 */
  public void setMaxPathLength(int maxPathLength);
}
