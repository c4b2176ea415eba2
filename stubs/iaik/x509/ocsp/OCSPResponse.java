// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.x509.Bridge;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

/** An OCSP response (RFC 6960, 4.2.1): status and, if successful, the response bytes. */
public class OCSPResponse {

  private static final String[] STATUS_NAMES = {"successful", "malformedRequest", "internalError",
      "tryLater", "unknown(4)", "sigRequired", "unauthorized"};

  private final org.bouncycastle.asn1.ocsp.OCSPResponse response;

  private final Response content;

  /** Reads a DER encoded OCSP response from the stream. */
  public OCSPResponse(InputStream in) throws IOException {
    try {
      response = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(Bridge.readObject(in));
      ResponseBytes bytes = response.getResponseBytes();
      if (bytes == null) {
        content = null;
      } else if (bytes.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
        content = new BasicOCSPResponse(bytes.getResponse().getOctets());
      } else {
        throw new IOException("Unsupported OCSP response type " + bytes.getResponseType().getId());
      }
    } catch (IllegalArgumentException | OCSPException ex) {
      throw new IOException("Invalid OCSP response: " + ex.getMessage(), ex);
    }
  }

  /** The responseStatus: 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
  public int getResponseStatus() {
    return response.getResponseStatus().getIntValue();
  }

  public String getResponseStatusName() {
    int s = getResponseStatus();
    return s >= 0 && s < STATUS_NAMES.length ? STATUS_NAMES[s] : "unknown(" + s + ")";
  }

  /** The response bytes, or null if the status is not successful. */
  public Response getResponse() {
    return content;
  }

  public byte[] getEncoded() {
    return Bridge.der(response);
  }
}
