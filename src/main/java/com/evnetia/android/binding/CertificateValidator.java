package com.evnetia.android.binding;

import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;
import com.evnetia.util.CertificateWithAlias;

import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.DefaultLoggerConfig;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIResult;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Validates certificates against the trust store and certificate list that its loader fetches
 * from the crypto web service. The path validation itself is done by the PKI module.
 */
public class CertificateValidator {

	public enum ValidationResult {
		/** A valid path to a trusted certificate was found. */
		TRUSTED,
		/** The certificate is not valid or has no path to a trusted certificate. */
		UNTRUSTED,
		/** The stores could not be loaded or the validation failed. */
		ERROR
	}

	private static CertificateValidator instance = null;
	/** Each validation gets a memory trust store of its own, holding only the loader's anchors. */
	private static final AtomicLong storeIds = new AtomicLong();

	private CertificateWithAlias trustStoreLoader = null;
	private boolean checkRevocation = true;

	public static synchronized CertificateValidator getInstance() {
		if (instance == null) {
			instance = new CertificateValidator();
		}
		return instance;
	}

	public void setTrustStoreLoader(CertificateWithAlias loader) {
		trustStoreLoader = loader;
	}

	public void setCheckRevocation(boolean check) {
		checkRevocation = check;
	}

	public boolean isCheckRevocation() {
		return checkRevocation;
	}

	/**
	 * Validates cert at the given time. The anchors come from the loader's trust store, the
	 * intermediate certificates from its certificate list plus the given chain.
	 *
	 * @param chain further certificates of the path, may be null
	 * @param withRevocation whether the caller asks for revocation checking
	 */
	public synchronized ValidationResult validate(Date date, X509Certificate cert, X509Certificate[] chain, boolean withRevocation,
			TransactionId transactionId) {
		if (cert == null || trustStoreLoader == null) {
			return ValidationResult.ERROR;
		}
		try {
			final X509Certificate[] anchors = trustStoreLoader.getCertificates(trustStoreLoader.getTrustStoreName())
					.toArray(new X509Certificate[0]);
			final List<X509Certificate> additional = new ArrayList<X509Certificate>(
					trustStoreLoader.getCertificates(trustStoreLoader.getCertStoreName()));
			if (chain != null) {
				additional.addAll(Arrays.asList(chain));
			}
			// As SimplePKI.validateCertificate, with revocation checked only where the caller asks and the validator allows it
			final PKIConfiguration memoryConfig = new DefaultPKIConfiguration(
					new CertStoreParameters[] { new GenericCertStoreParameters("cs-01", false, "memory") });
			if (!Configurator.isConfigured()) {
				Configurator.init(memoryConfig, new DefaultLoggerConfig(), transactionId);
			} else {
				PKIFactory.getInstance().configure(memoryConfig, transactionId);
			}
			final DefaultTrustStoreProfile trustProfile = new DefaultTrustStoreProfile("validator-" + storeIds.incrementAndGet(), "memory", null);
			final TrustStore trustStore = TrustStoreFactory.getInstance(trustProfile, transactionId);
			for (final X509Certificate anchor : anchors) {
				trustStore.addCertificate(anchor, transactionId);
				PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(transactionId).storeCertificate(anchor, transactionId);
			}
			final DefaultPKIProfile profile = new DefaultPKIProfile(trustProfile);
			profile.setRevocationChecking(withRevocation && checkRevocation);
			final PKIResult result = PKIFactory.getInstance().getPKIModule(profile).validateCertificate(date, cert,
					additional.toArray(new X509Certificate[0]), null, transactionId);
			return result != null && result.isCertificateValid() ? ValidationResult.TRUSTED : ValidationResult.UNTRUSTED;
		} catch (FscRequestException | PKIException e) {
			return ValidationResult.ERROR;
		}
	}
}
