/*
 * Accepts a CA certificate's KeyUsage unless the extension is critical and lacks the keyCertSign
 * flag (mask 32, the bit the strict handler reports as keyCertSign); the last certificate and an
 * absent extension always pass.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

public class LegacyKeyUsageHandler extends ExtensionHandler {

	/* (non-Javadoc)
	 * @see ExtensionHandler#handleExtension(ValidationStatus, X509Certificate, V3Extension, TransactionId)
	 */
	@Override
	public boolean handleExtension(ValidationStatus status, X509Certificate cert, V3Extension ext, TransactionId tId) {

		boolean ret = true;

		if (!status.isLastCertificate()) {
			if (ext != null) {
				log_.debug(tId, "Processing KeyUsage extension.", null);
				KeyUsage keyUsage = (KeyUsage) ext;
				// ext is critical and not cert signing -> reject
				ret = (!(keyUsage.isCritical() && !keyUsage.isSet(32)));
				if (!ret) {
					log_.info(tId, "Certificate signing not permitted.", null);
				}
			}
		}

		return ret;
	}
}
