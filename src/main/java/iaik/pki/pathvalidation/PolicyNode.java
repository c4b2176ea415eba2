package iaik.pki.pathvalidation;

import java.util.Iterator;
import java.util.Set;

public interface PolicyNode {
	
	public static final String X509_ANY_POLICY = "2.5.29.32.0";
	
	/**
	 * @return The iterator over the children of this node, also PolicyNodes
	 */
	public Iterator getChildren();
	
	public int getDepth();
	
	public Set getExpectedPolicies();

	public PolicyNode getParent();
	
	public Set getPolicyQualifiers();
	
	public String getValidPolicy();
	
	public boolean isCritical();

}
