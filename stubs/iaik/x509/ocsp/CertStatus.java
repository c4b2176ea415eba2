// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.x509.Bridge;
import iaik.x509.extensions.ReasonCode;

import java.text.ParseException;

/** CertStatus of a single OCSP response: good (0), revoked (1) or unknown (2). */
public class CertStatus {

  public static final int GOOD = 0;
  public static final int REVOKED = 1;
  public static final int UNKNOWN = 2;

  private final int status;

  private RevokedInfo revokedInfo;

  CertStatus(org.bouncycastle.asn1.ocsp.CertStatus status) throws OCSPException {
    this.status = status.getTagNo();
    if (this.status == REVOKED) {
      org.bouncycastle.asn1.ocsp.RevokedInfo ri = org.bouncycastle.asn1.ocsp.RevokedInfo.getInstance(status.getStatus());
      ReasonCode reason = null;
      try {
        if (ri.getRevocationReason() != null) {
          reason = new ReasonCode();
          reason.init(Bridge.iaik(ri.getRevocationReason()));
        }
        revokedInfo = new RevokedInfo(ri.getRevocationTime().getDate(), reason);
      } catch (ParseException | iaik.asn1.CodingException | iaik.x509.X509ExtensionException ex) {
        throw new OCSPException("Invalid RevokedInfo: " + ex.getMessage());
      }
    } else if (this.status != GOOD && this.status != UNKNOWN) {
      throw new OCSPException("Invalid CertStatus tag " + this.status);
    }
  }

  /** 0 good, 1 revoked, 2 unknown. */
  public int getCertStatus() {
    return status;
  }

  /** For a revoked status the revocation time and reason, else null. */
  public RevokedInfo getRevokedInfo() {
    return revokedInfo;
  }

  /** For an unknown status its (empty) info, else null. */
  public UnknownInfo getUnknownInfo() {
    return status == UNKNOWN ? new UnknownInfo() : null;
  }

  @Override
  public String toString() {
    return status == GOOD ? "good" : status == REVOKED ? "revoked" : "unknown";
  }
}
