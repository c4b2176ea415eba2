package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * The extension handler interface is used during path validation to handle each extension of a certificate. In the
 * handleExtension() method of an extension handler, the current validation status gets updated.
 */
public interface ExtensionHandlerInterface {
    /**
     * Processes an extension and updates the current validation status.
     *
     * @param cs    the status which should be updated by the handler.
     * @param cert  the certificate which should be validated.
     * @param ext   the extension which should be processed.
     * @param trans logging transaction id
     * @return <code>true</code> if the extension was handled successfully and there were no errors and <code>false</code>
     * otherwise.
     */
    boolean handleExtension(ValidationStatus cs, X509Certificate cert, V3Extension ext, TransactionId trans);
}
