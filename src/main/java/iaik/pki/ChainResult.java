/*
 * Holds the outcome of a certificate check: the key usage flag, the path construction result and
 * the path validation result. isCertificateValid combines the flag with the validation status.
 * toString renders every non-null part as a multi-line report.
 */
package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.utils.Constants;
import iaik.x509.X509Certificate;

import java.util.Iterator;

class ChainResult implements PKIResult {

	/**
	 * When false, isCertificateValid returns false whatever the chain validation reports.
	 */
	protected boolean keyUsageValid;

	protected ConstructionResult constructionResult;

	protected ValidationResult validationResult;

	ChainResult(boolean keyUsageValid, ConstructionResult constructionResult, ValidationResult validationResult) {
		this.keyUsageValid = keyUsageValid;
		this.constructionResult = constructionResult;
		this.validationResult = validationResult;
	}

	public ConstructionResult getConstructionResult() {
		return constructionResult;
	}

	/* (non-Javadoc)
	 * @see iaik.pki.PKIResult#getValidationResult()
	 */
	public ValidationResult getValidationResult() {
		return validationResult;
	}

	/* (non-Javadoc)
	 * @see iaik.pki.PKIResult#isCertificateValid()
	 */
	public boolean isCertificateValid() {
		// Evaluates as (keyUsageValid && validationResult != null) ? ... : false, so a missing
		// validation result yields false rather than a NullPointerException.
		return keyUsageValid && validationResult != null ? validationResult.getValidationResult().equals("VALID") : false;
	}

	/* (non-Javadoc)
	 * @see iaik.pki.PKIResult#isKeyUsageValid()
	 */
	public boolean isKeyUsageValid() {
		return keyUsageValid;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Key usage check ");
		if (keyUsageValid) {
			result.append(" PASSED");
			result.append(Constants.LINE_SEPARATOR);
		} else {
			result.append(" FAILED");
			result.append(Constants.LINE_SEPARATOR);
		}
		// Construction and validation sections are appended only when their results are present,
		// so a report may hold just the key usage line.
		if (constructionResult != null) {
			result.append("Construced ");
			result.append(constructionResult.getChainsCount());
			result.append(" certificate chains");
			result.append(Constants.LINE_SEPARATOR);
		}
		if (validationResult != null) {
			result.append("Validated the following chain :");
			result.append(Constants.LINE_SEPARATOR);
			// Certificates are numbered from 1 in chain iteration order; a three-certificate chain
			// prints 1., 2. and 3.
			int i = 1;
			for (Iterator it = validationResult.getCertificateChain().iterator(); it.hasNext(); i++) {
				X509Certificate cert = (X509Certificate) it.next();
				result.append(i).append(". ").append(cert.getSubjectDN());
				result.append(Constants.LINE_SEPARATOR).append(Constants.LINE_SEPARATOR);
			}
			if (validationResult.getValidationResult().equals("VALID")) {
				result.append("Chain successfully validated !!");
			} else {
				result.append("Chain validation failed");
				result.append(Constants.LINE_SEPARATOR);
				// Any status other than "VALID" is read as a ValidationResultInvalid to report the
				// failing certificate's index and reason.
				ValidationResultInvalid invalidResult = (ValidationResultInvalid) validationResult;
				result.append("Validation failed for certificate ").append(invalidResult.getIndex());
				result.append(Constants.LINE_SEPARATOR);
				result.append("Reason: ").append(invalidResult.getFailedReason());
				// Certificate status is added only for revocation failures.
				if (invalidResult.getFailedReason().equals("REVOCATION")) {
					result.append("  ").append(invalidResult.getCertificateStatus());
				}
			}
		}
		return result.toString();
	}
}
