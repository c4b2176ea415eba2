package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Response;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.extensions.ArchiveCutoff;

import java.io.InputStream;
import java.util.Date;

/**
 * Holds one OCSP response. The cached fields basicResponse, singleResponse, archiveCutoff,
 * nextUpdate, time and lifeCycleTime are all derived from it by processResponse.
 */
class OCSPRevocationSourceImpl extends AbstractRevocationSource
    implements OCSPRevocationSource {

  protected SingleResponse singleResponse;

  protected OCSPResponse ocspResponse;

  /**
   * The date until which the responder guarantees to retain the revocation
   * status even for expired certificates.
   * The value is cached for better performance.
   */
  protected Date archiveCutoff;

  /**
   * The basic OCSP Response contained in the <code>ocspResponse</code>.
   * The value is cached for better performance.
   */
  protected BasicOCSPResponse basicResponse;

  /**
   * The <code>reqCert</code> used to select the single response from the
   * OCSP Response - or <code>null</code>, if it has not been set.
   */
  protected ReqCert reqCert;

  /**
   * The "Next Update" date of the single response.
   */
  protected Date nextUpdate;

  /**
   * Construct an <code>OCSPRevocationSourceImpl</code> with the specified
   * <code>uri</code>.
   * @param uri the url of the ocsp responder.
   */
  public OCSPRevocationSourceImpl(String uri) {
    super("ocsp", uri);
  }

  /**
   * Requires ocspResponse to be set. It fails on any status other than successful and on any
   * response type other than basic. On success it refreshes the derived fields.
   */
  protected void processResponse(TransactionId id) throws RevocationStoreException {
    // 0 = successful
    if (ocspResponse.getResponseStatus() != 0) {
      log.error(id, "Got the following ocsp response status: " + ocspResponse.getResponseStatus() +
                " (" + ocspResponse.getResponseStatusName() + ")", null);
      throw new RevocationStoreException(
          "Could not get a successfull ocsp response", null,
          this.getClass().getName() + ":" + 3);
    }

    Response response = ocspResponse.getResponse();
    log.info(id, "OCSP response successfully received", null);

    if (!response.getResponseType().equals(BasicOCSPResponse.responseType)) {
      log.error(id, "Cannot handle this ocsp response type " +
                response.getResponseType(), null);
      throw new RevocationStoreException(
          "Unknown ocsp response type: " + response.getResponseType(), null,
          this.getClass().getName() + ":" + 4);
    }
    this.basicResponse = (BasicOCSPResponse) response;
    SingleResponse curSingleResponse;
    // Without a ReqCert, the first single response is used for the values below and is also
    // stored in the singleResponse field.
    if (this.reqCert != null) {
      try {
        this.singleResponse = this.basicResponse.getSingleResponse(this.reqCert);
        curSingleResponse = this.singleResponse;
      } catch (OCSPException e) {
        log.error(id, "Could not extract single response from ocsp response.", e);
        throw new RevocationStoreException(
            "Could not extract single response from ocsp response", null,
            this.getClass().getName() + ":" + 1);
      }
    }
    else {
      this.singleResponse = basicResponse.getSingleResponses()[0];
      curSingleResponse = this.singleResponse;
    }
    
    // read the <code>ArchiveCutoff</code> value from the
    // single response (if available)
    try {
      // An ArchiveCutoff in the single response takes precedence; the extension of the basic
      // response is only consulted when the single response has none.
      this.archiveCutoff = curSingleResponse.getArchiveCutoff();
    } catch (X509ExtensionInitException e) {
      // the extension is not available
      this.archiveCutoff = null;
    }

    // if we didn't receive an ArchiveCutoff from the SingleResponse, try to
    // read it from the BasicOCSPResponse (might be possible for a non-
    // "standard" response)
    if (this.archiveCutoff == null) {
      try {
        ArchiveCutoff archiveCutoffExt = (ArchiveCutoff) basicResponse
            .getExtension(ArchiveCutoff.oid);
        // check if ArchiveCutoff value is available in the extension
        if (archiveCutoffExt != null) {
          this.archiveCutoff = archiveCutoffExt.getCutoffTime();
        }
      } catch (X509ExtensionInitException e) {
        // the extension is not available
        this.archiveCutoff = null;
      }
    }

    this.nextUpdate = curSingleResponse.getNextUpdate();
    // For OCSP, "time" is the producedAt date of the basic response, not the thisUpdate of the
    // single response.
    this.time = this.basicResponse.getProducedAt();

    if (this.nextUpdate == null) {
      // this is probably an online response
      this.lifeCycleTime = -1;
    }
    else {
      // For example, producedAt 12:00 and nextUpdate 13:00 give a life cycle time of 3,600,000 ms.
      // Without nextUpdate the value is -1.
      this.lifeCycleTime = this.nextUpdate.getTime() - this.time.getTime();
    }
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * This instance and the <code>obj</code> Object are equal if <code>
   * super.equals(Object)</code> returns <code>true</code> and both
   * <code>Object</code> instances are an instance of this class and
   * their complete ocsp response is equal.
   * @param obj the Object to compare this <code>OCSPRevocationSourceImpl</code>
   *   against.
   * @return <code>true</code> if the <code>Object</code> is equal to this
   *   <code>OCSPRevocationSourceImpl</code>; <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    if (super.equals(obj)) {
      if (obj instanceof OCSPRevocationSourceImpl) {
        OCSPRevocationSourceImpl other = (OCSPRevocationSourceImpl) obj;
        // Equality needs identical DER encodings of the whole OCSP response, not just an equal
        // status for one certificate.
        return CryptoUtils.equalsBlock(this.ocspResponse.getEncoded(), other.getOCSPResponse().getEncoded());
      }
    }

    return false;
  }

  /**
   * The date until which the responder guarantees to retain the revocation
   * status even for expired certificates.
   * @return the archive cutoff date - or <code>null</code>, if the response
   *   does not contain one.
   */
  public Date getArchiveCutoff() {
    return this.archiveCutoff;
  }

  /**
   * Get the basic OCSP response which this <code>RevocationSource</code>
   * represents - or <code>null</code>, if this value is not yet available.
   * @return the basic OCSP response which this <code>RevocationSource</code>
   *   represents.
   */
  public BasicOCSPResponse getBasicResponse() {
    return this.basicResponse;
  }

  /**
   * Get the "Next Update" date included in the OCSP Response.
   * @return the "Next Update" date included in the OCSP Response.
   */
  public Date getNextUpdate() {
    return this.nextUpdate;
  }

  /**
   * Get the OCSP response which this <code>RevocationSource</code>
   * represents.
   * @return the OCSP response which this <code>RevocationSource</code>
   *   represents.
   */
  public OCSPResponse getOCSPResponse() {
    return this.ocspResponse;
  }

  /**
   * Get the <code>SingleResponse</code> which this <code>RevocationSource
   * </code> represents - or <code>null</code>, if this value is not yet
   * available.
   * @return the <code>SingleResponse</code> which this <code>RevocationSource
   *   </code> represents.
   */
  public SingleResponse getSingleResponse() {
    return this.singleResponse;
  }

  public int hashCode() {
    // Based on the same encoding as equals, so equal instances get equal hash codes.
    return Util.calculateHashCode(this.ocspResponse.getEncoded());
  }

  /**
   * Read the OCSP response represented by this URI from the specified
   * <code>InputStream</code>.
   * @param in the <code>InputStream</code> where the OCSP response must be read
   *   from.
   * @param id the transaction id to use for this action.
   * @exception RevocationStoreException if load of the OCSP response from the
   *   <code>InputStream</code> failed.
   */
  public void readFrom(InputStream in, TransactionId id)
      throws RevocationStoreException {
    try {
      // Parse failures are wrapped here; a RevocationStoreException from processResponse
      // propagates unchanged.
      this.ocspResponse = new OCSPResponse(in);
    }
    catch (Exception ex) {
      throw new RevocationStoreException("Error creating ocsp response", ex,
          this.getClass().getName() + ":" + 2);
    }
    this.processResponse(id);
  }

  /**
   * Set the OCSP response which this <code>RevocationSource</code> represents.
   * @param ocspResponse the OCSP response which is represented by this
   *   <code>RevocationSource</code>.
   * @param id the transaction id to use for this action.
   * @exception RevocationStoreException if the <code>ocspResponse</code> could
   *   not be processed.
   */
  public void setOCSPResponse(OCSPResponse ocspResponse, TransactionId id)
      throws RevocationStoreException {
    if (ocspResponse == null) {
      throw new NullPointerException("OCSP response must not be set to null");
    }

    // The response is stored before processing, so it stays set even if processResponse throws.
    this.ocspResponse = ocspResponse;
    this.processResponse(id);
  }

  /**
   * Set the <code>ReqCert</code> value for the internal representation of
   * this OCSP response. If not supplied, the first <code>SingleResponse</code>
   * available in the OCSP Response is used.
   * @param reqCert the <code>ReqCert</code> value for the internal
   *   representation of this OCSP response.
   */
  public void setReqCert(ReqCert reqCert) {
    this.reqCert = reqCert;
  }

  /**
   * Convert the data which this <code>RevocationSource</code> represents
   * into a byte array representation.
   * @return the data which this <code>RevocationSource</code> represents
   *   encapsulated in a byte array.
   * @exception RevocationStoreException if <code>RevocationSource</code>
   *   can not be transformed into a byte array.
   */
  public byte[] toByteArray() throws RevocationStoreException {
    if (this.ocspResponse == null) {
      throw new RevocationStoreException("OCSP not yet read", null, this.getClass().getName()+":1");
    }
    return this.ocspResponse.getEncoded();
  }

}
