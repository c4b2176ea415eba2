// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.ocsp.extensions.ArchiveCutoff;

import java.text.ParseException;
import java.util.Date;

/** The status of one certificate in a basic OCSP response (RFC 6960, 4.2.1). */
public class SingleResponse {

  private final ReqCert reqCert;

  private final CertStatus certStatus;

  private final Date thisUpdate;

  private final Date nextUpdate;

  private final X509Extensions extensions;

  SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse resp) throws OCSPException {
    reqCert = new ReqCert(ReqCert.certID, new CertID(resp.getCertID()));
    certStatus = new CertStatus(resp.getCertStatus());
    try {
      thisUpdate = resp.getThisUpdate().getDate();
      nextUpdate = resp.getNextUpdate() == null ? null : resp.getNextUpdate().getDate();
    } catch (ParseException ex) {
      throw new OCSPException("Invalid time in single response: " + ex.getMessage());
    }
    extensions = new X509Extensions(resp.getSingleExtensions());
  }

  public ReqCert getReqCert() {
    return reqCert;
  }

  public CertStatus getCertStatus() {
    return certStatus;
  }

  public Date getThisUpdate() {
    return thisUpdate;
  }

  /** nextUpdate, or null if not given. */
  public Date getNextUpdate() {
    return nextUpdate;
  }

  /** The cutoff time of the ArchiveCutoff extension, or null if not included. */
  public Date getArchiveCutoff() throws X509ExtensionInitException {
    ArchiveCutoff ext = (ArchiveCutoff) getExtension(ArchiveCutoff.oid);
    return ext == null ? null : ext.getCutoffTime();
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return extensions.hasUnsupportedCriticalExtension();
  }

  @Override
  public String toString() {
    return reqCert + ": " + certStatus + ", thisUpdate " + thisUpdate + (nextUpdate != null ? ", nextUpdate " + nextUpdate : "");
  }
}
