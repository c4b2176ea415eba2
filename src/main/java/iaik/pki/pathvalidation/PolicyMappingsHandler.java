/*
 * Applies a certificate's PolicyMappings extension to the valid policy tree held in the
 * ValidationStatus. The mapping pairs are first grouped into one set of subject policies per
 * issuerDomainPolicy, and any pair involving anyPolicy rejects the certificate. Then, for the
 * nodes at the current certificate's depth, it either records each set as the nodes' expected
 * policies (when inhibitPolicyMapping is positive) or deletes the mapped nodes and prunes the
 * tree. The result is false only for an anyPolicy mapping.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyMapping;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.PolicyMappings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ExtensionHandler that processes policy mappings extensions.
 */
class PolicyMappingsHandler extends ExtensionHandler {

  //
  // Constructor and methods
  //

  protected PolicyMappingsHandler() {
  }

  //
  // Overridden methods
  //

  @Override
  public boolean handleExtension(ValidationStatus validatorStatus_,
      X509Certificate certificate_, V3Extension extension_,
      TransactionId transactionId_) {
    // just skip, if the certificate is last certificate or there's no policy mapping extension
    if (extension_ == null || validatorStatus_.isLastCertificate()) {
      // Mappings are not applied for the last certificate of the path, and a missing extension is
      // not an error.
      return true;
    }

    PolicyMapping[] policyMappings =
        ((PolicyMappings) extension_).getMappings();

    if (policyMappings == null || policyMappings.length == 0) {
      // An extension without pairs leaves the tree unchanged.
      return true;
    }

    log_.debug(transactionId_, "Processing policy mappings extension", null);

    // map that maps each issuerDomainPolicy to its set of subjectDomainPolicies
    Map policyMapping = new HashMap();
    log_.debug(transactionId_, policyMappings.length +
        " issuerDomainPolicy - subjectDomainPolicy pairs found", null);
    // Pairs that share an issuerDomainPolicy are merged: (A,B), (A,C), (D,B) yield A→{B,C} and
    // D→{B}, and a repeated pair collapses in the HashSet.
    for (int i = 0; i < policyMappings.length; i++) {
      String issuerDomainPolicy =
          policyMappings[i].getIssuerDomainPolicy().getID();
      String subjectDomainPolicy =
          policyMappings[i].getSubjectDomainPolicy().getID();

      // Output some debug messages
      if (log_.isDebugEnabled()) {
        StringBuffer debug = new StringBuffer("pair number ");
        debug.append(i + 1);
        debug.append(":");
        debug.append(Constants.LINE_SEPARATOR);
        debug.append(" issuerDomainPolicy: ");
        debug.append(issuerDomainPolicy);
        debug.append(Constants.LINE_SEPARATOR);
        debug.append("subjectDomainPolicy: ");
        debug.append(subjectDomainPolicy);
        log_.debug(transactionId_, debug.toString(), null);
      }

      // mapping to or from anyPolicy is not allowed
      if (issuerDomainPolicy.equals("2.5.29.32.0") ||
          subjectDomainPolicy.equals("2.5.29.32.0")) {
        // The code treats "2.5.29.32.0" as anyPolicy; a single such pair rejects the whole
        // certificate before the tree is touched.
        log_.debug(transactionId_,
            "Mapping to and from anyPolicy is not permitted: ", null);
        return false;
      }

      // Put the pair into the mapping map
      Set set = (Set) policyMapping.get(issuerDomainPolicy);
      if (set == null) {
        set = new HashSet();
        policyMapping.put(issuerDomainPolicy, set);
      }
      set.add(subjectDomainPolicy);
    }

    PolicyNodeImpl validPolicyTree =
        (PolicyNodeImpl) validatorStatus_.getPolicyTree();
    // A null tree means no policy path remains, so there is nothing to map and the result is still
    // true.
    if (validPolicyTree == null) {
      log_.debug(transactionId_,
          "policy tree is null, " + "exiting PolicyMappings processing", null);
      return true;
    }
    int inhibitPolicyMapping = validatorStatus_.getInhibitPolicyMapping();
    // The certificate index selects the tree depth that holds this certificate's nodes; the
    // updates below touch only that level and the parents of added or removed nodes.
    int depth = validatorStatus_.getCertificateIndex();
    List nodes = validPolicyTree.getNodesAtDepth(depth);

    Iterator issuerDomainPolicies = policyMapping.keySet().iterator();
    while (issuerDomainPolicies.hasNext()) {
      String issuerDomainPolicy = (String) issuerDomainPolicies.next();
      Set subjectDomainPolicies =
          (Set) (policyMapping.get(issuerDomainPolicy));
      if (inhibitPolicyMapping > 0) {
        // set the expected policies of the nodes with the issuerDomainPolicy
        // as valid policy; remember the anyPolicy node
        PolicyNodeImpl anyPolicyNode = null;
        boolean mappedIssuerDomainPolicy = false;
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
          PolicyNodeImpl node = (PolicyNodeImpl) it.next();
          String validPolicy = node.getValidPolicy();
          if (validPolicy.equals(issuerDomainPolicy)) {
            // Every matching node receives the same set, which replaces its previous expected
            // policies.
            node.setExpectedPolicies(subjectDomainPolicies);
            mappedIssuerDomainPolicy = true;
          } else {
            if (validPolicy.equals("2.5.29.32.0")) {
              anyPolicyNode = node;
            }
          }
        }
        // The anyPolicy fallback is used only when no node at this depth already carries the
        // issuerDomainPolicy.
        if (!mappedIssuerDomainPolicy && anyPolicyNode != null) {
          // no node has validPolicy equal to issuerDomainPolicy:
          // add a node for the issuerDomainPolicy to the parent of the
          // anyPolicy node, with the anyPolicy qualifiers of the certificate
          // and the criticality of its certificate policies extension
          PolicyNodeImpl madeupNode =
              (PolicyNodeImpl) anyPolicyNode.getParent();
          // The new node becomes a sibling of the anyPolicy node, as a child of its parent. It
          // carries issuerDomainPolicy, the qualifiers of the certificate's anyPolicy entry and
          // the criticality of its CertificatePolicies extension.
          try {
            CertificatePolicies certificatePolicies = (CertificatePolicies)
                certificate_.getExtension(CertificatePolicies.oid);
            PolicyInformation[] infoArray =
                certificatePolicies.getPolicyInformation();
            Set policyQualifiers = new HashSet();
            for (int i = 0; i < infoArray.length; i++) {
              PolicyInformation info = infoArray[i];
              if (info.getPolicyIdentifier().getID().equals("2.5.29.32.0")) {
                // The null check in the loop condition skips anyPolicy entries that have no
                // qualifiers.
                for (int j = 0; info.getPolicyQualifiers() != null &&
                    j < info.getPolicyQualifiers().length; j++) {
                  policyQualifiers.add(info.getPolicyQualifiers()[j]);
                }
              }
            }
            PolicyNodeImpl placedNode = madeupNode
                .addChild(issuerDomainPolicy, policyQualifiers,
                    certificatePolicies.isCritical());
            // If the CertificatePolicies extension cannot be decoded, the catch below swallows the
            // exception and no node is added for this issuerDomainPolicy.
            placedNode.setExpectedPolicies(subjectDomainPolicies);
          } catch (X509ExtensionInitException ex) {
            // the certificate policies could not be read, ignore this
          }
        }
      } else {
        // inhibitPolicyMapping is not positive: delete all nodes whose
        // valid policy equals the issuerDomainPolicy and prune the tree
        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
          PolicyNodeImpl node = (PolicyNodeImpl) it.next();
          if (node.getValidPolicy().equals(issuerDomainPolicy)) {
            log_.debug(transactionId_, "removing node with valid policy " +
                node.getValidPolicy() +
                " because policyMapping variable is " + "zero", null);
            // Removing through the iterator keeps the depth list in step, so later
            // issuerDomainPolicies do not revisit deleted nodes; the node is also detached from
            // its parent.
            it.remove();
            ((PolicyNodeImpl) node.getParent()).removeChild(node);
          }
        }

        if (log_.isDebugEnabled()) {
          StringBuffer debug = new StringBuffer("pruning policy tree");
          debug.append(Constants.LINE_SEPARATOR);
          debug.append("policy tree before pruning: ");
          debug.append(Constants.LINE_SEPARATOR);
          debug.append(validPolicyTree.toTreeString());
          log_.debug(transactionId_, debug.toString(), null);
        }
        // Pruning runs after each issuerDomainPolicy's deletions; a null result is treated as an
        // empty tree.
        validPolicyTree = validPolicyTree.pruneToDepth(depth - 1);

        // Set valid_policy_tree variable accordingly
        if (validPolicyTree == null) {
          validatorStatus_.clearPolicyTree();
          log_.debug(transactionId_, "policy tree after pruning: " +
              validPolicyTree, null);
          // With the status tree cleared, no remaining mapping can apply, so the loop ends early.
          break;
        } else {
          log_.debug(transactionId_,
              "policy tree after pruning: " + Constants.LINE_SEPARATOR +
                  validPolicyTree.toTreeString(), null);
        }
      }
    }
    // Both branches differ only in how the tree is rendered for debugging; a null tree is appended
    // as "null".
    if (validPolicyTree == null) {
      if (log_.isDebugEnabled()) {
        StringBuffer debug = new StringBuffer(
            "Policy tree (after processing policy mappings extension of certificate ");
        debug.append(certificate_.getSubjectDN());
        debug.append("):");
        debug.append(Constants.LINE_SEPARATOR);
        debug.append(validPolicyTree);
        log_.debug(transactionId_, debug.toString(), null);
      }
    } else {
      if (log_.isDebugEnabled()) {
        StringBuffer debug = new StringBuffer(
            "Policy tree (after processing policy mappings extension of certificate ");
        debug.append(certificate_.getSubjectDN());
        debug.append("):");
        debug.append(Constants.LINE_SEPARATOR);
        debug.append(validPolicyTree.toTreeString());
        log_.debug(transactionId_, debug.toString(), null);
      }
    }
    // Every path that reaches this point returns true, whether the tree was updated, pruned or
    // cleared.
    return true;
  }
}
