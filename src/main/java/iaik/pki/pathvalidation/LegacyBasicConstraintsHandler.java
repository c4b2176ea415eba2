package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;

public class LegacyBasicConstraintsHandler extends ExtensionHandler {

    protected boolean checkBasicConstraints(ValidationStatus status, X509Certificate cert, V3Extension ext, TransactionId tid)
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

        boolean ret = true;

        log_.debug(tId, "Using LegacyBasicConstraintsHandler.", null);
        if (!status.isLastCertificate()) {
		    if (cert.getVersion() < 3) {
				log_.info(tId, "Certificate is a V" + cert.getVersion() + 
		          		" certificate. Accepting as CA certificate without performing further checks.", null);
		    } else {	
	            if (ext != null) {
		            ret = checkBasicConstraints(status, cert, ext, tId);
		        } else {
		        	log_.debug(tId, "No BasicConstraints extension extension included ", null);
		        	// lie a little ;-)
		        	// many CAs did not include BasicConstraints in the past, but the KeyUsage extension instead
		        	// so look for the presence of KeyUsage to see if at least it matches
					try {
						KeyUsage keyUsage = (KeyUsage) cert.getExtension(KeyUsage.oid);
						if (keyUsage != null) {
							if (keyUsage.isCritical()) {
								ret = (keyUsage.get() & 0x20) != 0;
								if (ret) {
									log_.info(tId, "Certificate is accepted as CA certificate because critical KeyUsage extension present and " +
											"KeyCertSign bit set ", null);
								}
							} else {
								log_.info(tId, "Certificate is accepted as CA certificate because KeyUsage extension is not critical", null);
								ret = true;
							}
						} else { // no keyusage extension either -> accepted :-(
							log_.debug(tId, "Certificate is accepted as CA certificate because no KeyUsage extension included", null);
							ret = true;
						}
					} catch (X509ExtensionInitException e) {
						//in this case the key usage can't be parsed correctly
						//so accept certificate
						log_.debug(tId, "Certificate is accepted as CA certificate because KeyUsage cannot be parsed", null);
						ret = true;
					}				
		        }
	        	if (!ret) {
	          		log_.info(tId, "Not a ca certificate " + cert, null);
	        	}
		    }
        }	
        return ret;
	}
}
