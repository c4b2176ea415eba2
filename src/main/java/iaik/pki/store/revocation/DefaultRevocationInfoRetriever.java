/*
 * Downloads a CRL for a RevocationSource of type crl in two timed stages on helper threads: a
 * CrlDownloadThread opens the stream within connectTimeout, then a CrlReaderThread parses it into
 * the source within readTimeout. The calling thread only joins the helpers and inspects their
 * flags and errors, turning each failure into a RevocationStoreException whose id ends in a
 * distinct suffix. update and the timeout setters are synchronized, so an instance runs one
 * download at a time and reads consistent timeouts.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
  * CRL retriever accepting a revocation source from a given URL.
  *
  */
class DefaultRevocationInfoRetriever
  implements RevocationInfoRetriever
{

  /** Log instance used for log messages. */
  protected static iaik.logging.Log log = iaik.logging.LogFactory.getLog("pki");

  /** The connection timeout (in milliseconds). */
  protected int connectTimeout = 60000;

  /** The read timeout (in milliseconds). */
  protected int readTimeout = 60000;

  /** Create a new DefaultRevocationInfoRetriever instance.
    */
  public DefaultRevocationInfoRetriever() {
  }

  /**
   * Zero is allowed and means no limit, because Thread.join(0) waits until the helper thread ends.
   */
  public synchronized void setConnectTimeout(int milliSeconds) {
    if (milliSeconds < 0) {
      throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
    }
    this.connectTimeout = milliSeconds;
  }

  public synchronized void setReadTimeout(int milliSeconds) {
    if (milliSeconds < 0) {
      throw new IllegalArgumentException("Read timeout for downloading revocation data must not be negative.");
    }
    this.readTimeout = milliSeconds;
  }

  /** Update (download) crl.
    *
    * @param crl the CRLRevocationSource to set the retrieved CRL to.
    * @param otherUrls not used.
    * @param transactionId transaction id to be used for logging.
    * @exception RevocationStoreException if retrieving
    * from external source fails.
    */
  public synchronized void update(RevocationSource crl, java.util.Collection otherUrls, TransactionId transactionId)
      throws RevocationStoreException {
    if (crl == null) {
      throw new NullPointerException("RevocationSource parameter mustn't be null.");
    }
    // Only CRLs are handled; an ocsp or crldb source gives a RevocationStoreException with suffix
    // :2.
    if (!(crl.getType().equals("crl"))) {
      throw new RevocationStoreException(crl.getType() + " not supported.", null, this.getClass().getName() + ":2");
    }

    String crlUri = crl.getUri();
    log.info(transactionId, "Downloading crl from \"" + crlUri + "\".", null);

    URL url = null;
    try {
      url = new URL(crlUri);
    }
    catch (MalformedURLException ex1) {
      // The plain URL constructor fails for ldap URLs when no handler is registered; those are
      // rebuilt with iaik.pki.ldap.Handler, and a second failure ends with suffix :3.
      log.info(transactionId, "No ldap handler registered, trying IAIK version explicitely.", null);
      if (crlUri.toLowerCase().startsWith("ldap://")) {
        try {
          url = new URL(null, crlUri, new iaik.pki.ldap.Handler());
        }
        catch (MalformedURLException ex) {
          log.warn(transactionId, "Cannot retrieve crl from \"" + crl.getUri() + "\".", null);
          throw new RevocationStoreException("Cannot retrieve crl from \"" + crl.getUri() + "\".", ex,
              this.getClass().getName() + ":3");
        }
      }
    }

    CrlDownloadThread download = new CrlDownloadThread(crl, url, transactionId);
    download.start();
    try {
      // Waits at most connectTimeout (60000 ms by default) for the stream to open; the helper
      // keeps running if the wait ends first.
      download.join(this.connectTimeout);
    }
    catch (InterruptedException ex2) {
      // The interrupt flag is restored so the message below can report "Interrupted" rather than a
      // timeout.
      Thread.currentThread().interrupt();
    }
    // Not opened and no error means the join ran out or was interrupted. cancel then closes any
    // stream the thread opens late.
    download.disable();
    if (!(download.isOpened())) {
      Throwable err = download.getError();
      // An error recorded by the helper means opening the stream itself failed, reported with
      // suffix :4; otherwise the suffix is :5.
      if (err != null) {
        String msg = "Error when trying to download crl from \"" + crlUri + "\": " + err.getMessage();
        log.info(transactionId, msg, null);
        throw new RevocationStoreException(msg, err, this.getClass().getName() + ":4");
      }
      else {
        String msg = (Thread.currentThread().isInterrupted() ? "Interrupted" : "Connection timeout") + " when trying to download crl from \"" + crlUri + "\".";
        download.cancel();
        log.info(transactionId, msg, null);
        throw new RevocationStoreException(msg, null, this.getClass().getName() + ":5");
      }
    }

    // A stream left by the helper is handed to the reader thread, which closes it when it
    // finishes.
    InputStream crlStream = download.getStream();
    if (crlStream != null) {
      CrlReaderThread reader = new CrlReaderThread(crl, crlStream, transactionId);
      reader.start();
      try {
        // Same pattern for parsing: readTimeout bounds the wait, disable stops a reader that has
        // not yet begun, and success means readFrom filled the source and its download time was
        // set.
        reader.join(this.readTimeout);
      }
      catch (InterruptedException ex3) {
        Thread.currentThread().interrupt();
      }
      reader.disable();
      // A parse error gives suffix :6; a timeout or interrupt cancels the reader, closing its
      // stream, and gives suffix :7.
      if (!(reader.isSucceeded())) {
        Throwable err = reader.getError();
        if (err != null) {
          String msg = "Error while downloading crl from \"" + crlUri + "\".";
          log.info(transactionId, msg + ": " + err.getMessage(), null);
          throw new RevocationStoreException(msg, err, this.getClass().getName() + ":6");
        }
        else {
          String msg = (Thread.currentThread().isInterrupted() ? "Interrupted" : "Read timeout") + " while downloading crl from \"" + crlUri + "\".";
          reader.cancel();
          log.info(transactionId, msg, null);
          throw new RevocationStoreException(msg, null, this.getClass().getName() + ":7");
        }
      }
    }
  }
}
