package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.util.Date;

/**
 * Holds an OCSP response for the certificate named by setReqCert. The getters for the response,
 * basic response and single response may each return null.
 */
public interface OCSPRevocationSource extends RevocationSource {

  /**
   * Returns the BasicOCSPResponse.
   *
   * @return the BasicOCSPResponse or null
   */
  BasicOCSPResponse getBasicResponse();

  /**
   * Returns the OCSPResponse.
   *
   * @return the OCSPResponse or null
   */
  OCSPResponse getOCSPResponse();
  
  /**
   * @return the single response actually used or null if there is none
   */
  SingleResponse getSingleResponse();

  /**
   * Sets the OCSPResponse.
   *
   * @param response the OCSPResponse
   * @param transactionId used for logging
   * @throws RevocationStoreException 
   */
  void setOCSPResponse(OCSPResponse response, TransactionId transactionId) throws RevocationStoreException;

  /**
   * Sets the ReqCert identifying the certificate this source refers to.
   */
  void setReqCert(ReqCert reqCert);

  /**
   * @return last date considered to be important for old revocation information
   */
  Date getArchiveCutoff();
  
}
