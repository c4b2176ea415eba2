/*
 * Folds a certificate's NameConstraints into the permitted and excluded subtree state held by
 * ValidationStatus, for every certificate including the last one. Permitted subtrees are processed
 * first, and excluded ones only if that succeeded, so one failure stops any further narrowing.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralSubtree;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.NameConstraints;

class NameConstraintsHandler extends ExtensionHandler {

	protected NameConstraintsHandler() {}

	/* (non-Javadoc)
	 * @see ExtensionHandler#handleExtension(ValidationStatus, X509Certificate, V3Extension, TransactionId)
	 */
	@Override
	public boolean handleExtension(ValidationStatus status, X509Certificate cert, V3Extension ext, TransactionId tId) {

		boolean ret = true;

		if (ext != null) {
			log_.debug(tId, "Processing NameConstraints extension.", null);
			NameConstraints nameConstraints = (NameConstraints) ext;
			GeneralSubtree[] permitted = nameConstraints.getPermittedSubtrees();
			GeneralSubtree[] excluded = nameConstraints.getExcludedSubtrees();
			boolean ncCritical = nameConstraints.isCritical();
			if (!ncCritical) {
				log_.warn(tId, "NameConstriants extension is not marked as critical. Processing anyway.", null);
			}
			// An extension with neither list rejects the certificate, while a non-critical one is
			// still processed, with its criticality passed on to processSubtrees.
			if (permitted == null && excluded == null) {
				log_.info(tId, "NameConstraintsExtension present, but empty.", null);
				ret = false; // should not happen, but anyway
			} else {
				if (permitted != null) {
					ret = status.getPermittedSubtrees().processSubtrees(permitted, ncCritical, tId);
				}
				if (ret && (excluded != null)) {
					ret = status.getExcludedSubtrees().processSubtrees(excluded, ncCritical, tId);
				}
			}
		}

		return ret;
	}
}
