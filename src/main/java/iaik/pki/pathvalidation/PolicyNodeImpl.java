package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class represents a policy node in a valid policy tree. The root node of the tree is at depth zero and the
 * nodes below the root node are at depth one, and so on.
 */
class PolicyNodeImpl implements PolicyNode {
    /** Instance of singleton empty set */
    private static final Set EMPTY_SET = Collections.unmodifiableSet(new HashSet());
    /** parent node */
    private PolicyNodeImpl parent;
    /** list of children as PolicyNodeImpl objects */
    private List children;
    /** the OID of the valid policy of this node */
    private String validPolicy;
    /** the policy qualifiers as a Set or null */
    private Set policyQualifiers;
    /** the expected policies of this node */
    private Set expectedPolicies;
    /** expected criticality setting for the corresponding policy in the certificate */
    private boolean critical;
    /** depth of node in tree */
    private int depth;
    /** is this node frozen */
    private boolean frozen;

    /**
     * Initialize the root node of a valid policy tree (at depth 0).
     */
    protected PolicyNodeImpl() {
        // initialize the fields
        this.parent = null;
        // "2.5.29.32.0" is the anyPolicy OID. The root always starts as anyPolicy and expects
        // anyPolicy.
        this.validPolicy = "2.5.29.32.0";
        this.policyQualifiers = EMPTY_SET;
        this.children = new ArrayList();
        this.expectedPolicies = new HashSet();
        expectedPolicies.add("2.5.29.32.0");
        this.critical = false;
        this.depth = 0;
    }

    /**
     * Initialize the Node with the specified parameters.
     *
     * @param parent    the parent node in the tree; must not be <code>null</code>.
     * @param policy    the Id of the valid policy represented by this node.
     * @param qualifier the policy qualifiers associated with the policy at the corresponding depth in the certification
     *                  path.
     * @param isCrit    the criticality of the policy.
     */
    protected PolicyNodeImpl(PolicyNodeImpl parent, String policy, Set qualifier, boolean isCrit) {
        // initialize the fields
        this.parent = parent;
        this.validPolicy = policy;
        // qualifier may be null; getPolicyQualifiers then returns the shared empty set.
        this.policyQualifiers = qualifier;
        this.children = new ArrayList();
        this.expectedPolicies = new HashSet();
        // The expected policies start with just the node's own policy and can later be replaced
        // through setExpectedPolicies.
        expectedPolicies.add(policy);
        this.critical = isCrit;
        // parent must not be null, otherwise this throws NullPointerException.
        this.depth = parent.depth + 1;
    }

    /**
     * Append the detailed representation of the policy tree rooted at this node to a string.
     *
     * @param sb the string buffer to append to.
     * @param indent the indent to use.
     */
    private void appendPolicyTree(StringBuffer sb, String indent) {
        String lineSeparator = System.getProperty("line.separator");
        sb.append(indent);
        sb.append("Valid policy: ");
        sb.append(validPolicy);
        sb.append(lineSeparator);
        sb.append(indent);
        sb.append("Policy qualifiers: ");
        if ((policyQualifiers == null) || policyQualifiers.isEmpty()) {
            sb.append("none");
            sb.append(lineSeparator + "  ");
        } else {
            Iterator it = policyQualifiers.iterator();
            while (it.hasNext()) {
                PolicyQualifierInfo pqi = (PolicyQualifierInfo) it.next();
                ObjectID oid = pqi.getPolicyQualifier();
                sb.append("policyQualifierId: " + oid.getName());
                sb.append(lineSeparator + indent + "                   ");
                if (oid.equals(ObjectID.id_pkix_cps)) { // cps
                    sb.append("CPS URI: " + pqi.getCPSuri());
                    sb.append(lineSeparator + indent + "                   ");
                } else if (oid.equals(ObjectID.id_pkix_unotice)) { //user notice
                    if (pqi.getOrganization() != null) {
                        sb.append("organization: " + pqi.getOrganization().getValue());
                        sb.append(lineSeparator + indent + "                   ");
                    }
                    if (pqi.getNoticeNumbers() != null) {
                        for (int i = 0; i < pqi.getNoticeNumbers().length; i++) {
                            sb.append("noticeNumber[" + i + "]: " + pqi.getNoticeNumbers()[i]);
                            sb.append(lineSeparator + indent + "                   ");
                        }
                    }
                    if (pqi.getExplicitText() != null) {
                        sb.append("displayText: " + pqi.getExplicitText().getValue());
                        sb.append(lineSeparator + indent + "                   ");
                    }
                } else {
                    sb.append("Unknown qualifier " + oid);
                    sb.append(lineSeparator + indent + "                   ");
                }
            }
        }
        // A separator was always appended above, so lastIndexOf cannot return -1. This drops the
        // last separator and the indent after it, except for the buffer's final character.
        sb.delete(sb.toString().lastIndexOf(lineSeparator), sb.length() - 1);
        sb.append(lineSeparator);
        sb.append(indent);
        sb.append("critical: " + critical);
        sb.append(lineSeparator);
        sb.append(indent);
        sb.append("Expected policies: ");
        Iterator pIt = expectedPolicies.iterator();
        while (pIt.hasNext()) {
            sb.append(pIt.next());
            sb.append(lineSeparator + indent + "                   ");
        }
        sb.delete(sb.toString().lastIndexOf(lineSeparator), sb.length() - 1);
        sb.append(lineSeparator);
        String newindent = "    " + indent;
        // Children are printed four spaces deeper than their parent.
        for (Iterator mainIt = getChildren(); mainIt.hasNext(); ) {
            PolicyNodeImpl node = (PolicyNodeImpl) mainIt.next();
            node.appendPolicyTree(sb, newindent);
        }
    }

    /**
     * Recursive helper method to implement <code>getAnyPolicyNodes()</code>
     *
     * @param nodes the list to which the children of nodes having anyPolicy as their valid policy are added
     */
    private void collectAnyPolicyNodes(List nodes) {
        // Only the children of anyPolicy nodes are collected, not the anyPolicy nodes themselves,
        // but every subtree is still searched.
        if (validPolicy.equals("2.5.29.32.0")) {
            nodes.addAll(children);
        }
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            PolicyNodeImpl node = (PolicyNodeImpl) it.next();
            node.collectAnyPolicyNodes(nodes);
        }
    }

    /**
     * Append the short representation of the policy tree rooted at this node to a string.
     *
     * @param sb the string buffer to append to.
     * @param indent the indent to use.
     */
    private void appendTree(StringBuffer sb, String indent) {
        sb.append(indent);
        sb.append("Valid policy: ");
        sb.append(validPolicy);
        sb.append("\n");
        String newindent = "  " + indent;
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            PolicyNodeImpl node = (PolicyNodeImpl) it.next();
            node.appendTree(sb, newindent);
        }
    }

    /**
     * Removes all nodes at or above the given depth that have no children left below them. Nodes deeper than the
     * given depth are kept.
     *
     * @param maxDepth the depth up to which childless nodes are removed.
     * @return <code>null</code> if this node has to be removed, this node otherwise
     */
    protected PolicyNodeImpl pruneToDepth(int maxDepth) {
        // Recursion is depth-first, so a node whose children were all pruned becomes childless and
        // is removed in the same pass. Nodes deeper than maxDepth are kept even when they are
        // leaves.
        if (depth <= maxDepth) {
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                PolicyNodeImpl node = (PolicyNodeImpl) it.next();
                if (node.pruneToDepth(maxDepth) == null) {
                    // After freeze this removal throws UnsupportedOperationException, because the
                    // children list is then unmodifiable.
                    it.remove();
                }
            }
            // The root can also return null, so callers must handle losing the whole tree.
            if (children.isEmpty()) {
                return null;
            }
        }
        return this;
    }

    /**
     * This method adds a child node to this PolicyNodeImpl node.
     *
     * @param validPolicy the Id of the valid policy represented by the child node.
     * @param qualifiers  the policy qualifiers associated with the policy.
     * @param criticality the criticality of the policy.
     * @return the child node
     */
    protected PolicyNodeImpl addChild(String validPolicy, Set qualifiers, boolean criticality) {
        // After freeze, children.add throws UnsupportedOperationException.
        PolicyNodeImpl node = new PolicyNodeImpl(this, validPolicy, qualifiers, criticality);
        children.add(node);
        return node;
    }

    /**
     * Freezes this node and recursively all nodes below it by making their collections unmodifiable. Does nothing if
     * this node is already frozen.
     */
    protected void freeze() {
        if (isFrozen()) {
            //already frozen
        } else {
            // The fields are replaced by unmodifiable views, so getters return read-only
            // collections from now on.
            children = Collections.unmodifiableList(children);
            expectedPolicies = Collections.unmodifiableSet(expectedPolicies);
            if (policyQualifiers != null) {
                policyQualifiers = Collections.unmodifiableSet(policyQualifiers);
            }
            for (Iterator it = getChildren(); it.hasNext(); ) {
                ((PolicyNodeImpl) it.next()).freeze();
            }
            // Set only after all children are frozen, so the isFrozen check cannot skip a partly
            // frozen subtree.
            frozen = true;
        }
    }

    /**
     * Add to a list all nodes at the specified depth below this node.
     *
     * @param depth  depth of nodes to collect (0 for root node).
     * @param result the list (of <code>PolicyNodeImpl</code>s) to which results are added
     */
    protected void collectAtDepth(int depth, List result) {
        // Collection stops at the matching depth and does not descend further. A depth below the
        // tree's deepest node yields an empty list.
        if (this.depth == depth) {
            result.add(this);
        } else {
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                PolicyNodeImpl node = (PolicyNodeImpl) it.next();
                node.collectAtDepth(depth, result);
            }
        }
    }

    /**
     * Removes a direct child of this node.
     *
     * @param node the (direct) child node to be removed.
     */
    protected void removeChild(PolicyNodeImpl node) {
        // No equals is overridden in this class, so removal is by identity. After freeze this
        // throws UnsupportedOperationException.
        children.remove(node);
    }

    /**
     * Sets the expected policies of this node.
     *
     * @param expectedPolicies the expected policies
     */
    public void setExpectedPolicies(Set expectedPolicies) {
        // The given set is stored as passed, without copying, so later changes to it show up in
        // this node.
        this.expectedPolicies = expectedPolicies;
    }

    /**
     * Get a list of all nodes at the specified depth.
     *
     * @param depth the depth of the requested nodes.
     * @return list of all nodes at the specified depth.
     */
    protected List getNodesAtDepth(int depth) {
        ArrayList result = new ArrayList();
        collectAtDepth(depth, result);
        return result;
    }

    /**
     * Returns <code>true</code> if this node is frozen.
     *
     * @return boolean true if this node is already frozen
     * @see #freeze()
     */
    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Returns a <code>List</code> of all child nodes of nodes having anyPolicy as their valid policy.
     *
     * @return a List of <code>PolicyNodeImpl</code> objects
     */
    protected List getAnyPolicyNodes() {
        ArrayList result = new ArrayList();
        collectAnyPolicyNodes(result);
        return result;
    }

    /**
     * Return a detailed string representation of this node and all nodes below it.
     *
     * @return the string representation of this object
     */
    public String toTreeString() {
        StringBuffer sb = new StringBuffer();
        appendPolicyTree(sb, "");
        return sb.toString();
    }

    /**
     * Returns an iterator over the children of this node.
     *
     * @return an Iterator over the children of this node
     */
    @Override
    public Iterator getChildren() {
        return children.iterator();
    }

    /**
     * Returns the depth of this node in the tree (the root node is at depth 0).
     *
     * @return the depth of this node
     */
    @Override
    public int getDepth() {
        return depth;
    }

    /**
     * Returns the set of expected policy OIDs of this node.
     *
     * @return the set of expected policy OID strings
     * @see #getValidPolicy()
     */
    @Override
    public Set getExpectedPolicies() {
        return expectedPolicies;
    }

    /**
     * Returns the parent of this node, or <code>null</code> if this is a root node.
     *
     * @return the parent of this node, or <code>null</code> if this is a root node
     */
    @Override
    public PolicyNode getParent() {
        return parent;
    }

    /**
     * Returns the set of policy qualifiers associated with the valid policy represented by this node.
     *
     * @return the set of PolicyQualifierInfo objects, or an empty set if no qualifiers are specified
     */
    @Override
    public Set getPolicyQualifiers() {
        return (policyQualifiers == null) ? EMPTY_SET : policyQualifiers;
    }

    /**
     * Return the valid policy represented by this node.
     *
     * @return the valid policy OID.
     */
    @Override
    public String getValidPolicy() {
        return validPolicy;
    }

    /**
     * Returns the criticality indicator of the corresponding policy in the certificate.
     *
     * @return <code>true</code> if the corresponding policy is critical, <code>false</code> otherwise.
     */
    @Override
    public boolean isCritical() {
        return critical;
    }

    /**
     * Returns a String representation of this node which contains all children of this node.
     *
     * @return String representation of this <code>PolicyNodeImpl</code> object.
     */
    @Override
    public String toString() {
        // appendTree always ends with "\n", even for a lone root, so shortening by one character
        // never fails.
        StringBuffer sb = new StringBuffer();
        appendTree(sb, "");
        // delete last newline
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
