package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper class to hold the information about the validator's internal state when validation failed.
 */
public interface ValidationResultInvalid extends ValidationResult
{
  /**
   * Validation failed during chaining.
   */
	public static final String CHAINING_FAILED = "CHAINING";
	/**
	 * Validation failed because a certificate has expired in the certificate chain.
	 */
  public static final String CERTIFICATE_EXPIRED = "CERTIFICATE EXPIRED";
  /**
   * Validation failed because a certificate is not yet valid in the certificate chain.
   */
  public static final String CERTIFICATE_NOT_YET_VALID = "CERTIFICATE NOT YET VALID";
  /**
   * Validation failed because extension processing failed for a certificate in the chain.
   */
  public static final String EXTENSION_PROCESSING_FAILED = "EXTENSIONS";
  /**
   * Validation failed because a certificate in the chain failed the revocation check.
   */
  public static final String REVOCATION_FAILED = "REVOCATION";
  /**
   * All failure reasons.
   */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] {
  		CHAINING_FAILED,
      CERTIFICATE_EXPIRED,
      CERTIFICATE_NOT_YET_VALID,
      EXTENSION_PROCESSING_FAILED,
      REVOCATION_FAILED
  }));
  
  /**
   * Gets the index of the certificate in the certificate chain (path)
   * that caused a error.
   *
   * @return the certificate index that caused a validation error
   */
  public int getIndex();
  
  /**
   * Gets the error reason. Will be one of
   * <ul>
   * <li>CHAINING [chaining error]
   * <li>CERTIFICATE EXPIRED [certificate expired]
   * <li>CERTIFICATE NOT YET VALID [certificate not yet valid]
   * <li>EXTENSIONS [extension processing failed]
   * <li>REVOCATION [revocation check failed]
   * </ul>
   *
   * @return the reason that caused a validation exception
   */
  public String getFailedReason();
  
  /**
   * Gets the revocation status.
   *
   * @return the revocation status
   */
	public RevocationStatus getCertificateStatus();
}
