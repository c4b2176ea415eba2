package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CertificatePolicies;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handles the extension "CertificatePolicies"
 * of one certificate in the PKI path.
 */
class PolicyExtensionHandler extends ExtensionHandler {

    /**
     * The default constructor.
     */
    protected PolicyExtensionHandler() {
        super();
    }

    /**
     * Processes the CertificatePolicies extension and updates the policy tree.
     * <P>
     * Summary:
     * </P>
     * <UL>
     * <LI>For each of the policies found in <B>certificatePolicies</B> a child
     * is added to every node at depth (i - 1) expecting it, or otherwise
     * to the anyPolicy node at that depth.
     * </LI>
     * <LI>The oid 2.5.29.32.0 (anyPolicy) has a special treatment.</LI>
     * <LI>The setting of inhibitAnyPolicy controls the use of the oid 2.5.29.32.0.
     * </LI>
     * </UL>
     * @param status the validation status holding the PolicyTree
     * @param cert the Certificate
     * @param extension the extension the certificate extensions
     * @param transactionId the TransactionId for logging
     */
    protected void processPolicies(ValidationStatus status, X509Certificate cert,
            V3Extension extension, TransactionId transactionId) {
        log_.debug(transactionId, "Processing CertificatePolicies extension ", null);

        // The status must hold a PolicyNodeImpl or this cast throws.
        PolicyNodeImpl policyTree = (PolicyNodeImpl)status.getPolicyTree();

        // Once the tree is null it stays null here; the extension of this certificate is not even
        // read.
        if (policyTree == null) {
            log_.debug(transactionId, "Policy tree is null, exiting CertificatePolicies processing", null);
            return;
        }

        // A missing extension, or one of another type, clears the tree (else branch).
        if ( (extension != null) && (extension instanceof CertificatePolicies) ) {
            log_.debug(transactionId, "Policy tree (before processing CertificatePolicies extension of certificate " +
                cert.getSubjectDN() + "):" + Constants.LINE_SEPARATOR + policyTree.toTreeString(), null);

            CertificatePolicies certPolicies = (CertificatePolicies) extension;
            // check if the extension must be treated as critical
            boolean isCritical = certPolicies.isCritical();

            PolicyInformation[] policies =
                certPolicies.getPolicyInformation();

            // A CertificatePolicies extension without entries clears the tree just as a missing
            // extension does.
            if ((policies == null) || (policies.length == 0)) {
                status.clearPolicyTree();
                return;
            }

            // New nodes are added at depth i under parents at depth i-1. For example, for i = 1
            // they hang under the root at depth 0.
            int i = status.getCertificateIndex();

            PolicyInformation policyInformation;

            // qualifiers of the anyPolicy entry; null if there is none
            Set anyPolicyQualifiers = null;

            log_.debug(transactionId, policies.length + " policies included:", null);
            for (int j = 0; j < policies.length;  j++) {
                policyInformation = policies[j];
                log_.debug(transactionId, "Policy number " + (j + 1) + ": " + policyInformation.getPolicyIdentifier(), null);
                Set qualifierSet = new HashSet();
                PolicyQualifierInfo[] qualifiers = policyInformation.getPolicyQualifiers();
                if (qualifiers != null && qualifiers.length > 0) {
                    log_.debug(transactionId, qualifiers.length + " policy quailifiers:", null);
                    for (int k = 0; k < qualifiers.length; k++) {
                        log_.debug(transactionId, "Policy qualifier number " + (k + 1) + ": " + qualifiers[k], null);
                        qualifierSet.add(qualifiers[k]);
                    }
                }

                String identifier = policyInformation.getPolicyIdentifier().getID();

                // anyPolicy gets no node in this loop. Its qualifiers are kept for the pass after
                // all explicit policies are placed. If anyPolicy is listed twice, the last entry's
                // qualifiers are used.
                if (identifier.equals("2.5.29.32.0")) {
                    anyPolicyQualifiers = new HashSet(qualifierSet);
                    continue;
                } // end if-else

                // anyPolicy node which gets the child if no other node expects the policy
                PolicyNodeImpl childNode = null;
                boolean matchFound = false;
                // The policy is added under every node at depth i-1 that expects it. The anyPolicy
                // fallback is used only if no node expects it.
                Iterator nodes = policyTree.getNodesAtDepth(i-1).iterator();
                while (nodes.hasNext()) {
                    PolicyNodeImpl node = (PolicyNodeImpl)nodes.next();
                    // add the policy to every node expecting it
                    if (node.getExpectedPolicies().contains(identifier)) {
                        node.addChild(identifier, qualifierSet, isCritical);
                        matchFound = true;
                        childNode = null;
                    }
                    // ANY_POLICY nodes
                    if (node.getValidPolicy() == "2.5.29.32.0") {
                        // If several anyPolicy nodes are at this depth, only the last one seen
                        // receives the fallback child.
                        childNode = node;
                    } // end if
                } // end while
                if ( (childNode != null) && (! matchFound) ) {
                    childNode.addChild(identifier, qualifierSet, isCritical);
                } // end if
            } // end for

            if (anyPolicyQualifiers != null) { // anyPolicy is present
                // The anyPolicy entry is expanded only while inhibitAnyPolicy is positive;
                // otherwise it has no effect.
                if (status.getInhibitAnyPolicy() > 0) {
                    Iterator nodes = policyTree.getNodesAtDepth(i-1).iterator();
                    while (nodes.hasNext()) {
                        PolicyNodeImpl node = (PolicyNodeImpl)nodes.next();
                        // Copied so that removing existing children does not change the node's own
                        // expected-policy set.
                        Set expectedPolicies =  new HashSet(node.getExpectedPolicies());
                        Iterator childs = node.getChildren();
                        // we remove the policies already present as children:
                        while (childs.hasNext()) {
                            expectedPolicies.remove(((PolicyNodeImpl)childs.next()).getValidPolicy());
                        }
                        // add a child for each remaining expected policy, using
                        // the qualifiers of the anyPolicy entry:
                        Iterator parents = expectedPolicies.iterator();
                        while (parents.hasNext()) {
                            String ident = (String)parents.next();
                            // Each expected policy that has no child yet gets one, carrying the
                            // anyPolicy qualifiers and the extension's criticality.
                            node.addChild(ident, anyPolicyQualifiers, isCritical);
                        }
                    }
                } // end if
            } // end if

            // prune tree of nodes with depth == ( i -1 )
            policyTree = policyTree.pruneToDepth(i - 1);

            // A null result from pruning clears the tree in the status as well.
            if (policyTree == null) {
                status.clearPolicyTree();
                log_.debug(transactionId, "Policy tree (after processing certificate policies extension of certificate " +
                    cert.getSubjectDN() + "):" + Constants.LINE_SEPARATOR + policyTree, null);
                return;
            }

            log_.debug(transactionId, "Policy tree (after processing certificate policies extension of certificate " +
                cert.getSubjectDN() + "):" + Constants.LINE_SEPARATOR + policyTree.toTreeString(), null);
        // there is no CERTIFICATE_POLICIES extension
        } else {
            log_.debug(transactionId, "No CertificatePolicies extension, clearing policy tree", null);
            status.clearPolicyTree();
            return;
        }
    } // end processPolicies()

    /**
     * Handles the CertificatePolicy extension.
     *
     * @param status the validation status updated by this handler
     * @param cert the CA or EE certificate included in the chain
     * @param extension the extension related to this handler.
     * @param transactionId the TransactionId for logging
     * @return <code>true</code> if <b>valid_policy_tree</b> is not null
     * or <b>explicit_policy</b> > 0; otherwise <code>false</code>
     */
    @Override
    public boolean handleExtension(ValidationStatus status, X509Certificate cert,
            V3Extension extension, TransactionId transactionId) {

        // update validation state (including policy tree modifications)
        processPolicies(status, cert, extension, transactionId);

        // The certificate is accepted while a tree remains or the explicit-policy counter is still
        // positive. It returns false only when both fail.
        if ( (status.getPolicyTree() != null) || (status.getRequireExplicitPolicy() > 0) ) {
            return true;
        }
        // following fragment only used if policy_tree == null && explicit_policy <= 0
        log_.debug(transactionId, "Policy tree is null and requireExplicitPolicy is " +
            status.getRequireExplicitPolicy(), null);
        return false;
    } // end handleExtension()
}
