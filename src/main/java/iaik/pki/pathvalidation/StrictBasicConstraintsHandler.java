/*
 * Requires every non-last certificate in the path to be a version 3 certificate with a
 * BasicConstraints extension whose cA flag is set, and narrows the remaining allowed path length.
 * Older versions and a missing extension are rejected, where the legacy handler accepts them.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

class StrictBasicConstraintsHandler extends ExtensionHandler {

	protected StrictBasicConstraintsHandler() {}

	/**
	 * The cA flag and path length are read from status, not from ext, which this method never
	 * reads.
	 */
	protected boolean checkBasicConstraints(ValidationStatus status, X509Certificate cert, 
		V3Extension ext, TransactionId tid)
	{
		boolean ret = true;
		
		if (status.isLastCertificate()) {
		    // for the last certificate, the cA boolean and pathLenConstraint are ignored
		} else {	
		
		    // Step d) check .... BasicConstraints ext
		    ret = status.isCaBooleanSet();
		    log_.debug(tid, "Processing BasicConstraints extension ...", null);
		    
		    if (ret) { // cA true, check pathlenconstraint:
				int pathLenConstraint = status.getPathLenConstraint();
				log_.debug(tid, "Ca boolean is set.", null);
				log_.debug(tid, "PathLengthConstraint = " + pathLenConstraint + ".", null);
				// The limit only shrinks: with maxPathLength 5, a pathLenConstraint of 2 sets it
				// to 2, while 7 or any negative value leaves it at 5.
				if (pathLenConstraint >= 0 && pathLenConstraint < status.getMaxPathLength()) {
				    
				   log_.debug(tid, "Changing maxPathLength variable from " + status.getMaxPathLength() +
						" to " + pathLenConstraint + ".", null);
				   status.setMaxPathLength(pathLenConstraint);
				}
		    }
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see ExtensionHandler#handleExtension(ValidationStatus, X509Certificate, V3Extension, TransactionId)
	 */
	@Override
	public boolean handleExtension(ValidationStatus status, X509Certificate cert, V3Extension ext, TransactionId tId) {

		// Starts false so a V1 or V2 certificate, or a missing extension, falls through as a
		// rejection.
		boolean ret = false;

		if (status.isLastCertificate()) {
			ret = true;
		} else {
			if (cert.getVersion() < 3) {
				log_.info(tId, "Certificate is a V" + cert.getVersion() + 
		        		" certificate. Not accepted as CA certificate: \n" + cert, null);
		    } else {
				if (ext != null) {	
					ret = checkBasicConstraints(status, cert, ext, tId);
				} else {
					log_.debug(tId, "No BasicConstraints extension extension included.", null);
				}

				if (!ret) {
					log_.info(tId, "Not a ca certificate " + cert, null);
				}
		    }
		}

		return ret;
	}
}
