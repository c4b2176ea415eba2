/*
 * Lowers the inhibitAnyPolicy counter in the shared validation status to the skipCerts value of a
 * certificate's InhibitAnyPolicy extension, as a handler that ExtensionHandler picks by the
 * extension's OID.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.InhibitAnyPolicy;

/**
 * Implementation of the handler for InhibitAnyPolicy.
 */
class InhibitAnyPolicyHandler extends ExtensionHandler {
    /**
     * Creates a new InhibitAnyPolicyHandler.
     */
    protected InhibitAnyPolicyHandler() { }

    /**
     * {@inheritDoc}
     *
     * @param cs    {@inheritDoc}
     * @param cert  {@inheritDoc}
     * @param ext   {@inheritDoc}
     * @param trans {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean handleExtension(ValidationStatus cs, X509Certificate cert, V3Extension ext, TransactionId trans) {
        // A missing extension or the last certificate leaves the counter unchanged and counts as
        // success.
        if (cs.isLastCertificate() || (ext == null)) {
            return true;
        }
        log_.debug(trans, "Processing InhibitAnyPolicy extension", null);
        int skipCert = ((InhibitAnyPolicy) ext).getSkipCerts();
        log_.debug(trans, "value of skipCerts is " + skipCert, null);
        // A negative skipCerts is treated as 0.
        if (skipCert < 0) {
            skipCert = 0;
        }
        // The counter only ever decreases: with a current value of 5, skipCerts 2 sets it to 2,
        // while skipCerts 7 keeps 5.
        if (skipCert < cs.getInhibitAnyPolicy()) {
            log_.debug(trans, "changing value of inhibitAnyPolicy from " + cs.getInhibitAnyPolicy() + " to " +
                    skipCert, null);
            cs.setInhibitAnyPolicy(skipCert);
        }
        return true;
    }
}
