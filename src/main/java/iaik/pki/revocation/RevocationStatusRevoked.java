package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The Interface RevocationStatusRevoked.
 * 
 */
public interface RevocationStatusRevoked extends RevocationStatus {

  /**
   * Constant for revocation reason unspecified.
   */
  public static final String REVOCATION_REASON_UNSPECIFIED = "ReasonUnspecified";

  /** Constant for revocation reason key compromise. */
  public static final String REVOCATION_KEY_COMPROMISE = "KeyCompromise";

  /**
   * Constant for revocation reason CA compromise.
   */
  public static final String REVOCATION_CA_COMPROMISE = "CACompromise";

  /**
   * Constant for revocation reason affiliation changed.
   */
  public static final String REVOCATION_AFFILIATION_CHANGED = "AffiliationChanged";

  /**
   * Constant for revocation reason superseded.
   */
  public static final String REVOCATION_SUPERSEDED = "Superseded";

  /**
   * Constant for revocation reason cessation of operation.
   */
  public static final String REVOCATION_CESSATION_OF_OPERATION = "CessationOfOperation";

  /**
   * Constant for revocation reason certificate hold.
   */
  public static final String REVOCATION_CERTIFICATE_HOLD = "CertificateOnHold";

  /** Constant for revocation reason AA compromise. */
  public static final String REVOCATION_AA_COMPROMISE = "AACompromise";

  /**
   * Constant for revocation reason removed from CRL.
   */
  public static final String REVOCATION_REMOVE_FROM_CRL = "RemoveFromCrl";

  /**
   * Constant for revocation reason privileges withdrawn.
   */
  public static final String REVOCATION_PRIVILEGE_WITHDRAWN = "PrivilegeWithdrawn";

  /**
   * All revocation reason constants in an array, the index number equals the reason number.
   */
  static final String[] ALL_ARRAY = new String[] { REVOCATION_REASON_UNSPECIFIED, // 0
      REVOCATION_KEY_COMPROMISE, // 1
      REVOCATION_CA_COMPROMISE, // 2
      REVOCATION_AFFILIATION_CHANGED, // 3
      REVOCATION_SUPERSEDED, // 4
      REVOCATION_CESSATION_OF_OPERATION, // 5
      REVOCATION_CERTIFICATE_HOLD, // 6
      REVOCATION_REASON_UNSPECIFIED, // 7
      REVOCATION_REMOVE_FROM_CRL, // 8
      REVOCATION_PRIVILEGE_WITHDRAWN, // 9
      REVOCATION_AA_COMPROMISE, // 10
  };

  /** All revocation reason constants in a set. */
  public static final Set ALL = new HashSet(Arrays.asList(ALL_ARRAY));

  /**
   * Return the revocation date.
   * 
   * @return The revocation date
   */
  public Date getRevocationDate ();

  /**
   * Return the revocation reason.
   * 
   * @return The revocation reason
   */
  public String getRevocationReason ();
}
