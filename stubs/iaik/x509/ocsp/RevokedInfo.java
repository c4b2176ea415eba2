// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.x509.extensions.ReasonCode;

import java.util.Date;

/** RevokedInfo of an OCSP "revoked" status (RFC 6960, 4.2.1). */
public class RevokedInfo {

  private final Date revocationTime;

  private final ReasonCode revocationReason;

  RevokedInfo(Date revocationTime, ReasonCode revocationReason) {
    this.revocationTime = revocationTime;
    this.revocationReason = revocationReason;
  }

  public Date getRevocationTime() {
    return revocationTime;
  }

  /** The reason, or null if none is given. */
  public ReasonCode getRevocationReason() {
    return revocationReason;
  }
}
