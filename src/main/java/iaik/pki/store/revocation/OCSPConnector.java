/*
 * Runs one OCSP exchange on its own thread. For http URLs it POSTs the encoded request with OCSP
 * content headers, requires a 2xx status and an OCSP response content type, and exposes the
 * response input stream. Other protocols are opened with URL.openStream and flagged as
 * non-standard. The volatile running flag allows cancelling: abort clears it, interrupts the
 * thread and closes the streams, and run re-checks it after each blocking step so a late response
 * is closed instead of published. Any Throwable in run is stored in failure and closes all
 * streams.
 */
package iaik.pki.store.revocation;

import iaik.asn1.CodingException;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.ocsp.OCSPRequest;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Thread that sends an OCSP request to the URI of an OCSP revocation source and opens the response stream.
 * For non-http URLs, URL.openStream is used.
 *
 */
class OCSPConnector extends Thread {

  static Log log = LogFactory.getLog("pki");

  /**
   * Volatile so a thread calling abort or closeAll sees the stream that run opened.
   */
  volatile InputStream responseStream;

  OutputStream requestStream;
    
  HttpURLConnection connection;
  
  OCSPRevocationSource source;
  
  OCSPRequest request;
  
  TransactionId transactionId;
  
  Throwable failure;
  
  boolean success;
  
  /**
   * Cleared from other threads through stopRunning or abort; run reads it between blocking steps.
   */
  volatile boolean running;
  
  /**
   * Set to false only on the non-http path.
   */
  boolean standardProtocol = true;  
      
  OCSPConnector(OCSPRevocationSource source, OCSPRequest request, TransactionId transactionId) {
    super("OCSPConnectorThread");
    this.source = source;
    this.request = request;
    this.transactionId = transactionId;
    running = true;    
  }    

  /**
   * Each close error is swallowed; closeResponseStream catches its own, and a failure closing the
   * request stream is ignored.
   */
  void closeStreams() {
    try {
      closeResponseStream();
      if (requestStream != null) {
        requestStream.close();
      }
    }
    catch (IOException ex) {
      // ignored
    }
  }  
  
  boolean isSuccess() {
    return success;
  }
  
  InputStream getResponseStream() {
    return responseStream;
  }
  
  void closeResponseStream() {
    try {
      if (responseStream != null) responseStream.close();
    }
    catch (IOException ex) {
      // ignored
    }
  }  
  
  void stopRunning() {
    running = false;
  }
  
  void closeAll() {
    closeResponseStream();
    closeStreams();    
  }

  boolean isStandardProtocol() {
    return standardProtocol;
  }
  
  /**
   * The flag is cleared first, so anything run opens afterwards is closed again instead of being
   * marked a success.
   */
  void abort() {
    running = false;
    interrupt();
    closeAll();    
  }

  Throwable getFailure() {
    return failure;
  }

  public void run() {
    // Results are reset at the start, so success stays false unless the exchange completes while
    // still running.
    responseStream = null;
    success = false;
    try {
      if (running) {
        String uriStr = source.getUri();
        log.info(transactionId, "Sending ocsp request to: " + uriStr + ".", null);
        URL uri = new URL(uriStr);
        // Only "http" matches, case-insensitively; "https" and every other scheme take the
        // openStream branch below.
        if (uri.getProtocol().equalsIgnoreCase("http")) {
          byte[] data;
          try {
            data = request.getEncoded();
          }
          catch (CodingException ce) {
            // Rewrapped so an encoding failure ends in the catch-all below like any I/O error.
            throw new IOException("Request encoding error: " + ce.getMessage());   
          }
          connection = (HttpURLConnection) uri.openConnection();
          connection.setRequestProperty("Content-Type", "application/ocsp-request");
          connection.setRequestProperty("Accept", "application/ocsp-response");
          connection.setRequestProperty("Content-Length", String.valueOf(data.length));
          connection.setDoOutput(true);
          requestStream = connection.getOutputStream();
          OutputStream os = new BufferedOutputStream(requestStream);
          os.write(data);
          os.flush();
          // Reading the status completes the request; a status such as 404 gives 404 / 100 = 4 and
          // throws, while any status from 200 to 299 gives 2.
          int status = connection.getResponseCode();
          String statusMessage = connection.getResponseMessage();
          
          // Integer division: statuses 200 to 299 pass, anything else throws.
          if (status / 100 != 2) {
            log.error(transactionId, "Error connecting to \"" + uri + "\".", null);
            log.error(transactionId, "ResponseMessage: " + statusMessage + ".", null);
            throw new RevocationStoreException("Cannot connect to OCSP responder.", null, getClass().getName() + ":1");        
          }
          // If cancelled during the exchange, the streams are closed and success stays false.
          if (running) {
            // Only a 2xx status passes the check above.
            if (status / 100 == 2) {
              String responseType = connection.getContentType();
              if ("application/ocsp-response".equalsIgnoreCase(responseType)) {
                // Re-checked after opening, because abort may have run while the stream was being
                // obtained; in that case the stream is closed and not kept.
                responseStream = connection.getInputStream();
                if (!running) {
                  closeResponseStream();
                  responseStream = null;
                } else {
                  success = true;
                }
              }  
              else {
                throw new IOException("Got response with invalid content type: " + responseType + ".");  
              }          
            }              
          }
          else {
            closeStreams();
          }    
        }
        else {            
          // On this path no request is sent; the URL's content is read as the response, and the
          // caller can detect this through isStandardProtocol.
          log.info(transactionId, "Unsupported ocsp protocol (trying anyway): " + uri.getProtocol() + ".", null);
          responseStream = uri.openStream();
          standardProtocol = false;
          if (!running) {
            closeResponseStream();
            responseStream = null;
          } else {
            success = true;
          }
        }
      }        
    }
    catch (Throwable th) {
      // Also catches the RevocationStoreException thrown for a non-2xx status; the cause is kept
      // in failure for getFailure.
      log.debug(transactionId, "Cannot retrieve ocsp data.", null);
      failure = th;
      closeAll();
      responseStream = null;
    }
  } 

}
