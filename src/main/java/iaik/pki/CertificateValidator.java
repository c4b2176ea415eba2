package iaik.pki;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPath;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathconstruction.PathConstructionException;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.utils.ByteArrayContainer;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Implementation of the PKI module.
 */
class CertificateValidator implements PKIModule {

  /**
   * The PKI specific logger instance.
   */
  protected static Log log = LogFactory.getLog("pki");  
  
  /**
   * Standard name of a temporary memory store.
   */
  protected final static String TEMP_MEMORY_STORE_NAME = "Temporary memory store";


  // Fingerprints of the end entity certificates currently being validated, used to
  // detect cyclic chain validation dependencies
  protected Stack dependencyStack;

  // Number of chain validations currently running on this instance
  private int runningValidations = 0;

  
  /**
   * The default certinfo store.
   */
  protected CertInfoStore defaultCertInfoStore;
  
  /**
   * The validation factory to use for creating path validators.
   */
  protected ValidationFactory validationFactory;
  
  /**
   * The certinfo store set up for the current validation (see {@link #setupCertInfoStore(boolean, iaik.logging.TransactionId)}).
   */
  protected CertInfoStore certInfoStore;
  
  /**
   * The path constructor instance to use for constructing cert paths.
   */
  protected CertPathConstructor pathConstructor;

  /**
   * The PKI profile to use for all validations/constructions.
   */
  protected PKIProfile profile;
    
  /**
   * Reset to <code>false</code> before each chain validation.
   */
  protected boolean validating = false;
  
  
  /**
   * Private default constructor.
   */
  private CertificateValidator() {
    
  }
  
  
  /**
   * Creates a new instance using the given PKI profile.
   * 
   * @param profile the PKI profile to use.
   */
  protected CertificateValidator(PKIProfile profile) {
    if (profile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }
	
	// Every validation reads the profile, so the constructor refuses null instead of failing
	// later.
	this.profile = profile;
	
	dependencyStack = new Stack();
  }
  
  /**
   * This method contains the functionality of the
   * <code>PKIModule.validateCertificate</code> methods. 
   *  
   */
  protected synchronized PKIResult validateEndEntity(Date concernedDate, 
	  X509Certificate endEntityCert, 
	  SupplementalRevocationSources supplementalRevocationSources,
      boolean[] keyUsage,
	  boolean checkCompletely,
	  boolean processAuthorityRevocationList,
	  boolean preferTrustProfileForIndirectCRLs,
	  TransactionId transId) throws PKIException {


	if (concernedDate == null) {
	  throw new NullPointerException("Argument \"concernedDate\" is null.");
	}
	
	// Key usage is checked before any path is built, so a mismatch costs no construction. A
	// ChainResult is created with false only on key usage mismatches.
	if (!checkKeyUsage(keyUsage, endEntityCert, transId)) {
		return new ChainResult(false, null, null);
	}	  

    boolean useSupplementalRevocationsOnly;
    if (supplementalRevocationSources == null){
      useSupplementalRevocationsOnly = false;
    } else {
      useSupplementalRevocationsOnly = supplementalRevocationSources.useSupplementalRevocationSourcesOnly();
    }
    
	// Prepare: Cert info stores
	CertInfo trustedCA = null;
	// The end entity certificate is stored permanently only when processAuthorityRevocationList is
	// set or autoAddCertificates() is 2. Level 1 therefore adds issuer certificates but not end
	// entity ones.
	trustedCA = certInfoStore.createCertInfo(endEntityCert,
											 processAuthorityRevocationList ? processAuthorityRevocationList 
											 								: profile.autoAddCertificates() == 2,
											 transId);
		
	// check if we really have a Trust Store
	TrustStoreProfile trustStoreProfile;

	// The indirect revocation trust profile replaces the default one only when it is both
	// requested and configured.
	if (preferTrustProfileForIndirectCRLs && profile.getIndirectRevocationTrustStoreProfile() != null){
	  trustStoreProfile = profile.getIndirectRevocationTrustStoreProfile();
	  log.debug(transId, "Using trust profile for indirect revocation sources.", null);
	} else {
	  trustStoreProfile = profile.getTrustStoreProfile();
	}

	if (trustStoreProfile == null){
	  throw new NullPointerException("Truststore profile mustn't be null");
	}

	TrustStore trustStore = TrustStoreFactory.getInstance(trustStoreProfile, transId);
	
	// check if we really have ValPol
	ValidationProfile valPol = profile.getValidationProfile();
	
	if (valPol == null) {
	  throw new NullPointerException("validation profile mustn't be null");
	}
	
	validating = false;

	// 0: construct the path from supplemental certificates only, 1: use the other cert sources too
	int certSources = useSupplementalRevocationsOnly ? 0 : 1;
	// certSources is 0 when the supplemental sources are in supplemental-only mode.
	// setupSupplementalSources passed the same flag that also restricted the cert info store to
	// supplemental certificates.
	ConstructionResult constructionResult = buildCertPaths(trustStore, 
	    													trustedCA, 
	    													profile.useAuthorityInfoAccess(), 
	    													concernedDate, 
	    													certSources, 
	    													transId);
	
	// No path to a trust anchor was found. The result carries the construction result but no
	// validation result.
	if (constructionResult.getChainsCount() == 0) {
	  log.info(transId, "No certification path found", null);
	  return new ChainResult(true, constructionResult, null);
	}
	
	// we found some cert path candidates
	ValidationResult validationResult = null;
	ChainResult previousValidResult = null;
	String failedReason = null;
	
	int chainNr = 0;
		
	log.debug(transId, new StringBuffer("found ").append(constructionResult.getChainsCount()).append(" chains").toString(), null);
	
	// we need to try every single chain
	Iterator it = constructionResult.getChainIterator();
	
	while (it.hasNext()) {
	  chainNr++;
	  CertPath tmpChain = (CertPath) it.next();
	  List chain = tmpChain.getChain();

	  if (log.isDebugEnabled()) {
		logChain(chain, chainNr, transId);
	  }
	  
		ByteArrayContainer cert = new ByteArrayContainer(endEntityCert.getFingerprintSHA());

		// The stack holds the SHA fingerprints of end entity certificates whose validation is
		// still running. The path validator is handed this module and can start a nested
		// validation, which re-enters on the same thread because the lock is reentrant. Meeting
		// the same fingerprint again means the nesting would never end, so it is reported as a
		// cycle.
		if (dependencyStack.contains(cert)) {
			log.error(transId, "Cycling chain validation dependency", null);
			throw new PKIException("Cyclic chain validating dependency.", null, this.getClass().getName() + ":5");
		}
		// The fingerprint is pushed for each chain and popped once that chain has a result. With
		// three candidate chains the same fingerprint goes on and off the stack three times and is
		// never on it twice.
		dependencyStack.push(cert);

		validationResult = runChainValidation(valPol,
											  chain, 
											  concernedDate, 
											  supplementalRevocationSources, 
											  checkCompletely, 
											  transId);
	  	  
	  if (validationResult.getValidationResult().equals("VALID")) {
	    log.info(transId, "Found valid cert chain", null);

		if (dependencyStack.size() > 0) {
			dependencyStack.pop();
		}

		List additionalInfoList = tmpChain.getAdditionalInfoList();
		if (additionalInfoList != null && !additionalInfoList.isEmpty()) {
			// Additional information gathered during construction is attached to a VALID result
			// only when the list is not empty.
			ValidationResultValidImpl chainValResult = new ValidationResultValidImpl((ValidationResultValid)validationResult, additionalInfoList);
			return new ChainResult(true, constructionResult, chainValResult);
		}
	    return new ChainResult(true, constructionResult, validationResult);
		
	  } else if (validationResult.getValidationResult().equals("INVALID")) {
	    // invalid certificate - but maybe other paths are valid
	    failedReason = ((ValidationResultInvalid) validationResult).getFailedReason();
	    log.debug(transId, new StringBuffer("Chain validation failed: ").append(failedReason).append(" error").toString(), null);
		

		if (dependencyStack.size() > 0) {
			dependencyStack.pop();
		}

		// a result failed on revocation is returned instead of the last result
	    if (failedReason.equals("REVOCATION")) {
	      previousValidResult = new ChainResult(true, 
	    		  								  constructionResult, 
	    		  								  validationResult);		  
	    }
	  }
	}

	if (validationResult.getValidationResult().equals("VALID")) {

		if (dependencyStack.size() > 0) {
			dependencyStack.pop();
		}
      log.info(transId, "Found valid cert chain", null);
	  return new ChainResult(true, constructionResult, validationResult);
	}

	log.info(transId, "Certificate validation failed", null);
	
	return previousValidResult == null ? new ChainResult(true, constructionResult, validationResult) :
										  previousValidResult;
  }
  
  /**
   * This method contains the functionality of the
   * <code>PKIModule.validateCertificateChain</code> methods. 
   *  
   */
  protected synchronized PKIResult validateChainInternal(Date concernedDate,
      boolean addToCertStore,
      X509Certificate[] certChain,
      SupplementalRevocationSources supplementalRevocationSources,
      boolean[] keyUsage,
      boolean checkCompletely,
      boolean processAuthorityRevocationList,
      TransactionId transId) throws PKIException {


    if (certChain == null) {
      log.error(transId, "Argument \"certificateChain\" must not be null.", null);
      throw new NullPointerException("Argument \"certificateChain\" must not be null.");
      
    }

    int chainLength = certChain.length;
	
	if (chainLength == 0) {
      log.error(transId, "Certificate chain to be validated must not be empty.", null);
      throw new IllegalArgumentException("Certificate chain to be validated must not be empty.");
	}

	TrustStoreProfile trustProfile = profile.getTrustStoreProfile();

	if (trustProfile == null){
	  throw new NullPointerException("Truststore profile mustn't be null");
	}
	
	// With addToCertStore set, the chain must end in a certificate that is trusted at
	// concernedDate. Otherwise nothing is validated and the result carries neither construction
	// nor validation data.
	if (addToCertStore){
		// the last certificate in the chain must be a trusted certificate
		if (!TrustStoreFactory.getInstance(trustProfile, transId)
				.isCertificateTrusted(certChain[chainLength - 1], concernedDate, transId).isCertificateTrusted()) {
			log.info(transId, "Last certificate in chain is not a trusted certificate.", null);
			return new ChainResult(true, null, null);
		}
	}
	
	// Check keyUsage defined for this chain
	X509Certificate endEntityCert = certChain[0];
	if (!checkKeyUsage(keyUsage, endEntityCert, transId)) {
		return new ChainResult(false, null, null);
	}
	
    // Get cert info for end entity certificate
    CertInfo trustedCA = null;
    trustedCA = certInfoStore.createCertInfo(endEntityCert,
        	                                   processAuthorityRevocationList ? processAuthorityRevocationList
        			        							 			: profile.autoAddCertificates() == 2,
        			        							 			transId);									   
    
    // build the chain of cert infos
    List chain = new ArrayList(chainLength);
    chain.add(trustedCA);
    
    // Level 1 or 2 stores the issuer certificates of the chain. The end entity certificate above
    // still needs level 2 or the flag.
    boolean addCerts = profile.autoAddCertificates() > 0;
    
    // The array is ordered end entity first. Each following certificate is wrapped as an issuer
    // and appended, so the list keeps the array's order.
    for (int i = 1; i < chainLength; i++) {
      X509Certificate cert = certChain[i];
      CertInfo certInfo = certInfoStore.createCertInfo(cert, addCerts, transId);
      chain.add(certInfoStore.createCertIssuer(certInfo, 0, transId));
    }

	// check if we really have ValPol
	ValidationProfile valPol = profile.getValidationProfile();
	
	if (valPol == null) {
	  throw new NullPointerException("validation profile mustn't be null");
	}

	validating = false;

	if (log.isDebugEnabled()) {
      logChain(chain, 1, transId);
 	}

    ValidationResult validationResult;
    String failedReason;

		ByteArrayContainer cert = new ByteArrayContainer(endEntityCert.getFingerprintSHA());

		if (dependencyStack.contains(cert)) {
			log.error(transId, "Cycling chain validation dependency", null);
			throw new PKIException("Cyclic chain validating dependency.", null, this.getClass().getName() + ":5");
		}
		dependencyStack.push(cert);

    validationResult = runChainValidation(valPol,
											  chain, 
											  concernedDate, 
											  supplementalRevocationSources, 
											  checkCompletely, 
											  transId);
	  
    if (validationResult.getValidationResult().equals("VALID")) {
      log.info(transId, "Found valid cert chain", null);
    } 
    if (validationResult.getValidationResult().equals("INVALID")) {
      failedReason = ((ValidationResultInvalid) validationResult).getFailedReason();
      log.debug(transId, new StringBuffer("Chain validation failed: ").append(failedReason).append(" error").toString(), null);
    }

	if (dependencyStack.size() > 0) {
		dependencyStack.pop();
	}

    // No path is constructed here, so the result never has a construction result. VALID and
    // INVALID results are returned the same way.
    return new ChainResult(true, null, validationResult);
 
  }
  
  /**
   * Builds the possible certification paths using the given TrustStore and CertInfo
   * and the given date as the reference date.  
   * @param trustStore the TrustStore.
   * @param certInfo the certinfo of the certificate to be used.
   * @param optionallyAddAuthorityInformation whether authority info access may be used.
   * @param concernedDate the date of interest for checking
   * @param certSources <code>0</code> to construct the path using supplemental certificates only.
   * @return a data package object containing the generated cert paths
   * @throws PathConstructionException if an error occurs during path construction. 
   */
  protected ConstructionResult buildCertPaths(TrustStore trustStore, CertInfo certInfo,
        boolean optionallyAddAuthorityInformation,
		Date concernedDate, int certSources,
		TransactionId transId) throws PathConstructionException {

  	if (certSources == 0){
  		log.debug(transId, "Constructing path using supplemental certificates only.", null);
  	}
  	
    ConstructionParametersImpl consParams =
          new ConstructionParametersImpl(trustStore, certInfo,
          concernedDate,
          true,
          certSources,
          optionallyAddAuthorityInformation);

	ConstructionResult constructionResult = pathConstructor.constructCertPath(consParams,
                                                                              transId);

	return constructionResult;
  }
	
   
  /**
   * Validates the given chain.
   *
   */
  protected ValidationResult runChainValidation(ValidationProfile valPol, List chain, Date concernedDate,
		  SupplementalRevocationSources supplementalRevocationSources,
		  boolean checkCompletely, TransactionId transId) throws PKIException {

	  // The validator receives this module itself, which is what allows nested validations through
	  // the same instance and why the dependency stack is kept.
	  CertInfoStore outerCertInfoStore = certInfoStore;
	  runningValidations++;
	  try {
	    return validationFactory.getPathValidator(valPol, transId).validateChain(chain, concernedDate, this, profile.getRevocationProfile(), 
				  supplementalRevocationSources, checkCompletely, transId);
	  } finally {
	    runningValidations--;
	    certInfoStore = outerCertInfoStore;
	  }
  }
  

  /**
   * Sets the given default certinfo store.
   * @param certInfoStore the default certinfo store.
   */
  @Override
  public void setDefaultCertInfoStore(CertInfoStore certInfoStore) {
    if (certInfoStore == null){
      throw new NullPointerException("Default CertInfoStore must not be null");
    }
    // Must be set before validation. setupCertInfoStore uses it on every call except in
    // supplemental-only mode.
    this.defaultCertInfoStore = certInfoStore;
  }

  /**
   * Sets the given path constructor.
   * @param pathConstructor the path constructor to set.
   */
  @Override
  public void setPathConstructor(CertPathConstructor pathConstructor) {
    if (pathConstructor == null){
      throw new NullPointerException("Path constructor must not be null");
    }
    // Must be set before the first validation, because buildCertPaths calls it without a null
    // check.
    this.pathConstructor = pathConstructor;
  }

  /**
   * Sets the given validation factory.
   * @param validationFactory the validation factory to set.
   */
  @Override
  public void setValidationFactory(ValidationFactory validationFactory){
    if (validationFactory == null){
      throw new NullPointerException("Validation factory must not be null");
    }
    // Must be set before the first validation, because runChainValidation calls it without a null
    // check.
    this.validationFactory = validationFactory;
  }
  
	/**
	 * Validates the given X.509 end entity certificate.
	 *
	 * @param concernedDate the time the certificate should be validated at. May not be <code>null</code>.
	 * @param endEntityCert the certificate to be checked. May not be <code>null</code>.
	 * @param supplementalCerts an array containing certificates that might be used
	 * as supplemental information when validating the certificate.
	 * @param supplementalCrls an array containing X.509 CRLs that might be used to
	 * check the revocation status of the given certificate.
	 * @param supplementalOcspResponses an array containing OCSP responses that might be
	 * used as revocation data for the given certificate.
	 * @param addCertificatesInThisTransaction flag handed on to the setup of the supplemental data.
	 * @param keyUsage the key usage the end entity certificate must have, or <code>null</code>.
	 * @param transId the transaction's id, useful for logging and debugging.
	 *
	 * @return a PKIResult instance.
	 * @exception PKIException if an error occurs.
	 */
  @Override
  public synchronized PKIResult validateCertificate(Date concernedDate, 
	  X509Certificate endEntityCert, 
	  X509Certificate[] supplementalCerts,
	  X509CRL[] supplementalCrls,
	  OCSPResponse[] supplementalOcspResponses,
	  boolean addCertificatesInThisTransaction,
	  boolean[] keyUsage,
	  TransactionId transId) throws PKIException { 
    
	  
      if (endEntityCert == null) {
    	log.error(transId, "End entity certificate must not be null.", null);
        throw new NullPointerException("End entity certificate must not be null.");
      }

      SupplementalRevocationSources srcs = setupSupplementalSources(concernedDate, 
    		  															supplementalCerts, 
    		  															supplementalCrls,
    		  															supplementalOcspResponses,
    		  															addCertificatesInThisTransaction,
    		  															false,
    		  															transId);
      
      // All three trailing flags are false. That means no complete check, the end entity
      // certificate stored only at level 2, and the default trust profile.
      return validateEndEntity(concernedDate, 
    		  					endEntityCert, 
    		  					srcs, 
    		  					keyUsage, 
    		  					false,
    		  					false, 
    		  					false,
    		  					transId);
	}


  /**
   * Validates the given end entity certificate.
   * This method is equivalent to {@link #validateCertificate(Date, X509Certificate, X509Certificate[], X509CRL[], OCSPResponse[], boolean, boolean[], TransactionId)}
   * without supplemental CRLs and OCSP responses and with <code>addCertificatesInThisTransaction</code> set to <code>false</code>.
   * @param concernedDate the date of interest for checking.
   * @param endEntityCert the certificate to be checked.
   * @param supplementalCerts an array containing supplemental certificates as additional information when validating the certificate.
   * @param keyUsage the key usage the end entity certificate must have, or <code>null</code>.
   * @param transId the transaction's id, useful for logging and debugging.
   * @return a PKIResult instance.
   * @exception PKIException for errors resulting during validation process.
   */
  @Override
  public synchronized PKIResult validateCertificate(Date concernedDate, X509Certificate endEntityCert, X509Certificate[] supplementalCerts,
      boolean[] keyUsage, TransactionId transId) 
	throws PKIException {
	
    return validateCertificate(concernedDate,
							   endEntityCert, 							   
							   supplementalCerts,
							   (X509CRL[]) null, 
							   (OCSPResponse[])null,
							   false, 
							   keyUsage, 
							   transId);
  }
  

   /**
	 * Validates the given X.509 certificate chain.
	 * @param concernedDate the time the certificate chain should be validated at.
	 * @param addCertificates if <code>true</code>, the last certificate of the chain must be trusted.
	 * @param certificates an array containing X.509 certificates forming
	 * a certification path. May not be <code>null</code> or empty.
	 * @param supplementalCerts an array containing certificates that might be used
	 * as supplemental information when validating the chain.
	 * @param supplementalCrls an array containing X.509 CRLs that might be used to
	 * check the revocation status.
	 * @param supplementalOcspResponses an array containing OCSP responses that might be
	 * used as revocation data.
	 * @param validatePath flag handed on to the setup of the supplemental data.
	 * @param keyUsage the key usage the end entity certificate must have, or <code>null</code>.
	 * @param transId the transaction's id, useful for logging and debugging.
	 * @return a PKIResult instance.
	 * @exception PKIException if an error occurs.
	  */
  @Override
  public synchronized PKIResult validateCertificateChain(Date concernedDate, 
			  boolean addCertificates,
			  X509Certificate[] certificates, 
			  X509Certificate[] supplementalCerts,
			  X509CRL[] supplementalCrls,
			  OCSPResponse[] supplementalOcspResponses,
			  boolean validatePath,
			  boolean[] keyUsage,
			  TransactionId transId) throws PKIException {

    if (certificates == null){
      log.error(transId, "Argument \"certificateChain\" must not be null.", null);
      throw new NullPointerException("Argument \"certificateChain\" must not be null.");
    }

    if (certificates.length == 0) {
      log.error(transId, "Certificate chain to be validated must not be empty.", null);
      throw new IllegalArgumentException("Certificate chain to be validated must not be empty.");
    }

    SupplementalRevocationSources srcs = setupSupplementalSources(concernedDate, 
    															  supplementalCerts, 
    															  supplementalCrls,
    															  supplementalOcspResponses,
    															  validatePath,
    															  true,
    															  transId);

    // processAuthorityRevocationList was true for setup, which lifts the supplemental certificate
    // requirement. It is false here, so the end entity certificate is stored only at automatic
    // adding level 2.
    return validateChainInternal(concernedDate,
    								addCertificates, 
    								certificates, 
    								srcs, 
    								keyUsage, 
    								false,
    								false,
    								transId);
 
  }
  
  /**
   * Validates the given certificate chain.
   * This method is equivalent to {@link #validateCertificateChain(Date, boolean, X509Certificate[], X509Certificate[], X509CRL[], OCSPResponse[], boolean, boolean[], TransactionId)}
   * without supplemental certificates, CRLs and OCSP responses and with <code>validatePath</code> set to <code>false</code>.
   * @param addCertificates if <code>true</code>, the last certificate of the chain must be trusted.
   * @param certificates an array containing X.509 certificates forming a certification path. May not be <code>null</code> or empty.
   * @param transId the transaction's id, useful for logging and debugging.
   * @return a PKIResult instance.
   * @exception PKIException if an error occurs.
   */
  @Override
  public PKIResult validateCertificateChain(Date concernedDate, boolean addCertificates, X509Certificate[] certificates, boolean[] KeyUsage,
      TransactionId transId)
	throws PKIException {
	  
	// This overload is not synchronized itself. The lock is taken by the overload it calls.
	return validateCertificateChain(concernedDate, 
								    addCertificates, 
								    certificates, 
								    (X509Certificate[]) null, // no supplemental certs
								    (X509CRL[]) null,
								    (OCSPResponse[]) null,
								    false,
								    KeyUsage,
								    transId);
	
  }

  
  /**
   * Sets up the cert info store, the supplemental certificates and the supplemental revocation sources.
   * @param concernedDate date of interest for checking; may not be <code>null</code>.
   * @param supplementalCertificates supplemental certificates.
   * @param supplementalCrls supplemental CRLs.
   * @param supplementalOcspResponses supplemental OCSP responses.
   * @param addCertificates whether supplemental data only shall be used.
   * @param processAuthorityRevocationList flag handed on to {@link #addSupplementalCertificates(X509Certificate[], boolean, boolean, TransactionId)}.
   */
  protected SupplementalRevocationSources setupSupplementalSources(Date concernedDate,
          X509Certificate[] supplementalCertificates,
          X509CRL[] supplementalCrls,
          OCSPResponse[] supplementalOcspResponses,
          boolean addCertificates, 
          boolean processAuthorityRevocationList,
          TransactionId transId) throws PKIException {
    if (concernedDate == null) {
      log.error(transId, "Parameter \"concernedDate\" must not be null.", null);
      throw new NullPointerException("Parameter \"concernedDate\" must not be null.");
    }
    
	if (profile == null){
	  log.error(transId, "Profile must't be null", null);
	  throw new NullPointerException("Profile mustn't be null");
	}

	// make sure loop detection caches are empty
	if (runningValidations == 0) {
	  dependencyStack.clear();
	}
    
    // The dependency stack is cleared above only when no validation is running, so a nested call
    // keeps the entries of the enclosing validations. The store is dropped before setup so that a failing setup leaves no store
    // from an earlier call in place. Both branches of setupCertInfoStore assign a new one.
    certInfoStore = null;
    setupCertInfoStore(addCertificates, transId);
    
    addSupplementalCertificates(supplementalCertificates, addCertificates, processAuthorityRevocationList, transId);    
    
    // The addCertificates flag is passed on as isSupplemental. Asking for supplemental
    // certificates only therefore also asks for supplemental revocation data only, whenever
    // revocation checking is on.
    return buildRevocationSources(supplementalCrls, supplementalOcspResponses, addCertificates, transId);

  }
  
  /**
   * Builds and sets the revocation sources required to pass the given CRLs and OCSP responses to
   * the current validation procedure.
   * @param supplementalCrls an array of CRLs.
   * @param supplementalOcspResponses an array of OCSP responses.
   * @param isSupplemental flag indicating whether supplemental revocation sources only shall be used.
   * @return the supplemental revocation sources instance.
   * @throws PKIException on any error.
   */
  protected SupplementalRevocationSources buildRevocationSources(X509CRL[] supplementalCrls, OCSPResponse[] supplementalOcspResponses, boolean isSupplemental, TransactionId transId) throws PKIException{
    
    SupplementalRevocationSources supplementalRevSources = RevocationFactory.getInstance(transId).createSupplementalRevocationSources(isSupplemental);

    // With revocation checking off, both arrays are ignored and no CRL or OCSP tables are set on
    // the returned sources.
    if (profile.getValidationProfile().getRevocationChecking()) {
      if (isSupplemental) {
        // Supplemental-only mode with revocation checking needs some revocation data. Both arrays
        // null, or both empty, is rejected.
        if (supplementalCrls == null && supplementalOcspResponses == null) {
          log.error(transId, "Should use supplemental revocation data only, but no supplemental revocation data available.", null);
          throw new IllegalArgumentException("Should use supplemental revocation data only, but no supplemental revocation data available.");
        }

        if (supplementalCrls != null && supplementalCrls.length == 0) {
          if (supplementalOcspResponses != null && supplementalOcspResponses.length == 0) {
            log.error(transId, "Should use supplemental revocation data only, but no supplemental revocation data available.", null);
            throw new IllegalArgumentException("Should use supplemental revocation data only, but no supplemental revocation data available.");
          }
        }
      }

      if (supplementalCrls != null) {
        int numCrls = supplementalCrls.length;
        Hashtable crlSrcs = new Hashtable(numCrls);
        for (int i = 0; i < numCrls; i++) {
          X509CRL currentCrl = supplementalCrls[i];

          // Null entries are skipped with a warning instead of failing the call, so the table may
          // hold fewer entries than the array.
          if (currentCrl != null) {
            CRLRevocationSource crlSrc = (CRLRevocationSource)RevocationFactory.getInstance(transId).createRevocationSource("pki:dummy", "crl");
            ((MemoryCRLRevocationSource)crlSrc).setCRL(currentCrl, transId);
            crlSrc.setIsSupplemental();

            int currentRfValue = -1;
            try {
              IssuingDistributionPoint currentIdp = (IssuingDistributionPoint)currentCrl.getExtension(IssuingDistributionPoint.oid);

              if (currentIdp != null) {
                currentRfValue = currentIdp.getReasonFlags();
              }
            } catch (X509ExtensionInitException ex) {
              throw new PKIException("Error when trying to read Issuing distribution point extension of supplemental crl.", null, this.getClass().getName() + ":8");
            }

            try {
              Name supplCrlIssuerDn = (Name)currentCrl.getIssuerDN();
              String supplCrlIssuerDnNormalized = NameUtils.getNormalizedName(supplCrlIssuerDn);

              // The key is the normalized issuer name followed by the reason flags value, or by -1
              // when the CRL has no issuing distribution point extension. For a normalized issuer
              // N this gives "N-1" without the extension and "N3" with reason flags 3. Equal keys
              // are rejected, so only one CRL per issuer and reason set is accepted.
              String currentIdpKey = supplCrlIssuerDnNormalized + currentRfValue;

              if (crlSrcs.get(currentIdpKey) != null) {
                throw new PKIException(new StringBuffer("Duplicate supplemental CRL (issuer: ").append(supplCrlIssuerDn).append(", reason code: ").
                        append(currentRfValue).append(").").toString(), null, this.getClass().getName() + ":6");
              }
              crlSrcs.put(currentIdpKey, crlSrc);
            } catch (UtilsException ex) {
              throw new PKIException("Error on normalizing issuer name of supplemental CRL.", ex, this.getClass().getName() + ":4");
            }

          } else {
            log.warn(transId, new StringBuffer("Entry number ").append(i).append(" in array \"supplementalCrls\" is null, ignoring ...").toString(), null);
          }
        }
        supplementalRevSources.setCrlRevocationSources(crlSrcs);
        log.debug(transId, new StringBuffer("Built supplemental CRL revocation sources table. Size: ").append(crlSrcs.size()).toString(), null);
      }

      if (supplementalOcspResponses != null) {
        int numOcspResps = supplementalOcspResponses.length;
        Hashtable ocspRespSrcs = new Hashtable(numOcspResps);
        for (int i = 0; i < numOcspResps; i++) {

          OCSPResponse currentOcspRespDecoded = supplementalOcspResponses[i];

          if (currentOcspRespDecoded != null) {
            BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse)currentOcspRespDecoded.getResponse();

            if (basicOCSPResponse == null) {
              log.warn(transId, new StringBuffer("Entry number ").append(i).append(" in array \"supplementalOCSPResponses\" carries no response, ignoring ...").toString(), null);
              continue;
            }

            SingleResponse[] singleResponses = basicOCSPResponse.getSingleResponses();

            for (int k = 0; k < singleResponses.length; k++) {
              SingleResponse currentSingleResposne = singleResponses[k];
              ReqCert currentReqCert = currentSingleResposne.getReqCert();

              CertID currentCertID = (CertID)currentReqCert.getReqCert();

              // Single responses are keyed by CertID across all supplied responses. A second entry
              // for the same CertID is rejected, whether it sits in the same OCSP response or in
              // another one.
              if (ocspRespSrcs.get(currentCertID) != null) {
                throw new PKIException("Duplicate supplemental OCSP response for the same certificate.", null, this.getClass().getName() + ":7");
              }

              OCSPRevocationSource ocspRespSrc = (OCSPRevocationSource)RevocationFactory.getInstance(transId).createRevocationSource("pki:dummy",
                      "ocsp");
              // Each source holds the whole response but is bound to one request entry. A response
              // covering three certificates therefore yields three sources.
              ocspRespSrc.setReqCert(currentReqCert);

              ocspRespSrc.setOCSPResponse(currentOcspRespDecoded, transId);
              ocspRespSrc.setIsSupplemental();

              ocspRespSrcs.put(currentCertID, ocspRespSrc);
            }
          } else {
            log.warn(transId, new StringBuffer("Entry number ").append(i).append(" in array \"supplementalOCSPResponses\" is null, ignoring ...").toString(), null);
          }

        }
        supplementalRevSources.setOcspRevocationSources(ocspRespSrcs);
        log.debug(transId, new StringBuffer("Built supplemental OCSP revocation sources table. Size: ").append(ocspRespSrcs.size()).toString(), null);
      }
    }
    return supplementalRevSources;
  }
  
  
  /**
   * Method resposible for writing the built chain into the logger
   */
  protected void logChain(List chain, int chainNr, TransactionId transId) {
	  if (log.isDebugEnabled()) {
		StringBuffer sb = new StringBuffer(new StringBuffer("Validating chain number ").append(chainNr).append(":").toString());
        
		try {
	      Iterator it = chain.iterator();
	      int index = 1;
	      while (it.hasNext()) {
	      	CertInfo ci = (CertInfo) it.next();
	        X509Certificate cert = ci.getCertificate(transId);    	
	        
	        sb.append(Constants.LINE_SEPARATOR);
	        sb.append("cert ");
	        sb.append(index);
	        sb.append(": srlNr: ");
	        sb.append(cert.getSerialNumber());
	        sb.append(", subjectDN: ");
	        sb.append(cert.getSubjectDN());	        
	        
	        index++;
	      }
	      
	      log.debug(transId, sb.toString(), null);
		}
		catch (CertInfoStoreException ceisx) {
	      // If a certificate of the chain cannot be read, only the header line is logged.
	      log.debug(transId, new StringBuffer("Validating chain number ").append(chainNr).append(":").toString(), null);
		}
	  }
  }
  
  
  /**
   * Method which sets up certinfo stores for later validation or construction 
   */
  protected void setupCertInfoStore(boolean addCertificates, TransactionId transId) throws PKIException {
	  
	  // A fresh memory store is used in two cases. One is when automatic adding is off, so nothing
	  // is written to the configured stores. The other is supplemental-only mode, where the
	  // configured stores are not attached below and path construction sees only the supplemental
	  // certificates.
	  if (profile.autoAddCertificates() == 0 || addCertificates) {
        if (profile.autoAddCertificates() == 0) {
          log.info(transId, "Enable AutoAddCertificates to increase performance.", null);
        }

        // setup certinfo store
        CertStore[] certStores = new CertStore[1];
        GenericCertStoreParameters params = new GenericCertStoreParameters(TEMP_MEMORY_STORE_NAME, false, "memory");

        certStores[0] = CertStoreFactory.getInstance(params, transId);
        certInfoStore = CertInfoStoreFactory.getInstance(certStores);
        
        // Attaching the configured stores lets construction also find certificates stored earlier.
        if (!addCertificates) {
	        Iterator it = defaultCertInfoStore.getCertStores(transId).iterator();
	        while (it.hasNext()) {
	          CertStore cs = (CertStore) it.next();	
	          certInfoStore.addCertStore(cs, transId);
	        }
        }
	  }
	  else {
	    // check if we have a writeable CertStore
	    if (!defaultCertInfoStore.hasWriteableCertStore(transId)) {
	      throw new PKIException("Can not auto add certificates, no writeable certstore configured", null, this.getClass().getName() + ":3");
	    }
		
	    // just use the default store
	    certInfoStore = defaultCertInfoStore;
	  }
  }

  /**
   * Method which inserts the given supplemental certificates into the current certinfo store.
   */
  protected void addSupplementalCertificates(X509Certificate[] supplementalCertificates, boolean addCertificates, boolean processAuthorityRevocationList, TransactionId transId) 
  	throws CertInfoStoreException {
  	  	
    // Supplemental-only certificate mode requires at least one supplemental certificate. The
    // exception is when processAuthorityRevocationList is set, as it is for chain validation,
    // where the chain itself provides the certificates.
    if (addCertificates && !processAuthorityRevocationList) {
      if (supplementalCertificates == null) {
        log.error(transId, "Should use supplemental certificate data only, but no supplemental certificate data available.", null);
        throw new IllegalArgumentException("Should use supplemental certificate data only, but no supplemental certificate data available.");
      }

      if (supplementalCertificates != null && supplementalCertificates.length == 0) {
        log.error(transId, "Should use supplemental certificate data only, but no supplemental certificate data available.", null);
        throw new IllegalArgumentException("Should use supplemental certificate data only, but no supplemental certificate data available.");
      }
    }

    if (supplementalCertificates != null) {
      // Get cert info for used supplemental certificates
      for (int i = 0; i < supplementalCertificates.length; i++) {
        X509Certificate currentCert = supplementalCertificates[i];
        if (currentCert != null) {
          certInfoStore.createCertInfo(currentCert, true, transId);

          // In supplemental-only mode the current store is memory only. With automatic adding on,
          // the certificate is therefore also written to the default store, provided that store
          // has a writeable cert store.
          if (addCertificates && profile.autoAddCertificates() > 0) {
          	if (defaultCertInfoStore != null && defaultCertInfoStore.hasWriteableCertStore(transId)) {
          		defaultCertInfoStore.createCertInfo(currentCert, true, transId);
          	}
          }
        }
        else {
          log.warn(transId, new StringBuffer("Entry number ").append(i).append(" in array \"supplementalCertificates\" is null, ignoring ...").toString(), null);
        }
      }
    }  	
  	
  }
  
  /**
   * Checks whether the end entity certificate has all requested key usages.
   * @param keyUsage the requested key usages (9 flags), or <code>null</code> to skip the check.
   * @param endEntityCert the end entity certificate.
   * @param transId the transaction's id.
   * @return <code>false</code> if a requested key usage is missing in the certificate.
   * @throws PKIException if the array has the wrong length or the certificate has no key usage extension.
   */
  protected boolean checkKeyUsage(boolean[] keyUsage, X509Certificate endEntityCert, TransactionId transId) throws PKIException {
	// check if the key usage is as requested
	if (keyUsage != null) {
	  // it must be consistent - e.g. array size 9
	  if (keyUsage.length != 9) {
		throw new PKIException("key usage boolean[] must be of length 9", null, this.getClass().getName() + ":1");
	  }

	  log.debug(transId, "Checking EE cert key usage", null);
	  
	  boolean[] certKeyUsage = endEntityCert.getKeyUsage();
	  
	  // Requesting a usage from a certificate without the extension is an error, not a false
	  // result.
	  if (certKeyUsage == null) {
		// not conform
		throw new PKIException("Certificate does not have any key usage extension", null, this.getClass().getName() + ":2");
	  }
	  else {
		for (int i=0; i < keyUsage.length; i++) {
		  // 1) if requested
		  if (keyUsage[i]) {
		  	// if present in cert 
		  	if (!(keyUsage[i] && certKeyUsage[i])) {
		   	  return false;
		   	}
		  }
		}
	  }
	}
	else {
	  log.debug(transId, "EE cert key usage checked disabled", null);
	}
	  
	return true;
  }

}
