/*
 * Gets an OCSP response for a revocation source of type "ocsp". update takes the first OCSPRequest
 * from the supplemental data and records its first certificate id on the source. For http URLs it
 * POSTs the DER-encoded request and parses a 2xx reply of the OCSP response content type; other
 * schemes are read as a raw stream through readFrom. On a non-timeout failure it may re-encode the
 * responder URL as UTF-8 and retry recursively with a fresh source, copying that source's response
 * back.
 */
package iaik.pki.store.revocation.j15;

import iaik.asn1.CodingException;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.utils.URLDecoder;
import iaik.pki.utils.URLEncoder;
import iaik.utils.ASN1InputStream;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * This class is responsible for the actual retrieval of OCSP responses from an
 * OCSPResponder.
 */
public class OCSPRetriever implements RevocationInfoRetriever {

  /**
   * One logger shared by all instances.
   */
  protected static Log log_    = LogFactory.getLog("pki");

  
  /** The time in milliseconds to wait for connecting to a host (0 = forever). */
  protected int        connectTimeout_ = 60 * 1000;
  
  /** The timeout in millisconds to wait for data from an established connection. (0 = forever). */
  protected int        readTimeout_ = 60 * 1000;
  

/**
 * Takes effect on connections opened by later update calls; negative values are rejected.
 */
public synchronized void setConnectTimeout(final int msecs) {
  if (msecs < 0) {
    throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
  }
  connectTimeout_ = msecs;
}


/**
 * Like the connect timeout, zero is accepted and negatives throw without changing the field.
 */
public synchronized void setReadTimeout(final int msecs) {
  if (msecs < 0) {
    throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
  }
  readTimeout_ = msecs;
}


  /**
   * Sends the OCSP request contained in the supplemental data to the responder
   * and sets the response on the given source, which must be an
   * OCSPRevocationSource.
   */
  public void update(final RevocationSource rs, final Collection supplementaldata, final TransactionId transactionid)
      throws RevocationStoreException {

    // The URI is read after validation so the retry path below can decode and re-encode it.
    String ocspURI = null;
    
    if (rs == null)
      throw new NullPointerException("RevocationSource parameter must not be null.");

    if (supplementaldata == null)
      throw new NullPointerException("Supplemental request data must not be null.");

    // The type check runs before the cast to OCSPRevocationSource further down.
    if (!rs.getType().equals("ocsp"))
      throw new RevocationStoreException("RevocationSource of type \"" + rs.getType()
          + "\" is not supported by this OCSP retriever.", null, this.getClass().getName() + ":1");

    // search for OCSP request
    OCSPRequest request = null;
    // Only the first OCSPRequest found is used; other elements of any type are skipped.
    for (Iterator iter = supplementaldata.iterator(); iter.hasNext();) {
      Object data = iter.next();
      if (data instanceof OCSPRequest) {
        request = (OCSPRequest) data;
        break;
      }
    }

    // Both a collection with no OCSPRequest and an empty collection end here.
    if (request == null)
      throw new RevocationStoreException("SupplementalRequestData must contain an OCSP Request.", null, this.getClass().getName()
          + ":2");

    ((OCSPRevocationSource) rs).setReqCert(request.getRequestList()[0].getReqCert());

    
    // The same URI is used for both the http POST and the generic fallback branch.
    ocspURI = rs.getUri();
    
    
    InputStream responseStream = null;
    try {
	    log_.info(transactionid, "Sending ocsp request to: " + ocspURI, null);
	    log_.debug(transactionid, "(ocsp request: " + request.toString(true) + ")", null);
	    URL url = new URL(ocspURI);
	    // The scheme check ignores case; "https" goes to the generic branch below, which only
	    // reads and never sends the request.
	    if (url.getProtocol().equalsIgnoreCase("http")) {
		    // build the http request
		    byte[] reqBytes;
		    try {
		      reqBytes = request.getEncoded();
		    } catch (CodingException ce) {
		      // Wrapping the encoding error in an IOException sends it to the generic catch, so it
		      // also goes through the URL re-encoding step.
		      throw new IOException("Request encoding error: " + ce.getMessage());
		    }
		    HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    con.setRequestProperty("Content-Type", "application/ocsp-request");
		    con.setRequestProperty("Accept", "application/ocsp-response");
		    // The length header matches the encoded request written below in a single write.
		    con.setRequestProperty("Content-Length", String.valueOf(reqBytes.length));
		    con.setDoOutput(true);
		    con.setConnectTimeout(connectTimeout_);
		    con.setReadTimeout(readTimeout_);
		    OutputStream out = con.getOutputStream();
		    BufferedOutputStream bufOut = new BufferedOutputStream(out);
		    bufOut.write(reqBytes);
		    bufOut.flush();
		    // The output side is closed before asking for the status, which is when the response
		    // is fetched.
		    bufOut.close();
		    int responseCode = con.getResponseCode();
		    String respMessage = con.getResponseMessage();
		    // Example: 200 / 100 = 2 passes, while 404 / 100 = 4 and 302 / 100 = 3 are both
		    // treated as errors.
		    if ((responseCode / 100) != 2) {
		      log_.error(transactionid, "Error connecting to \"" + url + "\".", null);
		      log_.error(transactionid, "ResponseMessage: " + respMessage + ".", null);
		      // This exception is caught by the generic catch below and rethrown unchanged unless
		      // the URL can be re-encoded.
		      throw new RevocationStoreException(
		          "Error while downloading ocsp data from \"" + ocspURI + "\".", null,
		          this.getClass().getName() + ":3");
		    }
		    OCSPResponse response = null;
		    if ((responseCode / 100) == 2) {
		      String contentType = con.getContentType();
		      if (!("application/ocsp-response".equalsIgnoreCase(contentType))) {
		        throw new IOException("Got response with invalid content type: " + contentType + ".");
		      }
		      responseStream = con.getInputStream();
		      // The response is decoded as ASN.1 straight from the buffered stream; the finally
		      // block closes the underlying stream.
		      response = new OCSPResponse(new ASN1InputStream(new BufferedInputStream((responseStream))));
		    }
		
		    ((OCSPRevocationSource) rs).setOCSPResponse(response, transactionid);
		    // The download time is set only after the response has been parsed and stored.
		    rs.setDownloadTime(new Date(System.currentTimeMillis()));
	    } else {
		    // The request is not sent in this branch; whatever the connection returns is handed to
		    // the source's own parser.
		    log_.warn(transactionid, "Unsupported ocsp protocol (trying anyway) "+url.getProtocol(),null);
	       URLConnection connection = url.openConnection();
	       connection.setConnectTimeout(connectTimeout_);
           connection.setReadTimeout(readTimeout_);
	       responseStream = connection.getInputStream();
	       rs.readFrom(responseStream, transactionid);
	       rs.setDownloadTime(new Date(System.currentTimeMillis()));
	    }
    } catch(SocketTimeoutException ste) {
    	// Timeouts are not retried with a re-encoded URL, unlike other failures.
    	log_.info(transactionid,"Connection timeout when trying to download ocsp data from \"" + rs.getUri() + "\".",null);
    	throw new RevocationStoreException("Connection timeout when trying to download ocsp data from \"" + rs.getUri() + "\".", null, this.getClass().getName() + ":4");
    } catch (Exception ex) {
        // now try UTF-8 encoding and resend request
        log_.error(transactionid, "Error accessing OCSP responder: " + ex.getMessage(), null);
        // Stays true unless the URI fails UTF-8 decoding and then succeeds as ISO-8859-1 and is
        // re-encoded as UTF-8.
        boolean error = true;
        String urlUTF8 = null;
        try {
          // a valid UTF-8 encoded url is not retried
          urlUTF8 = URLDecoder.decodeUTF8(ocspURI);
        } catch (IOException ioe) {
            try {
              log_.info(transactionid, "Invalid UTF-8 encoding of responder url. Trying to decode ISO-8859-1 ...", null);
              // The ISO-8859-1 decode is tried only after UTF-8 decoding has thrown an
              // IOException.
              String urlISO = URLDecoder.decodeISO8859_1(ocspURI);
              log_.info(transactionid, "URL successfully decoded, now encoding UTF-8 ...", null);
              urlUTF8 = URLEncoder.encode(urlISO, "utf-8");
              error = false;
            } catch (Exception e) {
                ; // we give up
            }
        }
        if (error) {
          // A RevocationStoreException from the try block keeps its own message; any other
          // exception is replaced by a generic one with no cause.
          if (ex instanceof RevocationStoreException) {
            throw (RevocationStoreException) ex;
          }
          log_.info(transactionid, "Cannot access ocsp responder", null);
          throw new RevocationStoreException("Cannot access ocsp responder.", null, this
              .getClass().getName()+ ":5");
        } else {
          // The retry runs on a newly created source; its response and download time are then set
          // on rs.
          log_.info(transactionid, "Trying to access responder again ...", null);
          // now try again with the UTF-8 encoded uri
          RevocationSource ocspSource = RevocationFactory.getInstance(transactionid).createRevocationSource(urlUTF8, "ocsp");
          // recursive call
          update(ocspSource, supplementaldata, transactionid);
          ((OCSPRevocationSource) rs).setOCSPResponse(((OCSPRevocationSource) ocspSource).getOCSPResponse(), transactionid);
          // The download time is copied from the retry source, so it reflects when the retried
          // request completed.
          rs.setDownloadTime(ocspSource.getDownloadTime());
        }
    } finally {
        // responseStream is set once a response stream has been opened.
        if (responseStream != null) {
          // Close errors are ignored so they do not replace the result or the exception from
          // above.
          try {
            responseStream.close();
          } catch (IOException ioe) {
          }
        }
    }
  }

}
