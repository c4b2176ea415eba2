package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * The empty extension handler (doing no modification in the status).
 * This class can be used to support the standard extensions requiring
 * no special process in a quite simple manner.
 */
public class IgnoreHandler extends ExtensionHandler {

    /**
     * Processes the given extension. This method produces silently no change
     * in the validation <code>status</code>, but it produces an entry in the
     * log (debug level).
     *
     * @param status the actual validation status, which stays unchanged.
     * @param certificate the target certificate containing the extension.
     * @param extension the <code>V3Extension</code> to be (silently) dismissed.
     * @param transactionId the <code>TransactionId</code> of the current transaction.
     * @return always <code>true</code>
     */
    @Override
    public boolean handleExtension(ValidationStatus status, X509Certificate certificate,
            V3Extension extension, TransactionId transactionId) {
        // Only writes a debug entry; the validation status is never touched.
        log_.debug(transactionId, "--- ignored ---", null);
        // Always true, so any extension routed to this handler is accepted whatever its content or
        // criticality.
        return true;
    }
}
