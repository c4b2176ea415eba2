/*
 * Tightens the policy-constraint counters held in the ValidationStatus from a certificate's
 * PolicyConstraints extension. handleExtension reads requireExplicitPolicy and
 * inhibitPolicyMapping from the extension and lowers each matching status value when the extension
 * value is smaller. It never rejects a certificate.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.PolicyConstraints;

/**
 * An ExtensionHandler that processes policy constraints extensions.
 */
class PolicyConstraintsHandler extends ExtensionHandler {

  //
  // Constructor and methods
  //

  protected PolicyConstraintsHandler() {
  }

  //
  // Overridden methods
  //

  @Override
  public boolean handleExtension(ValidationStatus validatorStatus_,
      X509Certificate certificate_, V3Extension extension_,
      TransactionId transactionId_) {

    // With no extension the status is left unchanged and the method still returns true.
    if (extension_ != null) {
      log_.debug(transactionId_, "Processing PolicyConstraints extension",
          null);
      int requireExplicitPolicy =
          ((PolicyConstraints) extension_).getRequireExplicitPolicy();
      int inhibitPolicyMapping =
          ((PolicyConstraints) extension_).getInhibitPolicyMapping();
      if (log_.isDebugEnabled()) {
        log_.debug(transactionId_, "requireExplicitPolicy (validator) = " +
            validatorStatus_.getRequireExplicitPolicy(), null);
        log_.debug(transactionId_, "inhibitPolicyMapping (validator) = " +
            validatorStatus_.getInhibitPolicyMapping(), null);

        log_.debug(transactionId_,
            "requireExplicitPolicy (PolicyConstraints extension) = " +
                requireExplicitPolicy, null);
        log_.debug(transactionId_,
            "inhibitPolicyMapping (PolicyConstraints extension) = " +
                inhibitPolicyMapping, null);
      }

      // Update the validator variables if the extension value is present
      // and smaller
      if (requireExplicitPolicy >= 0 &&
          requireExplicitPolicy < validatorStatus_.getRequireExplicitPolicy()) {
        // The counter only ever decreases: with the validator at 5, an extension value of 2 sets
        // it to 2, while 7 leaves 5; a negative extension value skips the update.
        validatorStatus_.setRequireExplicitPolicy(requireExplicitPolicy);
      }

      // Same rule as above, applied independently to the inhibitPolicyMapping counter.
      if (inhibitPolicyMapping >= 0 &&
          inhibitPolicyMapping < validatorStatus_.getInhibitPolicyMapping()) {
        validatorStatus_.setInhibitPolicyMapping(inhibitPolicyMapping);
      }

      if (log_.isDebugEnabled()) {
        log_.debug(transactionId_, "Updated variables:", null);
        log_.debug(transactionId_, "requireExplicitPolicy (validator) = " +
            validatorStatus_.getRequireExplicitPolicy(), null);
        log_.debug(transactionId_, "inhibitPolicyMapping (validator)  = " +
            validatorStatus_.getInhibitPolicyMapping(), null);
        log_.debug(transactionId_,
            "Finnished " + "processing of PolicyConstraints extension", null);
      }
    }
    // Returns true on every path, so this handler never causes a validation failure.
    return true;
  }
}
