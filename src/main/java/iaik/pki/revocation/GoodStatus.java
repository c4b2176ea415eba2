package iaik.pki.revocation;

import java.util.Date;

/**
 * The status of a certificate that is not revoked.
 */
class GoodStatus extends AbstractRevocationStatus {

  /**
   * Constructor.
   *
   * @param date the date this status holds for
   */
  public GoodStatus(Date date) {
    super(date);
  }

  public String getStatusCode() {
    return VALID;
  }
}
