package iaik.pki.revocation;

import java.util.Collection;
import java.util.Date;

/**
 * Interface for a revocation status.
 * 
 */
public interface RevocationStatus {
  /**
   * Constant for RevocationStatusValid.
   */
  public static final String VALID = "Valid";

  /**
   * Constant for RevocationStatusUnknown.
   */
  public static final String UNKNOWN = "Unknown";

  /**
   * Constant for RevocationStatusRevoked.
   */
  public static final String REVOKED = "Invalid";

  /**
   * Return the revocation status code.
   * 
   * @return The revocation status code (one of {@link #VALID}, {@link #UNKNOWN},
   *         {@link #REVOKED})
   */
  public String getStatusCode ();

  /**
   * Returns the date for the status.
   * 
   * @return The status date
   */
  public Date getDate ();

  /**
   * Returns the list of revocation information.
   * 
   * @return The list of revocation information
   */
  public Collection getRevocationInfoList ();

}
