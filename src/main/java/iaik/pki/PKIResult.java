package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;

/**
 * <p>Result of PKI processing, which provides
 * pathvalidation result and tells you whether
 * the certificate(s)/certificate path are/is
 * valid or not.</p>
 *
 */
public interface PKIResult {
  /**
   * Returns the <code>ValidationResult</code>.
   *
   * @return the validation result
   */
  public ValidationResult getValidationResult();

  /**
   * Returns a value indicating if the certificate(s)/certificate path
   * are/is valid or not.<br>
   * Returns <code>true</code> if the certificate(s)/certificate path are/is valid;
   * <code>false</code> otherwise.
   *
   * @return the certificate(s)/certificate path valid status
   */
  public boolean isCertificateValid();

  /**
   * Returns a value indicating if the key usage
   * is valid or not.
   *
   * @return true if keyusage is ok, false otherwise
   */
  public boolean isKeyUsageValid();

  /**
   * Provides the certificate path construction result.
   * @return the construction result
   */
  public ConstructionResult getConstructionResult();

}
