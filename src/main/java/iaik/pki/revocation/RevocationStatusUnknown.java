package iaik.pki.revocation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The unknown revocation status has the following reason constants. This interface provides the
 * "enumeration" for the possible reason values.
 * 
 */
public interface RevocationStatusUnknown extends RevocationStatus {

  /**
   * Indicates that the revocation status cannot be returned for any reason that is not listed
   * below.
   */
  public static final String UNKNOWN_REASON_UNSPECIFIED = "Unspecified";
  /**
   * The certificate is out of the scope of the revocation check.
   */
  public static final String UNKNOWN_REASON_OUT_OF_SCOPE = "OutOfScope";
  /**
   * The status-providing entity could not be accessed.
   */
  public static final String UNKNOWN_REASON_SERVICE_UNAVAILABLE = "ServiceUnavailable";
  /**
   * The status-providing entity returned an error.
   */
  public static final String UNKNOWN_REASON_SERVICE_ERROR = "ServiceError";
  /**
   * Indicates that no revocation service is configured for the certificate.
   */
  public static final String UNKNOWN_REASON_NO_SERVICE_CONFIGURED = "NoServiceConfigured";
  /**
   * The certificate is on hold.
   */
  public static final String UNKNOWN_REASON_CERTIFICATE_ON_HOLD = "CertificateOnHold";
  /**
   * The revocation information contains an unsupported critical extension.
   */
  public static final String UNKNOWN_REASON_UNSUPPORTED_CRITICAL_EXTENSION = "UnSupportedCriticalExtension";
  /**
   * The revocation status information provided did not cover the certificate.
   */
  public static final String UNKNOWN_REASON_CERT_NOT_COVERED = "CertNotCovered";
  /**
   * A CRL was used that does not have the appropriate DistributionPointName entry for the
   * certificate.
   */
  public static final String UNKNOWN_REASON_DISTRIBUTION_POINT_NAME = "DistributionPointName";
  /**
   * The indirect CRL check failed.
   */
  public static final String UNKNOWN_REASON_INDIRECT_CRL_CHECK = "IndirectCrlCheck";
  /**
   * The issuer certificate of the revocation information is not trusted.
   */
  public static final String UNKNOWN_REASON_ISSUER_CERTIFICATE_NOT_TRUSTED = "IssuerCertificateNotTrusted";
  /**
   * The status was requested from a positive OCSP responder.
   */
  public static final String UNKNOWN_REASON_POSITIVE_OCSP_RESPONDER = "PositiveOCSPResponder";

  /**
   * All unknown reason constants in a set.
   */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] {
      UNKNOWN_REASON_UNSPECIFIED,
      UNKNOWN_REASON_OUT_OF_SCOPE,
      UNKNOWN_REASON_SERVICE_UNAVAILABLE, UNKNOWN_REASON_SERVICE_ERROR,
      UNKNOWN_REASON_NO_SERVICE_CONFIGURED, UNKNOWN_REASON_CERTIFICATE_ON_HOLD,
      UNKNOWN_REASON_UNSUPPORTED_CRITICAL_EXTENSION, UNKNOWN_REASON_CERT_NOT_COVERED,
      UNKNOWN_REASON_DISTRIBUTION_POINT_NAME, UNKNOWN_REASON_INDIRECT_CRL_CHECK,
      UNKNOWN_REASON_ISSUER_CERTIFICATE_NOT_TRUSTED, UNKNOWN_REASON_POSITIVE_OCSP_RESPONDER, }));

  /**
   * Get reason for unknown revocation status
   * 
   * @return the reason
   */
  public String getUnknownReason ();
}
