// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.x509.Extension;

/** A basic OCSP response (RFC 6960, 4.2.1). */
public class BasicOCSPResponse extends Response {

  public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");

  private final org.bouncycastle.asn1.ocsp.BasicOCSPResponse response;

  private final ResponderID responderID;

  private final Date producedAt;

  private final SingleResponse[] singleResponses;

  private final X509Certificate[] certificates;

  private final X509Extensions extensions;

  /**
   * Only reads an encoded response. Unlike the IAIK class, which can also build, sign and verify
   * basic responses, this stub has no signature or signature-verification methods, so nothing here
   * checks the responder's signature.
   */
  BasicOCSPResponse(byte[] encoding) throws OCSPException {
    try {
      response = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(encoding);
      ResponseData data = response.getTbsResponseData();
      responderID = new ResponderID(data.getResponderID());
      producedAt = data.getProducedAt().getDate();
      ASN1Sequence seq = data.getResponses();
      singleResponses = new SingleResponse[seq.size()];
      for (int i = 0; i < singleResponses.length; i++) {
        singleResponses[i] = new SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(seq.getObjectAt(i)));
      }
      ASN1Sequence certs = response.getCerts();
      certificates = new X509Certificate[certs == null ? 0 : certs.size()];
      for (int i = 0; i < certificates.length; i++) {
        certificates[i] = new X509Certificate(Bridge.der(certs.getObjectAt(i)));
      }
      extensions = new X509Extensions(data.getResponseExtensions());
    } catch (IllegalArgumentException | ParseException | CertificateException ex) {
      throw new OCSPException("Invalid basic OCSP response: " + ex.getMessage());
    }
  }

  @Override
  public ObjectID getResponseType() {
    return responseType;
  }

  public ResponderID getResponderID() {
    return responderID;
  }

  public Date getProducedAt() {
    return producedAt;
  }

  public SingleResponse[] getSingleResponses() {
    return singleResponses;
  }

  /** The single response for the given certificate. */
  public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
    for (SingleResponse r : singleResponses) {
      if (r.getReqCert().equals(reqCert)) {
        return r;
      }
    }
    throw new OCSPException("No single response for " + reqCert);
  }

  public boolean containsCertificates() {
    return certificates.length > 0;
  }

  /** The certificates included to help verify the response. */
  public X509Certificate[] getCertificates() {
    return certificates.clone();
  }

  /** The value of the nonce extension, or null. */
  public byte[] getNonce() throws X509ExtensionInitException {
    Extension ext = response.getTbsResponseData().getResponseExtensions() == null ? null
        : response.getTbsResponseData().getResponseExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    return ext == null ? null : ext.getExtnValue().getOctets();
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return extensions.hasUnsupportedCriticalExtension();
  }
}
