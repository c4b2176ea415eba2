package iaik.pki.store.revocation.j15;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;

/**
 * This class is responsible for the actual retrieval of CRLs from the
 * Internet.
 */

public class CRLRetriever implements RevocationInfoRetriever {

  /**
   * Shared by all instances; every message carries the caller's transaction id.
   */
  protected static Log log_    = LogFactory.getLog("pki");

  /** The time in milliseconds to wait for connecting to a host (0 = forever). */
  protected int        connectTimeout_ = 60 * 1000;
  
  /** The timeout in millisconds to wait for data from an established connection. (0 = forever). */
  protected int        readTimeout_ = 60 * 1000;
  

  /**
   * Applied to each connection opened by later update calls; zero is allowed, negatives are
   * rejected before the field changes.
   */
  public synchronized void setConnectTimeout(final int msecs) {
    if (msecs < 0) {
      throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
    }
    connectTimeout_ = msecs;
  }
  
  
  /**
   * Applied per connection in update, like the connect timeout; a negative value throws and leaves
   * the old value in place.
   */
  public synchronized void setReadTimeout(final int msecs) {
    if (msecs < 0) {
      throw new IllegalArgumentException("Read timeout for downloading revocation data must not be negative.");
    }
    readTimeout_ = msecs;
  }
  
  
  /**
   * Downloads the CRL from the URI of the given revocation source and reads it
   * into that source.
   */
  public void update(final RevocationSource rs, final Collection supplementalData, final TransactionId transactionid)
      throws RevocationStoreException {
    URLConnection connection;
    // Starts as null because the generic catch block checks it to tell a URL resolution failure
    // from a download failure.
    URL url = null;
    // Kept outside the try so the finally block can close it on both success and error paths.
    InputStream crlInputStream = null;

    if (rs == null)
      throw new NullPointerException("RevocationSource parameter mustn't be null");

    // Only sources whose type is exactly "crl" are accepted; any other type fails before any
    // network access.
    if (!rs.getType().equals("crl")) {
      throw new RevocationStoreException(rs.getType() + " not supported", null, this.getClass().getName() + ":1");
    }
    
    String crlURI = rs.getUri();
    try {
	    log_.info(transactionid, "Downloading crl from \"" + crlURI + "\".", null);
	    try {
	     // A MalformedURLException here usually means no protocol handler is registered for the
	     // scheme.
	     url = new URL(crlURI);
	    } catch (MalformedURLException ex) {
	      log_.info(transactionid, "No ldap handler registered, trying iaik version explicitely", null);
	      if (crlURI.toLowerCase().startsWith("ldap://")) {
	        url = new URL(null, crlURI, new Handler());  
	      } else url = null;
	    }
	    
	    if (url == null) {
	      throw new RevocationStoreException("Cannot resolve url \"" + crlURI + "\" for downloading crl.", null, this.getClass().getName() + ":2");
	    } else {
		    // The connection is opened through Utils with both the raw URI string and the parsed
		    // URL.
		    connection = Utils.openURLConnection(crlURI, url);
		    // Both timeouts are set before getInputStream, which is the call that actually
		    // connects and waits for data.
		    connection.setConnectTimeout(connectTimeout_);
		    connection.setReadTimeout(readTimeout_);
		    crlInputStream = connection.getInputStream();
		    // The source parses the CRL itself, so a parse error surfaces here as an exception and
		    // is wrapped by the generic catch.
		    rs.readFrom(crlInputStream, transactionid);
		    // The download time is set only after readFrom returns, so a failed parse never
		    // updates it.
		    rs.setDownloadTime(new Date(System.currentTimeMillis()));
	    }
    } catch (SocketTimeoutException ste) {
    	// Timeouts are caught before the generic handler so they get their own message, which
    	// includes the socket exception text.
    	log_.info(transactionid, "Timeout when trying to download crl from \"" + crlURI + "\".", null);
    	throw new RevocationStoreException("Timeout when trying to download crl from \"" +
    			crlURI + "\": " + ste.getMessage() + ".",
    			null, this.getClass().getName() + ":3");
	} catch (Exception ex) {
        // Only the "cannot resolve url" exception passes through unchanged; a
        // RevocationStoreException thrown by readFrom, when url is set, is wrapped again.
        if (url == null && ex instanceof RevocationStoreException) {
          throw (RevocationStoreException) ex;
        }
        log_.warn(transactionid, "Cannot retrieve crl: " + ex.getMessage(), null);
        throw new RevocationStoreException("Cannot retrieve crl from \"" + crlURI + "\".", ex, this
            .getClass().getName() + ":4");
    } finally {
        if (crlInputStream != null) {
	        try {
	          // close the input stream
	          crlInputStream.close();
	        } catch (IOException ioe) {
	          // A close failure is ignored so it cannot hide the result or exception of the
	          // download.
	          ; 
	        }
        }
    }
  }

}
