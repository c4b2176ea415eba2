/*
 * Resolves public keys whose algorithm needs domain parameters supplied from elsewhere, such as a
 * DSA key that carries none of its own. A static map from algorithm name to handler instance is
 * filled once when the class loads. Both static resolve methods look up a key's algorithm in that
 * map. Only when a handler exists and reports that the key lacks parameters do they build a new
 * key. Subclasses supply the algorithm name, the parameter test and the two ways of producing a
 * completed key.
 */
package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

abstract class KeyHandler {

    protected static Log log = LogFactory.getLog("pki");

    /**
     * Keyed by the exact string a key reports from getAlgorithm(); a key whose algorithm has no
     * entry is returned untouched by both resolve methods.
     */
    protected static Map handlers = new HashMap();
    static {

		//register dsa handler, which needs no special libaray
		handlers.put("DSA", new DsaKeyAlgorithm());
		log.debug(null, "Registered DSA KeyHandler.", null);



		//dynamically load an eccelerate handler, if configured to do so
		boolean eccelerateEnabled = Configurator.isEccelerateInstalled();

		// The two registrations are exclusive: when Configurator reports the optional library
		// installed, a handler is loaded by class name and stored under whatever name it reports,
		// otherwise an EcdsaKeyAlgorithm goes under ECDSA; a failure in either branch is only
		// logged, leaving that entry out.
		if (eccelerateEnabled) {
			try {
				KeyHandler ecc = (KeyHandler) Class.forName("iaik.pki.pathvalidation.I").newInstance();

				handlers.put(ecc.getAlgorithmName(), ecc);

				log.debug(null, "Registered Eccelerate KeyHandler.", null);
			} catch (Exception e) {
				log.warn(null, "Could not install IAIK Eccelerate key handler.", null);
			}
		} else {
			//register ecdsa handler, which also is not dependent on eccelerate
			try {
				handlers.put("ECDSA", new EcdsaKeyAlgorithm());
				log.debug(null, "Registered ECDSA KeyHandler.", null);
			} catch (NoClassDefFoundError e) {
				log.warn(null, "Could not register ECDSA KeyHandler.", null);
			}
		}
    }

    protected static PublicKey resolveWorkingKey(PublicKey workingKey, PublicKey keyOfIssuer, TransactionId tId) {

        PublicKey ret = workingKey;

        //check for special algorithm handling ...
        String alg = workingKey.getAlgorithm();
        // The working key must not be null, as its algorithm is read before any check; a key that
        // already carries parameters, or has no handler, comes back as the same instance.
        KeyHandler ph = (KeyHandler) handlers.get(alg);
        if (ph != null) {
	        boolean applyDomainParams = !ph.hasParameters(workingKey);

	        // apply the parameters of the subjectPublicKey of the previous pathToTrustedCert
	        if (applyDomainParams) {
	            if (log.isDebugEnabled()) {
	                log.debug(tId, workingKey.getAlgorithm() + " key has no parameters included.", null);
	            }

	            // Parameters are taken from keyOfIssuer, so it must be the key whose parameters
	            // the working key should share.
	            ret = ph.inheritParameters(keyOfIssuer, workingKey);
	            log.debug(tId, "new working key generated: " + ret.toString(), null);
	        }
        }
        return ret;
    }

    protected static PublicKey resolveTrustAnchorKey(X509Certificate trustAnchorCert, 
    	ValidationConfiguration config, TransactionId tId) throws ValidationException
	{
    	PublicKey ret = trustAnchorCert.getPublicKey();
		
		//check for special algorithm handling ...
		String alg = ret.getAlgorithm();
		KeyHandler ph = (KeyHandler) handlers.get(alg);
		if (ph != null) {
		
			boolean applyDomainParams = !ph.hasParameters(ret);
			// only for a subjectPublicKey where no domain parameters are present:
			if (applyDomainParams) {
		    
		    	log.debug(tId, "Subject public key of trust anchor certificate has no parameters.", null);
		    	// A user-supplied parameter spec takes precedence; a parameter certificate is
		    	// consulted only when the spec is null.
		    	AlgorithmParameterSpec spec = config.getPublicKeyParamsAsSpec(trustAnchorCert);
		    
		    	if (spec != null) { // apply parameters specified by user
				
		    		log.debug(tId, "Generating new DSA public key from trust anchor subject key and user defined parameters", null);
		    		ret = ph.applyParameters(spec, ret);	
		    	} else { // try to extract parameters from specified certificate
		    	
		    		log.debug(tId, "No public parameters spec provided by user.", null);
		    	
		    		X509Certificate paramsCert = config.getPublicKeyParamsAsCert(trustAnchorCert);
		    		// Here the trust anchor's own key is discarded and the parameter certificate's
		    		// key is returned whole, not merged with the anchor key.
		    		ret = (paramsCert != null) ? paramsCert.getPublicKey() : null;

		    		if (ret != null) {	
		    		
						log.debug(tId, "public key specified by user:\n" + ret.toString(), null);
		    		} else {
						log.error(tId, "No public key specified by user.", null);
						throw new ValidationException("Subject public key of trust anchor certificate " +
			    			"has no parameters\n", null, "iaik.pki.pathvalidation.KeyHandler:1");
		    		}
		    	}
			}
    	}
    		
		return ret;
	}

    protected abstract PublicKey inheritParameters(PublicKey keyOfIssuer, PublicKey workingPublicKey);

    protected abstract PublicKey applyParameters(AlgorithmParameterSpec spec, PublicKey key);
	protected abstract String getAlgorithmName();
	protected abstract boolean hasParameters(PublicKey key);

	protected boolean matchesAlgorithm(String algName) {
		return algName.equals(getAlgorithmName());
	}
}
