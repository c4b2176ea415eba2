/*
 * Determines the OCSP revocation status of a certificate at a given date. getCertificateStatus
 * checks its arguments and the certificate's validity, then hands off to checkRevocationStatus.
 * That method collects responder URLs from configured alternative points, the certificate's
 * AuthorityInfoAccess, or a supplemental source, builds one request carrying a nonce, and asks the
 * inherited sourceStore for a response per URL. Each response passes the positive-responder
 * CertHash check and checkResponderTrust before createRevocationStatus maps it to a good, revoked
 * or unknown status. Results from several URLs are merged, and an "Invalid" status code ends the
 * search at once.
 */
package iaik.pki.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.ocsp.NoCheck;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.extensions.commonpki.CertHash;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Holds no fields of its own; it uses the inherited configuration, sourceStore and log, and passes
 * all per-call data through parameters.
 */
class OCSPCertificateStatusChecker extends AbstractCertificateStatusChecker implements CertificateStatusChecker {
    
    /**
     * Used in "chain" mode. Returns producedAt, or the thisUpdate of the single response matching
     * reqCert when producedAt is absent. If both are missing it returns null, and the caller then
     * falls back to the concerned date.
     */
    private Date chooseResponseDate(ReqCert reqCert, BasicOCSPResponse response, String chainingMode, TransactionId transactionId) {
		String dateConcept = "producedAt";
		Date ocspResponseDate = response.getProducedAt();
		
		if (ocspResponseDate == null) {
			try {
				// getSingleResponse throws OCSPException when no single response matches, so the
				// date then stays null.
				ocspResponseDate = response.getSingleResponse(reqCert).getThisUpdate();
				dateConcept = "thisUpdate";
			} catch (OCSPException e) {
				// no thisUpdate available either
			}
		}
		
		log.debug(transactionId, "Chaining mode is " + chainingMode + ", using OCSP " + dateConcept + " (" + ocspResponseDate +
				") for checking OCSP issuer trust.", null);

    	return ocspResponseDate;
    }

	/**
	 * Returns false only when the responder URI is listed as a positive responder (or the set
	 * contains "ALL") and the single response has no CertHash, or has one that does not identify
	 * targetCert. A null set means no responder is treated as positive. Any failure while reading
	 * the extension becomes a StatusCheckingException.
	 */
	private boolean checkPositiveResponder(X509Certificate targetCert, SingleResponse singleResponse, String responderUri, TransactionId transactionId)
	throws StatusCheckingException {
		// Clients that have been configured to accept only positive responses 
		// MUST fail certificate status checking if the client (1) detects that
		// the CertHash value does not match the target certificate, or (2) does
		// not receive a CertHash value in the response.
		boolean knownCert = true;
		
		Set positiveOCSPResponders = configuration.getPositiveOCSPResponders();
		
		if (positiveOCSPResponders == null) {
			return knownCert;
		}
		
		// "ALL" is a wildcard. With the set {"ALL"}, every URI, including the "pki:dummy"
		// placeholder, is held to the CertHash check.
		if (!positiveOCSPResponders.contains("ALL")) {
			if (!positiveOCSPResponders.contains(responderUri)) {
				return knownCert;
			}
		}
		
		try {
			CertHash certHash = (CertHash) singleResponse.getExtension(CertHash.oid);
			if (certHash != null) {
				log.debug(transactionId, "CertHash included in OCSP response.", null);
				if (certHash.identifiesCert(targetCert)) {
					log.debug(transactionId, "CertHash matches target certificate.", null);
				} else {
					knownCert = false;
					log.debug(transactionId, "CertHash does not match target certificate.", null);
				}
			} else {
				knownCert = false;
				log.debug(transactionId, "Responder at uri \"" + responderUri + "\" is configured as positive responder, but no CertHash included in response.", null);
			}
		} catch (Exception e) {
			log.error(transactionId, "Error checking CertHash extension of OCSP response.", e);
			throw new StatusCheckingException("Error checking CertHash extension of OCSP response.", e, this.getClass().getName() + ":");
		}
		
		return knownCert;
	}


	/**
	 * Maps the single response matching reqCert to a status stamped with date. Unsupported
	 * critical extensions at either level, a missing single response, or an unexpected status code
	 * each yield an unknown status rather than an exception.
	 */
	protected AbstractRevocationStatus createRevocationStatus(ReqCert reqCert, BasicOCSPResponse response, Date date, TransactionId transactionId) {
    	AbstractRevocationStatus stat = null;
    	if (response.hasUnsupportedCriticalExtension()) {
    		log.info(transactionId, "BasicOCSPResponse contains unsupported critical extensions.", null);
    		stat = new UnknownRevocationStatus(date, "UnSupportedCriticalExtension");
    		return stat;
    	}
    	SingleResponse sresp = null;
    	try {
			sresp = response.getSingleResponse(reqCert);
			if (sresp.hasUnsupportedCriticalExtension()) {
	    		log.info(transactionId, "SingleResponse contains unsupported critical extensions.", null);
	    		stat = new UnknownRevocationStatus(date, "UnSupportedCriticalExtension");
	    		return stat;
	    	}
			CertStatus certStatus = sresp.getCertStatus();
			switch (certStatus.getCertStatus()) {
				case 0: // good
					stat = new GoodStatus(date);
					break;
				case 1: // revoked
					RevokedInfo revokedInfo = certStatus.getRevokedInfo();
					Date revocationDate     = revokedInfo.getRevocationTime();
					ReasonCode reasonCode   = revokedInfo.getRevocationReason();
					// A revocation strictly after the concerned date still counts as good: revoked
					// one day after date gives GoodStatus. Revoked exactly at date falls through
					// to RevokedStatus, because after() is false for equal times.
					if (revocationDate.after(date)) {
						//Certificate is valid (at this point of time)
						String reason="no reason code included";
						if (reasonCode != null){
							int orgRC = reasonCode.getReasonCode();
							// The reason code indexes the name array, so code 1 picks
							// ALL_ARRAY[1]. A code such as 99, beyond the array, produces
							// "unexpected reason code 99". The text is only logged.
							if (orgRC>=0 && orgRC<RevocationStatusRevoked.ALL_ARRAY.length){// index=orgRC  corresponds to a valid reason.
								reason = RevocationStatusRevoked.ALL_ARRAY[orgRC];
							} else {
								reason = "unexpected reason code " + orgRC;
							}
						}
						log.info(transactionId, "Certificate revoked at "+revocationDate+" (reason: "+reason+"), but valid at "+date, null);
						stat = new GoodStatus(date);
					}
					else if (reasonCode != null) {
						//revoked at or before the concerned date
						stat = new RevokedStatus(date, reasonCode.getReasonCode(), revocationDate);
					}
					else {
						// Without a reason code the certificate is still reported as revoked, with
						// reason 0.
						stat = new RevokedStatus(date, 0, revocationDate);
						log.error(transactionId, "Got invalid revocation information for "+reqCert+"!", null);
					}
					break;
				case 2: // unknown
					String revStatusStr = certStatus.getUnknownInfo().toString();
					// Unknown-info text outside the recognised set is normalised to "Unspecified".
					if (!RevocationStatusUnknown.ALL.contains(revStatusStr)) {
						revStatusStr = "Unspecified";
					}
					stat = new UnknownRevocationStatus(date, revStatusStr);
					break;
				default:
					log.error(transactionId, "Got invalid ocsp satus code : "+certStatus.getCertStatus()+ " for:"+reqCert, null);
					stat = new UnknownRevocationStatus(date, "Unknown");
					break;
			}
		} catch (OCSPException e) {
			log.error(transactionId, "Cannot extract single response from ocsp response", e);
			stat = new UnknownRevocationStatus(date, "Unknown");
		}
    	return stat;
    }

	
    /**
     * Works in three steps: resolve the supplemental source, build the URL list, then query each
     * URL in order and merge the results. revStatus holds the reason of the most recent failure,
     * and it is returned only when no responder produced a trusted status.
     */
    protected AbstractRevocationStatus checkRevocationStatus(Date concernedDate, String chainingMode, X509Certificate cert, X509Certificate concernedIssuerCert,
    		SupplementalRevocationSources srs, RevocationTrustProfile trustProfile, RevocationProfile profile, TransactionId transactionId)
    throws StatusCheckingException, RevocationStoreException, X509ExtensionInitException {
    	
    	Hashtable supplementalOcspRevocationSources = null;
    	boolean useSupplementalOnly = false;
    	if (srs != null) {
    		useSupplementalOnly = srs.useSupplementalRevocationSourcesOnly();    		
			supplementalOcspRevocationSources = srs.getOcspRevocationSources(); 
    	}
    	
    	ReqCert reqCert = null;

    	OCSPRevocationSource ocspRevocationSource = null;
    	
    	// Supplemental-only mode needs a non-empty source table. A null table raises code :6 and
    	// an empty table raises code :7.
    	if (supplementalOcspRevocationSources == null) {
    		if (useSupplementalOnly) {
    			throw new StatusCheckingException("Should use supplemental revocation sources only, but no supplemental OCSP revocation sources available", null, ":6");
    		}
    	} else {
    		if (!supplementalOcspRevocationSources.isEmpty()) {
    			// Search for supplemental revocation data...

    			reqCert = createRequestCert(cert, concernedIssuerCert, profile.getOCSPRequestHashAlgorithm());
    			
    			// Supplemental sources are keyed by the request's CertID, so reqCert is built here
    			// and later reused rather than recomputed.
    			ocspRevocationSource = (OCSPRevocationSource) supplementalOcspRevocationSources.get(reqCert.getReqCert());
    			
    			if (ocspRevocationSource != null) {
    				log.debug(transactionId, "Found supplemental revocation source.", null);
    			}
    			if (ocspRevocationSource == null) {
    				if (useSupplementalOnly) {
        				log.warn(transactionId, "Should use supplemental revocation data only, but cannot get OCSP response from supplemental revocation data", null);
        				// Supplemental-only mode with no matching source ends the check here,
        				// without contacting any responder.
        				return new UnknownRevocationStatus(concernedDate, "NoServiceConfigured");
        			}
    			}
    		} else {
    			if (useSupplementalOnly) {
        			throw new StatusCheckingException("Should use supplemental revocation sources only, but no supplemental OCSP revocation sources available", null, ":7");
        		}
    		}
    	}
    	
		Vector responderUrls = new Vector(1);
		
		// In supplemental-only mode the list holds just the placeholder, so the loop below runs
		// exactly once, against the supplemental source.
		if (useSupplementalOnly) {
			// placeholder URL, the supplemental source is used instead
			responderUrls.add("pki:dummy");  // do it only once
		}
		
		// fallback status if no responder delivers a usable result
		AbstractRevocationStatus revStatus = new UnknownRevocationStatus(concernedDate, "NoServiceConfigured");
		
		// Remembered so that responses from configured alternative points skip the download-time
		// check later.
		boolean fromAlternativePoints = false; 
		if (!useSupplementalOnly) {
		    Set dpoints = configuration.getAlternativeDistributionPoints(cert, concernedIssuerCert, concernedDate);
			if (dpoints == null ) {
				dpoints = Collections.EMPTY_SET;
			}
			
			// Configured alternative points replace the certificate's AIA entirely. Only entries
			// of type "ocsp" are used, so a set holding only other types leaves the URL list
			// empty.
			if (!dpoints.isEmpty()) {
				fromAlternativePoints = true;

				Iterator dpIter = dpoints.iterator();

				while (dpIter.hasNext()) {
					DistributionPoint dpoint = (DistributionPoint) dpIter.next();
					if ("ocsp".equals(dpoint.getType())) {
						String responderUrl = dpoint.getUri();
						responderUrls.add(responderUrl);
						log.debug(transactionId, "Found alternative OCSP url: "+responderUrl, null);
					}
				}
			} else {
				// Only AIA descriptions with the OCSP access method and a URI location are taken;
				// other general name types are skipped.
				AuthorityInfoAccess aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
				if (aia != null) {
					Enumeration accessDescriptions = aia.getAccessDescriptions();
					AccessDescription ad;
					while (accessDescriptions.hasMoreElements()) {
						ad = (AccessDescription) accessDescriptions.nextElement();
						if (ad.getAccessMethod().equals(ObjectID.ocsp)) {
							GeneralName location = ad.getAccessLocation();
							if (location.getType() == GeneralName.uniformResourceIdentifier) {
								responderUrls.add((String)location.getName());
								log.debug(transactionId, "Found OCSP URL: "+(String)location.getName(), null);
							}
						}
					}
				}
			}
			// A matching supplemental source is still consulted when no URL was found, by way of
			// the placeholder.
			if (responderUrls.isEmpty() && (ocspRevocationSource != null)) {
				// no responder URL found, fall back to the supplemental source
				responderUrls.add("pki:dummy");
			}
		}
		
		AbstractRevocationStatus status = null;
		if (responderUrls.size() == 0) {
			log.debug(transactionId, "Neither supplemental OCSP data nor any OCSP responder URL available.", null);
		} else {
			Vector ocspRequests = new Vector();

			// 18 bytes: the OCTET STRING tag at index 0, the length 16 at index 1, then 16 random
			// bytes from index 2.
			byte[] nonce = new byte[18];
			boolean nonceOk = false;
			
			// In supplemental-only mode no request is built and ocspRequests stays empty.
			if (!useSupplementalOnly) {

				if (reqCert == null) {
					reqCert = createRequestCert(cert, concernedIssuerCert, profile.getOCSPRequestHashAlgorithm());
				}
				
				Request request = new Request(reqCert);

				OCSPRequest ocspRequest = new OCSPRequest();

				// use unpredictable nonce
				SecureRandom secureRandom = SecRandom.getDefault();

				byte[] nv = new byte[16];
				secureRandom.nextBytes(nv);

				// DER encoded OCTET STRING: tag, length, value
				nonce[0] = 0x04;
				nonce[1] = (byte) nv.length;
				System.arraycopy(nv, 0, nonce, 2, nv.length);

				try {
					ocspRequest.setNonce(nonce);
					// Set only when the nonce extension was accepted. checkResponderTrust warns
					// about a nonce missing from the response only in that case.
					nonceOk = true;
				} catch (X509ExtensionException e) {
					log.warn(transactionId, "Could not add nonce to OCSP request", e);
				}

				ocspRequest.setRequestList(new Request[] { request });
				ocspRequests.add(ocspRequest);
			}
			int count=0;
			AbstractRevocationStatus previousStatus = null;
			Iterator iter = responderUrls.iterator();
			while(iter.hasNext()) {
				String responderUrl=(String)iter.next();
				// The maximum acceptable age of revocation data is looked up per responder URL.
				long validForMills = profile.getMaxRevocationAge(responderUrl);
				// The supplemental source applies only to the first URL. From the second URL on it
				// is dropped and supplemental-only mode is switched off, so later lookups go to
				// live responders.
				if (count == 0) {
					if (ocspRevocationSource != null) {
						ocspRevocationSource.setUri(responderUrl);
					}
				} else {
					ocspRevocationSource = null; // not applicable any more
					useSupplementalOnly = false;
				}
				RevocationSource rs = sourceStore.getRevocationSource(responderUrl, "ocsp", concernedDate, validForMills, cert, ocspRevocationSource, useSupplementalOnly, ocspRequests, transactionId);
	
				if(rs != null) {
					// Only OCSP sources are handled; any other type from the store is treated as
					// an internal error (code :5).
					if (!rs.getType().equals("ocsp")) {
						log.error(transactionId, "Internal error, got wrong revocation source type", null);
						throw new StatusCheckingException("Internal error, got wrong revocation source type", null, getClass().getName() + ":5");
					} else {
						OCSPRevocationSource ocspRS = (OCSPRevocationSource) rs;			
						if (fromAlternativePoints) {
							// no time check for responses from alternative distribution points
							ocspRS.setDownloadTime(null);
						}
						RevocationInfo ri = RevocationFactory.getInstance(transactionId).createRevocationInfo(cert, rs);

						SingleResponse singleResponse = ocspRS.getSingleResponse();
						// A positive-responder failure skips both trust and status evaluation and
						// records PositiveOCSPResponder as the fallback reason.
						if (checkPositiveResponder(cert, singleResponse, responderUrl, transactionId)) {

							TrustResult tr = checkResponderTrust(reqCert, ocspRS, trustProfile, concernedDate, chainingMode, nonce, nonceOk, srs, transactionId);
							if(tr.isCertificateTrusted()) {
								log.debug(transactionId, "OCSP responder is trusted.", null);

								status = createRevocationStatus(reqCert, ocspRS.getBasicResponse(), concernedDate, transactionId);
								String statusCode = status.getStatusCode();
								String msg = null;
								if (log.isDebugEnabled()) {
									if (responderUrl.equals("pki:dummy")) {
										msg = "Responder returned " + statusCode + ".";
									} else {
										msg = "Responder at \"" + responderUrl + "\" returned " + statusCode + ".";
									}
									log.debug(transactionId, msg, null);
								}
								// An "Invalid" result ends the whole check immediately, whatever
								// earlier URLs returned. It carries the trust chain's revocation
								// infos and this response's info.
								if (statusCode.equals("Invalid")) {
									status.addRevocationInfos(tr.getRevocationInfoList());
									status.addRevocationInfo(ri);
									return status; //  fail immediately
								}
								
								// The first trusted result is kept unless a later one is "Valid".
								// If A returns unknown and B returns "Valid", B's status wins; if
								// A is "Valid" and B unknown, status reverts to A's.
								if (previousStatus == null) { 
									status.addRevocationInfos(tr.getRevocationInfoList());
									status.addRevocationInfo(ri);
								} else if (statusCode.equals("Valid")) {
									status.addRevocationInfos(tr.getRevocationInfoList());
									status.addRevocationInfo(ri);
								} else {
									status = previousStatus;    // revert to previous status
								} 
							}
							else {
								log.warn(transactionId, "OCSP response not trusted thus setting revocation status to unknown", null);
								// An untrusted response becomes an Unspecified unknown reason
								// carrying the trust infos, while the merged status is restored to
								// the previous one.
								revStatus = new UnknownRevocationStatus(concernedDate, "Unspecified");
								revStatus.addRevocationInfos(tr.getRevocationInfoList());
								revStatus.addRevocationInfo(ri);
								status = previousStatus;
							}	
						} else {
							log.debug(transactionId, "Positive OCSP responder does not know the target certificate.", null);
							revStatus = new UnknownRevocationStatus(concernedDate, "PositiveOCSPResponder");
							status = previousStatus;
						}				
					}
				} else {
					log.debug(transactionId, "Cannot get revocation information from \"" + responderUrl + "\".", null);
					revStatus = new UnknownRevocationStatus(concernedDate, "ServiceUnavailable");
					status = previousStatus;
				}
				// Supplemental-only mode stops after the first pass. It returns the failure reason
				// in revStatus when nothing usable came back.
				if (useSupplementalOnly) {
					// if we have to use supplemental sources only, just perform the lookup once
					if (status == null) {
						status = revStatus;
					}
					return status;
				}
				count++;
				// Every failure branch sets status back to previousStatus, so carrying status
				// forward here is what keeps earlier results alive across failed URLs.
				previousStatus = status;
			}
			status = previousStatus;
		}
		// If every URL failed, or none existed, the reason from the last failure is returned, or
		// NoServiceConfigured if no lookup was made.
		if (status == null) status = revStatus;
		return status;

    }

    /**
     * Checks the nonce for live responses and picks the date for judging the responder's issuer
     * from chainingMode. It then checks trust for the issuer already attached to the source, or
     * for candidates taken from the response or the store. Chaining modes other than "pkix" and
     * "chain" (case-insensitive) throw code :13.
     */
    protected TrustResult checkResponderTrust(ReqCert reqCert, OCSPRevocationSource ozzi, RevocationTrustProfile trustProfile, Date concernedDate, String chainingMode, byte[] nonce, boolean nonceIsOk, SupplementalRevocationSources srs, TransactionId transactionId)
    throws StatusCheckingException {
    	
    	if(ozzi == null) {
    		throw new NullPointerException("OCSP Source must not be null");
    	}
    	ozzi.getOCSPResponse();
    	BasicOCSPResponse ocspResponse = ozzi.getBasicResponse();
    	if(ocspResponse == null) {
    		throw new NullPointerException("OCSP basic response must not be null");
    	}
    	log.debug(transactionId, "Checking if OCSP responder is trusted", null);

		if(!ozzi.isSupplemental()) {
			try {
				// A mismatching or missing nonce is only logged and does not change the trust
				// result.
				byte[] nonceResponse = ocspResponse.getNonce();
				if (nonceResponse != null) {
					if (!CryptoUtils.equalsBlock(nonce, nonceResponse)) {
						log.warn(transactionId, "Nonce value received from responder does not match sent nonce value", null);
					} else {
						log.debug(transactionId, "Nonce check OK", null);
					}
				} else if (nonceIsOk) {
					log.warn(transactionId, "Nonce not returned in server response", null);
				}
			} catch (X509ExtensionInitException e2) {
				log.warn(transactionId, "Could not check nonce values", e2);
			}
		} else {
			ozzi.setDownloadTime(null); // no time check for supplemental sources
		}

		
		X509Certificate ocspIssuer = ozzi.getIssuer();
		Date downloadTime;
		TrustResult trustResult = null;
		
		// "pkix" judges the issuer at the download time, falling back to concernedDate.
		// Supplemental and alternative-point responses have that time cleared, so they are judged
		// at concernedDate.
		if ("pkix".equalsIgnoreCase(chainingMode)) {
			downloadTime = ozzi.getDownloadTime();
			if (log.isDebugEnabled()) {
				if (downloadTime == null) {
					log.debug(transactionId, "Chaining mode is \"" + chainingMode + 
							"\", but no OCSP download time available. Using original date (" + concernedDate +
							") for checking OCSP issuer trust.", null);
				} else {
					log.debug(transactionId, "Chaining mode is \"" + chainingMode + 
							"\", using OCSP download time (" + downloadTime + ") for checking OCSP issuer trust.", null);
				}
			}
			if (downloadTime == null) {
				downloadTime = concernedDate;
			}
		} else if ("chain".equalsIgnoreCase(chainingMode)) {
			downloadTime = chooseResponseDate(reqCert, ocspResponse, "\"" + chainingMode + "\"", transactionId);
		} else {
			String msg = "Chaining mode" + chainingMode + "not supported.";
			log.error(transactionId, msg, null);
			throw new StatusCheckingException(msg, null, getClass().getName() + ":13");
		}
		
		// Covers "chain" mode when the response has neither producedAt nor a matching thisUpdate.
		if (downloadTime == null) {
			if (log.isDebugEnabled()) {
				log.debug(transactionId, "No date information available from OCSP source, using original date (" + concernedDate + ") for checking OCSP issuer trust.", null);
			}
			downloadTime = concernedDate;
		}

		if (ocspIssuer != null) {
			// A known issuer is checked directly, together with whether it carries NoCheck.
			trustResult = trustProfile.isIssuerTrustedOCSPResponder(ocspIssuer, downloadTime, srs, hasNoCheckExtension(ocspIssuer, transactionId), transactionId);
		} else {
			// check if any certificates from the response are ok
			ResponderID responderID = ocspResponse.getResponderID();
		
			if(ocspResponse.containsCertificates()) 
			{
				X509Certificate[] cas = ocspResponse.getCertificates();
				log.debug(transactionId, cas.length+" ocsp issuer candidate(s) included in response", null);

				// Included certificates are also written to the cert info store, except in
				// supplemental-only mode.
				List certs = findResponderCertificates(cas, responderID, srs == null || !srs.useSupplementalRevocationSourcesOnly(), transactionId);

				// If no included certificate matches the responder ID, control falls through to
				// the store lookup below.
				if (certs.size() > 0) {
					return checkIssuerCandidates(certs, ozzi, trustProfile, downloadTime, srs, transactionId);
				}
			}
			log.debug(transactionId, "Trying to get ocsp issuer certificate from store", null);
			
			AuthorityKeyIdentifier akiExtension = null;
			
			try {
				akiExtension = (AuthorityKeyIdentifier) ocspResponse.getExtension(AuthorityKeyIdentifier.oid);
			} catch (X509ExtensionInitException siep) {
				// no AKI - no problem
			}
			
			X509Certificate[] certs=null;
			// A responder identified by name is looked up through the source. One identified by
			// key hash is looked up by that hash plus the response's AKI, which may be null.
			if (responderID.byName()) {
				certs = trustProfile.getIssuerCertificate(ozzi, downloadTime, transactionId);
			} else {
				certs = trustProfile.getIssuerCertificate(responderID.getKeyHash(), akiExtension, downloadTime, transactionId);
			}
			log.debug(transactionId, "Found "+certs.length+" ocsp issuer candidate(s)", null);
			return checkIssuerCandidates(Arrays.asList(certs), ozzi, trustProfile, downloadTime, srs, transactionId);
		}

	    return trustResult;
    }
    
    /**
     * Tries candidates in list order and stops at the first trusted one, recording it as the
     * source's issuer. With no trusted candidate it returns the last candidate's result, or an
     * untrusted result with no info for an empty list.
     */
    protected TrustResult checkIssuerCandidates(List certs, OCSPRevocationSource ozzi, RevocationTrustProfile trustProfile, Date downloadTime, SupplementalRevocationSources srs, TransactionId transactionId) {
    	TrustResult trustResult = new TrustResultImpl(false, null);  // result if no candidate is trusted
		Iterator iter = certs.iterator();
		while (iter.hasNext()){
			X509Certificate cert = (X509Certificate) iter.next();
			trustResult = trustProfile.isIssuerTrustedOCSPResponder(cert, downloadTime, srs, hasNoCheckExtension(cert, transactionId), transactionId);
			if(trustResult.isCertificateTrusted()) {
				ozzi.setIssuer(cert);
				break;
			}
		}
    	return trustResult;
    }

    
    /**
     * Builds a CertID from the hash algorithm, the target's issuer DN, the issuer certificate's
     * public key and the target's serial number. An unknown algorithm name gives code :0. Any
     * failure while building, including a null issuer certificate, gives code :1.
     */
    protected ReqCert createRequestCert(X509Certificate cert, X509Certificate concernedIssuerCert, String ocspRequestHashAlgorithm) throws StatusCheckingException {
		if (ocspRequestHashAlgorithm == null) {
			throw new NullPointerException("OCSP hash algorithm must not be null");
		}

		ReqCert reqCert = null;
		AlgorithmID ai = AlgorithmID.getAlgorithmID(ocspRequestHashAlgorithm);

		if (ai == null) {
			throw new StatusCheckingException("Cannot get an algorithm id for hash algorithm: " + ocspRequestHashAlgorithm, null, this.getClass().getName() + ":0");
		}

		CertID certId;
		try {
			certId = new CertID(ai, (Name) cert.getIssuerDN(), concernedIssuerCert.getPublicKey(), cert.getSerialNumber());
	    	reqCert = new ReqCert(0, certId); // type certID
		} catch (Exception e) {
			throw new StatusCheckingException("Error creating ocsp request", e, this.getClass().getName() + ":1");
		}
    	return reqCert;
    }

    /**
     * Matches the response's certificates against the responder ID in up to three passes: the ID's
     * own test, exact subject-name string equality, then normalized-name equality. A later pass
     * runs only if the earlier ones found nothing, and the name passes only for name-based IDs.
     * With checkInStore set and a writeable store, each certificate whose ID test does not throw
     * is stored, matched or not.
     */
    protected List findResponderCertificates(X509Certificate[] responseIncludedCerts, ResponderID responderID, boolean checkInStore, TransactionId transactionId) {
    	
    	CertInfoStore csi= null;
    	boolean canStore = false;
    	Name searchName = null;
    	
    	if (checkInStore) {
	    	try {
	    		csi = PKIFactory.getInstance().getCertInfoStore();
				if (csi.hasWriteableCertStore(transactionId)) {
					canStore = true;
				}
			} catch (PKIException e) {
				// certificates are not stored then
			}
    	}
    	
    	Vector fittingResoponderCerts = new Vector();
    	
    	// An empty array returns at once, skipping the name passes as well.
    	if (responseIncludedCerts.length == 0) {
    		return fittingResoponderCerts;
    	}
    	
    	for (int i=0; i<responseIncludedCerts.length; i++) {
			X509Certificate responseIncludedCert = responseIncludedCerts[i];
			try {
	    		if (responderID.isResponderIdFor(responseIncludedCert)) {
					fittingResoponderCerts.add(responseIncludedCert);
				}
				// store it since it may be useful in a future response				
				if (canStore) {
					try {
						csi.createCertInfo(responseIncludedCert, true, transactionId);
					} catch (CertInfoStoreException cise) {
						// ignore for we cannot do better
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// continue
			}
		}
    	
    	if (fittingResoponderCerts.isEmpty() && responderID.byName()) {  // second pass: compare the responder name with the subject names
			searchName = responderID.getName();
			String name = searchName.getName();
			for (int i=0; i<responseIncludedCerts.length; i++) {
				X509Certificate issuerCandidate = responseIncludedCerts[i];
				if (name.equals(((Name)issuerCandidate.getSubjectDN()).getName())) {
					fittingResoponderCerts.add(responseIncludedCerts[i]);
				}
			}
    	}
		// searchName is non-null only when the second pass ran, so this pass is limited to
		// name-based IDs.
		if (fittingResoponderCerts.isEmpty() && searchName != null) {  // third pass: compare the normalized names
			try {
				String gsn = NameUtils.getNormalizedName(searchName);
				for (int i=0; i<responseIncludedCerts.length; i++) {
					X509Certificate issuerCandidate = responseIncludedCerts[i];
					if (gsn.equals(NameUtils.getNormalizedName((Name)issuerCandidate.getSubjectDN()))) {
						fittingResoponderCerts.add(responseIncludedCerts[i]);
					}
				}
			} catch (UtilsException ue) {
				// return the certificates found so far
			}
    	}
    	return fittingResoponderCerts;
	}
    
    
    /**
     * Returns true only when the responder certificate carries the OCSP NoCheck extension. A null
     * certificate or an unreadable extension gives false.
     */
    protected boolean hasNoCheckExtension(X509Certificate responderCert, TransactionId transactionId){
    	boolean hasNoCheck=false;
    	if (responderCert!=null){
    		try {
				if (responderCert.getExtension(NoCheck.oid)!=null){
					log.info(transactionId, "\"NoCheck\" extension included in OCSP reponder certificate.", null);
					hasNoCheck=true;
				}
			} catch (X509ExtensionInitException e) {
				log.debug(transactionId, "Unable to check if \"NoCheck\" extension is included in OCSP responder certificate", null);
			}
    	}
    	return hasNoCheck;
    }
    
    /**
     * Entry point: requires configuration, a trust profile, cert, concernedDate and profile, and
     * that cert is valid at concernedDate. It then delegates to checkRevocationStatus.
     */
    @Override
    public RevocationStatus getCertificateStatus(X509Certificate cert, boolean priorCheckFailed, X509Certificate concernedCaCert,
            PublicKey concernedCaKey, Date concernedDate, String chainingMode, SupplementalRevocationSources srs, RevocationTrustProfile trustProfile, RevocationProfile profile, TransactionId transactionId)
    throws StatusCheckingException, X509ExtensionInitException {
    	
    	log.debug(transactionId, "Entering OCSPCertificateStatusChecker.", null);

		if (configuration == null) {
			throw new StatusCheckingException("Status checking not yet configured", null, this.getClass().getName() + ":10");
		}
		
		// test input:
		
		if (trustProfile == null) {
			throw new NullPointerException("Trust profile mustn't be null");
		}

		if (cert == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}
		
		if (concernedDate == null) {
			throw new NullPointerException("Argument \"concernedDate\" must not be null.");
		}
		
		if (profile == null) {
			throw new NullPointerException("Profile mustn't be null");
		}
		
		// end test input:
		
		try {
			// A certificate outside its validity period at concernedDate is rejected before any
			// responder is contacted (code :11).
			cert.checkValidity(concernedDate);
		} catch (Exception e) {
			log.error(transactionId, "provided certificate not valid at "+concernedDate, e);
			throw new StatusCheckingException("Certificate must be valid", e, this.getClass().getName() + ":11");
		}
		
		RevocationStatus revStatus = null;
		try {
	    	revStatus = checkRevocationStatus(concernedDate, chainingMode, cert, concernedCaCert, srs, trustProfile, profile, transactionId);
		} catch (RevocationStoreException exc) {
			log.info(transactionId, "Can't get OCSP revocation info ", exc);
			revStatus = new UnknownRevocationStatus(concernedDate, "ServiceUnavailable");
		}
		return revStatus;
    }
    
 	
}
