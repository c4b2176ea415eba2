// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

/** One Request (RFC 6960, 4.1.1) of an OCSP request. */
public class Request {

  private final ReqCert reqCert;

  public Request(ReqCert reqCert) {
    this.reqCert = reqCert;
  }

  public ReqCert getReqCert() {
    return reqCert;
  }
}
