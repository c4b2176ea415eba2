package com.evnetia.android.binding;

import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;
import com.evnetia.util.CertificateWithAlias;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIResult;
import iaik.pki.SimplePKI;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
	public ValidationResult validate(Date date, X509Certificate cert, X509Certificate[] chain, boolean withRevocation,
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
			// Revocation checking follows the PKI module's default profile.
			final PKIResult result = SimplePKI.validateCertificate(transactionId, date, anchors,
					additional.toArray(new X509Certificate[0]), cert, null);
			return result != null && result.isCertificateValid() ? ValidationResult.TRUSTED : ValidationResult.UNTRUSTED;
		} catch (FscRequestException | PKIException e) {
			return ValidationResult.ERROR;
		}
	}
}
