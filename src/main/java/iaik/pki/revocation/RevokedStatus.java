package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * A revoked revocation status.
 * 
 */
class RevokedStatus extends InvalidRevocationStatus implements RevocationStatusRevoked {
  /** The revocation reason. */
  protected String revocationReason_;

  /** The revocation date. */
  protected Date revocationDate_;

  /**
   * Constructor
   * 
   * @param date Date of this status
   * @param revocationReasonCode The revocation reason code
   * @param revocationDate The revocation date
   */
  public RevokedStatus (Date date, int revocationReasonCode, Date revocationDate) {
    super(date, 3);
    // The reason code indexes ALL_ARRAY, so only 0 to 10 are accepted. Anything else throws here
    // rather than failing later with an index error. Code 7 maps to the unspecified reason, the
    // same as code 0.
    if ((revocationReasonCode >= RevocationStatusRevoked.ALL_ARRAY.length)
        || (revocationReasonCode < 0)) {
      throw (new PKIRuntimeException("Unexpected RevocationReasonCode "
          + revocationReasonCode, null, getClass().getName() + ":1"));
    }
    revocationReason_ = ALL_ARRAY[revocationReasonCode];
    revocationDate_ = revocationDate;
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pki.revocation.RevocationStatusRevoked#getRevocationDate()
   */
  public Date getRevocationDate () {
    return revocationDate_;
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pki.revocation.RevocationStatusRevoked#getRevocationReason()
   */
  public String getRevocationReason () {
    return revocationReason_;
  }

  /**
   * Returns a string representation of this status.
   * 
   * @return A string representation of this status.
   */
  public String toString () {
    return (super.toString() + ", revocation reason: " + getRevocationReason() + ", revocation date: " + getRevocationDate());
  }
}
