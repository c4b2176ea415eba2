// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

/** The certificate an OCSP request or single response is about; here of type certID (0). */
public class ReqCert {

  /** Type of a ReqCert given by a CertID. */
  public static final int certID = 0;

  private final int type;

  private final Object reqCert;

  public ReqCert(int type, Object reqCert) {
    if (type != certID || !(reqCert instanceof CertID)) {
      throw new IllegalArgumentException("Only ReqCerts of type certID (0) with a CertID are supported");
    }
    this.type = type;
    this.reqCert = reqCert;
  }

  public int getType() {
    return type;
  }

  /** The value: a CertID. */
  public Object getReqCert() {
    return reqCert;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ReqCert && ((ReqCert) obj).type == type && ((ReqCert) obj).reqCert.equals(reqCert);
  }

  @Override
  public int hashCode() {
    return reqCert.hashCode();
  }

  @Override
  public String toString() {
    return reqCert.toString();
  }
}
