package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.ocsp.OCSPRequest;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Retrieves OCSP responses from remote responders. A connector thread opens
 * the connection and a reader thread parses the retrieved data, each of them
 * limited by a configurable timeout.
 */
class OCSPRevocationRetriever implements RevocationInfoRetriever {

  /**
   * The logging instance used by this class.
   */
  protected static Log log = LogFactory.getLog("pki");

  /**
   * The connect timeout in milliseconds for connecting to the OCSP responder.
   * Default value is 60 s.
   */
  protected int connectTimeout = 60 * 1000;

  /**
   * The read timeout in milliseconds for the OCSP reader thread. Default
   * value is 60 s.
   */
  protected int readTimeout = 60 * 1000;

  /**
   * Set the connect timeout in milliseconds for connecting to the OCSP responder.
   * @param timeout the connect timeout in milliseconds.
   */
  public synchronized void setConnectTimeout(int timeout) {
    // A negative value is rejected, but 0 is accepted, and Thread.join(0) then waits for the
    // connector without any limit.
    if (timeout < 0) {
      throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
    }
    this.connectTimeout = timeout;
  }

  /**
   * Set the read timeout in milliseconds for the reader thread.
   * @param timeout the read timeout in milliseconds.
   */
  public synchronized void setReadTimeout(int timeout) {
    // A negative value is rejected, but 0 is accepted, and Thread.join(0) then waits for the
    // reader without any limit.
    if (timeout < 0) {
      throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
    }
    this.readTimeout = timeout;
  }

  /**
   * Fetch the OCSP response for the <code>RevocationSource</code> argument,
   * using the OCSP request contained in the supplemental request data.
   * @param rs the remote resource from which the revocation information must
   *   be fetched.
   * @param srd supplemental data for building the request to retrieve the
   *   revocation information.
   * @param id the transaction id to use for this action.
   * @exception RevocationStoreException if import from the revocation source
   *   failed.
   */
  public synchronized void update(RevocationSource rs, Collection srd, TransactionId id) throws RevocationStoreException {
    if (rs == null) {
      throw new NullPointerException("RevocationSource parameter must not be null.");
    }

    if (srd == null) {
      throw new NullPointerException("Supplemental request data must not be null.");
    }

    // Only sources of type "ocsp" are handled; the cast to OCSPRevocationSource further down
    // relies on such sources implementing that interface.
    if (!rs.getType().equals("ocsp")) {
      throw new RevocationStoreException("RevocationSource of type \"" + rs.getType() + "\" is not supported by this OCSP retriever.", null, this.getClass().getName() + ":" + 1);
    }

    OCSPRequest oreq = null;
    // Only the first OCSPRequest in the collection is used; any further requests and all other
    // objects are ignored.
    for (Iterator i = srd.iterator(); i.hasNext(); ) {
      Object o = i.next();
      if (o instanceof OCSPRequest) {
        oreq = (OCSPRequest) o;
        break;
      }
    }
    if (oreq == null) {
      throw new RevocationStoreException("SupplementalRequestData must contain an OCSP Request.", null, this.getClass().getName() + ":" + 2);
    }

    OCSPRevocationSource ocsprs = (OCSPRevocationSource) rs;
    // Set before the connector starts, so that the response processed later is matched against the
    // ReqCert of the request's first entry; further entries are not used for that choice.
    ocsprs.setReqCert(oreq.getRequestList()[0].getReqCert());
    OCSPConnector connector = new OCSPConnector(ocsprs, oreq, id);

    connector.start();
    // wait until the connector thread is completed
    try {
      // An interrupt is set again on the thread, and the method carries on to inspect whatever
      // state the connector has reached.
      connector.join(this.connectTimeout);
    }
    catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    // The stream may be null. It is fetched before stopRunning so a connection opened in time is
    // not lost.
    InputStream in = connector.getResponseStream();
    connector.stopRunning();

    boolean standardProtocol = connector.isStandardProtocol();

    if (!connector.isSuccess()) {
      Throwable t = connector.getFailure();
      // No failure and no success means the connector was still busy when join returned, so the
      // timeout elapsed or the wait was interrupted, and the connection is aborted.
      if (t == null) {
        // connect timed out or was interrupted
        connector.abort();
        String msg = (Thread.currentThread().isInterrupted() ? "Interrupted" : "Connection timeout") + " when trying to download ocsp data from \"" + ocsprs.getUri() + "\".";
        log.info(id, msg, null);
        throw new RevocationStoreException(msg, null, this.getClass().getName() + ":" + 4);
      }
      else {
        String msg = "Error when trying to download ocsp data from \"" + ocsprs.getUri() + "\": " +  t.getClass().getName() + ": " + t.getMessage();
        log.info(id, msg, null);
        throw new RevocationStoreException(msg, t, this.getClass().getName() + ":" +5);
      }
    }

    // If the connector succeeded without a stream, the method returns without reading anything.
    if (in != null) {
      // create the reader thread
      OcspReaderThread tr = new OcspReaderThread(ocsprs, in, standardProtocol, id);
      // start reading
      tr.start();
      // wait until the reader thread is completed
      try {
        tr.join(this.readTimeout);
      }
      catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      // The reader is disabled whether it finished or not, so it cannot deliver a result after
      // this method has decided.
      tr.disable();

      if (!tr.isSucceeded()) {
        Throwable t = tr.getError();
        // As with the connector, a missing error without success means the read timeout elapsed
        // or the wait was interrupted; the reader is cancelled before the exception is thrown.
        if (t == null) {
          // it did not read all data
          String msg = (Thread.currentThread().isInterrupted() ? "Interrupted" : "Read timeout") + " while downloading ocsp data from ocsp data from \"" + ocsprs.getUri() + "\".";
          tr.cancel();
          log.info(id, msg, null);
          throw new RevocationStoreException(msg, null,
              this.getClass().getName() + ":" + 6);
        }
        else {
          String msg = "Error while downloading ocsp data from \"" + ocsprs.getUri() + "\": " + t.getMessage();
          log.info(id, msg, null);
          throw new RevocationStoreException(msg, t,
              this.getClass().getName() + ":" + 7);
        }
      }
    }
  }

}
