package iaik.pki.pathconstruction;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.certretriever.CertIssuerFinder;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/**
 * Implementation of {@link CertPathConstructor}. It implements path construction
 * by trying to construct each chain until it finds a chain terminated with a trust
 * anchor:
 *
 * <p><i>Outline of the approach:</i></p>
 * <ul>
 * 	<li>Chain(k) := {UserCert}, chain of only (!) end-user certificate</li>
 * 	<li>C(k) := {Chain(k)}</li>
 * 	<li>repeat</li>
 * 		<ul>
 * 			<li>construct next chain C(i+1)</li>
 * 			<li>add C(i+1) to C(k): C(k) := {Chain(0), ..., Chain(i+1)}</li>
 * 		</ul>
 * 	<li>until (C(k+1) leads to trust anchor) or (no further chains available)</li>
 * </ul>
 */
class DefaultCertPathConstructor implements CertPathConstructor {

	/**
	 * Logging */
	protected static Log log_ = LogFactory.getLog("pki");

	/**
	 * The CertIssuerFinder to retrieve certificates with */
	protected static CertIssuerFinder certIssuerFinder_ = CertIssuerFinder.getInstance();

	/**
	 * Configuration */
	protected ValidationConfiguration config_;


	/**
	 * Simple constructor */
	public DefaultCertPathConstructor() {
	}

	/**
	 * Downloads the certificates referenced by the authority info access
	 * extension of the given certificate.
	 * */
	protected static Set downloadAIACertificates(TransactionId tid,
			CertInfo certInfo) {
		// Returns null, not an empty set, when the certificate can no longer be loaded. Callers
		// must check for null, as getAIAIssuers does.
		X509Certificate cert;
		Set result;
		try {
			cert = certInfo.getCertificate(tid);
		} catch (CertInfoStoreException ciex) {
			log_.error(tid, "Certificate no longer available",
					ciex);
			return null;
		}

		result = certIssuerFinder_.getCertificates(cert, tid);
		return result;
	}


	/**
	 * Constructs the certification paths; called by {@link #constructCertPath}.
	 *
	 * @param tid		transaction ID to use.
	 */
	protected ConstructionResult buildCertPaths(ConstructionParameters params,
			TransactionId tid)
	throws PathConstructionException {

		// Depth-first search over a stack of partial chains. Each chain ends with the certificate
		// whose issuers are looked up next. Chains ending in a trust anchor go into the result.
		// With constructAllChains false, the first such chain ends the search.
		CertInfo eeCI = params.getEECertificate();
		if (eeCI == null) {
			throw new PathConstructionException("End-Entity certificate must be set",
					null, getClass().getName() + ":1");
		}

		eeCI.getCertInfoStore();

		// truststore
		TrustStore ts = params.getTrustStore();
		if (ts == null) {
			throw new NullPointerException("Truststore mustn't be null");
		}

		// check if certificates should be searched?
		int searchCertStores
		= params.searchCertStores();

		// determine time for chaining
		// if a validation date is given, it is used as the date for chaining
		Date chaingFixDate = params.getValidationDate();
		// validationDate keeps the given date, because chaingFixDate is overwritten at every step
		// in chain mode.
		Date validationDate = chaingFixDate;
		// Without a validation date, chaingFixDate stays null for every trust check and issuer
		// lookup.
		boolean usePredeterminedChaingFixDate = (chaingFixDate != null);

		Stack chainStack = new Stack();


		CertChain firstChain = new CertChain();
		firstChain.add(eeCI);
		// The EE entry is also recorded as used, so it can never be appended again as its own
		// issuer.
		firstChain.addCertInfo(eeCI);

		X509Certificate cert;
		boolean chainMode;
		// config_ must have been set by configure, or this throws a NullPointerException. The mode
		// is taken from the EE certificate once and used for the whole search.
		try {
			cert = eeCI.getCertificate(tid);
			// check if chain mode
			chainMode = config_.getChainingMode(cert).equals("chain")
			? true : false;

			firstChain.addCertificate(cert);

		} catch (CertInfoStoreException ciex) {
			log_.error(tid, "Enduser certificate no longer available",
					ciex);
			throw new PathConstructionException
			("EE certificate not available anymore", ciex,
					getClass().getName()+ ":2");
		}

		chainStack.push(firstChain);

		ConstructionResultImpl result = new ConstructionResultImpl();

		while (!chainStack.empty()) {
			CertChain chain = (CertChain) chainStack.pop();
			log_.debug(tid, "Constructing chain, current size " + chain.size(), null);

			// The last element is the certificate whose issuers are sought.
			CertInfo ci = (CertInfo) chain.get(chain.size() - 1);
			boolean trustAnchorEncountered = false;

			X509Certificate currentCert = null;

			// check for trust anchors
			try {
				currentCert = ci.getCertificate(tid);

				// verify if certificate is treated as trustanchor
				TrustStoreResult tsResult = ts.isCertificateTrusted(currentCert, chaingFixDate, tid);
				// A trusted certificate ends its chain even when all chains are wanted. Chains are
				// never extended past an anchor.
				if (tsResult.isCertificateTrusted()) {
					trustAnchorEncountered = true;

					CertPathImpl cPath = new CertPathImpl(chain);

					// add additional info to the chain
					cPath.addAdditionalInfoList(tsResult.getAdditionalInfoList());

					result.addChain(cPath);

					// quit if we want to construct only one chain
					if (!params.constructAllChains()) {
						return result;
					}
				}
			} catch (CertInfoStoreException ciex) {
				// internal error, this chain is not extended any further
				log_.error(tid, "Internal error, certificate no longer available",
						ciex);
				// Setting the flag stops this chain from being extended, but it is not added to
				// the result.
				trustAnchorEncountered = true;
			}


			// currentCert is non-null here, since the only path that leaves it null also sets the
			// flag.
			if (!trustAnchorEncountered) {
				// we didn't encounter a trustanchor, so take a look
				// for the issuers of this certificate

				// determine fix date if possible
				if (usePredeterminedChaingFixDate) {
					// chain model: the issuer has to be valid when the current certificate was issued
					chaingFixDate = (chainMode) ? currentCert.getNotBefore()
							: validationDate;
				}

				// Collecting into one set drops duplicates between the store lookup and the AIA
				// download.
				Set tmpCertChainSet = new HashSet();
				CertIssuer[] issuers = ci.getIssuers(tid, searchCertStores, chaingFixDate);

				// collect the issuers in a set to drop duplicates
				for (int i = 0; i < issuers.length; i++) {
					tmpCertChainSet.add(issuers[i]);
				}

				// use authority info access extensions if searching is enabled
				// and either no issuer has been found or the cache must not be used
				if ( (searchCertStores > 0)
						&& params.useAuthorityInfoAccess()
						&& ((issuers.length == 0) || (searchCertStores == ConstructionParameters.NOT_USE_CACHE))) {
					// AIA is never used with USE_SUPPLEMENATL_CERTIFICATES_ONLY (0). With
					// USE_CACHE it is used only when no local issuer was found. With NOT_USE_CACHE
					// it is used every time.
					Set aiaSet = getAIAIssuers(ci, tid);
					Iterator iter = aiaSet.iterator();
					while (iter.hasNext()) {
						CertIssuer aiaCi = (CertIssuer) iter.next();
						// test if set does already contain this info
						if (!tmpCertChainSet.contains(aiaCi)) {
							// verify the issuer certificate, since the issuer
							// certificates retrieved via the AIA extension are
							// not validated so far (!)
							try {

								// Candidates already present in the set are neither re-checked nor
								// replaced. Candidates that fail the check are dropped.
								if (CertUtil.checkIssuer(aiaCi.getCertificate(tid), currentCert,
										ci.isSelfIssued(), chaingFixDate, tid)) {
									// mark issuer as verified
									aiaCi.setStatus(2);
									tmpCertChainSet.add(aiaCi);
								}

							} catch (CertInfoStoreException ciex) {
								// should not happen, the issuer has just been created
								log_.error(tid, "Internal error, issuer certificate no longer available.",
										ciex);
							}
						}
					}
				}

				Iterator iter = tmpCertChainSet.iterator();
				while (iter.hasNext()) {
					CertIssuer issuer = (CertIssuer) iter.next();

					// additional check whether this chain has been already used
					// within the construction (possibly due to aia)
					if (!chain.containsCertInfo(issuer)) {

						// check if the status of the issuer
						// is invalid, then don't add it to the stack
						if (issuer.getStatus() == -1) {
							// Issuers marked invalid (-1) never start a new chain.
							continue;
						}

						try {
							X509Certificate iCert = issuer.getCertificate(tid);
							CertChain newChain;
							// Every issuer but the last gets its own copy of the chain. The last
							// reuses the popped chain, which the stack no longer holds.
							if (iter.hasNext()) {
								newChain = (CertChain) chain.clone();
							} else {
								// if there are no more elements to pick
								// up the chain should be reused
								newChain = chain;
							}
							newChain.add(issuer);
							newChain.addCertInfo(issuer);
							newChain.addCertificate(iCert);
							// Pushing makes the most recently added branch the next one explored.
							chainStack.push(newChain);
						} catch (CertInfoStoreException ciex) {
							log_.error(tid, "Issuer certificate no longer available",
									ciex);
						}
					}
				}
			}
		}
		// Can hold zero chains. Reaching no trust anchor is not an error.
		return result;
	}


	/**
	 * Creates a CertInfo for the given certificate in the given store.
	 *
	 * @param tid		transaction ID to use.
	 */
	protected CertInfo toCertInfo(X509Certificate cert, CertInfoStore certInfoStore,
			TransactionId tid) throws PathConstructionException {
		// A null certificate yields null, which getAIAIssuers skips.
		try {
			return (cert != null)
			? certInfoStore.createCertInfo(cert, true, tid)
					: null;
		} catch (PKIException pex) {
			throw new PathConstructionException("Cannot create and add cert info", pex,
					getClass().getName()+ ":3");
		}
	}


	/**
	 * Returns the issuer candidates retrieved via the authority info access
	 * extension of the given certificate.
	 *
	 * @param tid		transaction ID to use.
	 */
	protected Set getAIAIssuers(CertInfo ci, TransactionId tid)
	throws PathConstructionException {
		// Only downloads whose names chain to ci's certificate become issuers. They are created
		// with status 1, and buildCertPaths raises this to 2 only after checkIssuer passes. Errors
		// on a single candidate are logged at debug level and skip that candidate.
		Set resultSet = new HashSet();
		log_.debug(tid, "Using authority info access.", null);

		CertInfoStore certInfoStore = ci.getCertInfoStore();
		Set set = downloadAIACertificates(tid, ci);

		// Null means the subject certificate could not be loaded, which gives an empty result.
		if (set != null) {

			X509Certificate cert;
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				cert = (X509Certificate) iter.next();
				// create cert info
				CertInfo certInfo = toCertInfo(cert, certInfoStore, tid);
				if (certInfo != null) {
					try {
						if (CertUtil.checkPKIXChainNaming(cert, ci.getCertificate(tid))) {
							resultSet.add(certInfoStore.createCertIssuer(
									certInfo, 1, tid));
						}
					} catch (UtilsException utilsEx) {
						log_.debug(tid,
								"Error checking name chaining for issuer candidate retrieved via AIA: "
								+ utilsEx.getMessage(), null);
					} catch (CertInfoStoreException ciex) {
						log_.debug(tid,
								"Error creating cert issuer from certificate retrieved via AIA: "
								+ ciex.getMessage(), null);
					}
				}
			}
		}
		return resultSet;
	}


	/**
	 * Configures the path constructor with the given parameters.
	 * This method must be called before path construction can be used.
	 *
	 * @param config			the configuration to use.
	 * @param connectTimeout	the connect timeout for retrieving e.g. certificates via http.
	 * @param readTimeout		the read timeout for retrieving e.g. certificates via http.
	 * @param tid				transaction ID to use.
	 */
	protected synchronized void configure(ValidationConfiguration config,
			int connectTimeout, int readTimeout, TransactionId tid)
	throws PathConstructionException {
		if (config == null) {
			throw new NullPointerException("Valdiation configuration must not be null.");
		}

		// Configuration is allowed once per instance. A second call throws and leaves the first
		// settings in place.
		if (config_ != null) {
			log_.error(tid, "Path constructor is already configured.",
					null);
			throw new PathConstructionException("Path constructor is already configured.",
					null, getClass().getName() + ":4");
		} else {
			log_.debug(tid, "Path constructor successfully configured.",
					null);

			config_ = config;

			// support for aia extension
			certIssuerFinder_.setConnectTimeout(connectTimeout);
			certIssuerFinder_.setReadTimeout(readTimeout);

		}
	}


	/**
	 * Tries to construct the cert paths for the given EE certificate as specified
	 * by ConstructionParameters.
	 *
	 * @param params		the ConstructionParameters to construct a certification path with.
	 * @param tid			transaction ID to use.
	 */
	public ConstructionResult constructCertPath(ConstructionParameters params,
			TransactionId tid) throws PathConstructionException {

		if (params == null) {
			throw new NullPointerException("Params must not be null.");
		}

		return buildCertPaths(params, tid);
	}

}
