// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.x509.Bridge;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/** An (unsigned) OCSP request (RFC 6960, 4.1.1). */
public class OCSPRequest {

  private Request[] requestList = new Request[0];

  private byte[] nonce;

  public OCSPRequest() {
  }

  public void setRequestList(Request[] requestList) {
    this.requestList = requestList;
  }

  public Request[] getRequestList() {
    return requestList;
  }

  /** Sets the value (extnValue content) of the nonce extension. */
  public void setNonce(byte[] nonce) throws X509ExtensionException {
    if (nonce == null || nonce.length == 0) {
      throw new X509ExtensionException("Empty nonce");
    }
    this.nonce = nonce.clone();
  }

  /** The value of the nonce extension, or null. */
  public byte[] getNonce() {
    return nonce == null ? null : nonce.clone();
  }

  /** The DER encoding of the OCSPRequest. */
  public byte[] getEncoded() throws CodingException {
    ASN1EncodableVector requests = new ASN1EncodableVector();
    for (Request r : requestList) {
      requests.add(new org.bouncycastle.asn1.ocsp.Request(((CertID) r.getReqCert().getReqCert()).getBC(), null));
    }
    Extensions exts = nonce == null ? null
        : new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce)));
    TBSRequest tbs = new TBSRequest(null, new DERSequence(requests), exts);
    return Bridge.der(new org.bouncycastle.asn1.ocsp.OCSPRequest(tbs, null));
  }

  /** Description of the request; with details, each CertID and the nonce. */
  public String toString(boolean detailed) {
    StringBuilder sb = new StringBuilder("OCSPRequest: ").append(requestList.length).append(" request(s)");
    if (detailed) {
      for (Request r : requestList) {
        sb.append("\n  ").append(r.getReqCert());
      }
      if (nonce != null) {
        sb.append("\n  nonce ").append(Bridge.hex(nonce));
      }
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return toString(false);
  }
}
