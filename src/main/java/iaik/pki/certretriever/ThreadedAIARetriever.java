package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Class that gets the certificates or CRLs from the value of the
 * id-ad-caIssuers access description in the AuthorityInfoAccess Extension of
 * the X509Certificate or X509CRL object, respectively. The class creates new
 * Threads to download the certificates from the given URLs. 
 */
class ThreadedAIARetriever extends BaseAIARetriever {

  /**
   * Constructor.
   */
  protected ThreadedAIARetriever() {
  }

  /**
   * Loads certificates from the given urls.
   * 
   * @param urls
   *          the urls to download certificates from.
   * @param tid
   *          Transaction Id to associate with any log info.
   * @return A set of certificates that could be downloaded. 
   */
  protected synchronized Set fetchFromUrls(Set urls, TransactionId tid) {
    // URLs are tried one after another in the iteration order of the given set. The first URL that
    // yields a non-empty certificate set ends the search.
    Iterator it = urls.iterator();
    while (it.hasNext() && !Thread.currentThread().isInterrupted()) {
      URL url = (URL) it.next();
      String urlStr = url.toString();
      log_.debug(tid, "Trying to download issuer certificate(s) from "
              + "\"" + urlStr + "\".", null);

      // we create a new thread to download the certificates
      // on timeout, the thread itself must close the stream,
			// which may block for a while potentially, therefore we
      // cannot do it here between the "join" and "break" statements
      UrlFetchThread urlFetchThread = new UrlFetchThread(urlStr, url, tid);
      urlFetchThread.start();

      // now wait until cert was downloaded or timeout is reached
      try {
        // Waits at most connectTimeout_ ms. A timeout of 0 makes join wait until the thread ends.
        urlFetchThread.join(connectTimeout_);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }

      // thread will not leave the
      // connection open after this statement!
      urlFetchThread.deactivate();
      // The stream is read after deactivating: a fetch that completes from now on is closed by
      // the fetch thread and not used.
      InputStream is = urlFetchThread.getStream();

      if (urlFetchThread.isFetched() == false && is == null) {
        // Not fetched and no error means the join timed out. cancel interrupts the thread and
        // closes any stream it already holds.
        if (urlFetchThread.getError() == null) {
          urlFetchThread.cancel();
          log_
                  .info(tid,
                          "Connection timeout when trying to download certificate from "
                                  + "\"" + urlStr + "\".", null);
        } else {
          log_.warn(tid,
                  "An error occured when downloading certificate from "
                          + "\"" + urlStr + "\": "
                          + urlFetchThread.getError().getMessage(), null);

        }
      }
      // Parsing runs in its own thread, bounded by readTimeout_, and that thread closes the
      // stream.
      if (is != null) {
        // stream returned however, could not be closed if run into
        // timeout
        CertStreamReaderThread readerThread = new CertStreamReaderThread(is, tid);
        readerThread.start();
        try {
          // As above, a read timeout of 0 waits until parsing ends.
          readerThread.join(readTimeout_);
        } catch (InterruptedException ignored) {
          Thread.currentThread().interrupt();
        }

        // thread will not leave the
        // connection open after the following statement!
        readerThread.deactivate();
        if (readerThread.isParsed() == false) {
          // No error means a read timeout. Both a timeout and a parse error move on to the next
          // URL.
          if (readerThread.getError() == null) {
            readerThread.cancel();
            log_
                    .info(tid,
                            "Read timeout when trying to download certificate from "
                                    + "\"" + urlStr + "\".", null);
            // no error occured but timed out.
            continue;
            // try next url
          } else {
            // an error occured instead of a timeout
            log_.warn(tid, "An error occured when downloading certificate from "
                            + "\"" + urlStr + "\": "
                            + readerThread.getError().getMessage(), null);
            // try next url
            continue;
          }
        } else {
          // stream parsed: take the certificates found
          Set certs = readerThread.getCertificates();
          // A stream that parsed but held no certificates also moves on to the next URL.
          if (certs.isEmpty() == false) {
            // stream has been downloaded successfully and parsed
            // with no error
            log_.debug(tid, "Certificate(s) successfully downloaded.", null);
            // Only this URL's certificates are returned, and the remaining URLs are not contacted.
            return certs;
          } else {
            // found no certs in downloaded stream
            log_.debug(tid, "Could not download certificate(s).", null);
            continue;
          } // readerThread.isParsed()
        } // if an error occured inside reader thread or not
      } // if (is != null)
    } // while

    // could not find certs at all, nothing more to try out
    return Collections.EMPTY_SET;
  }

  /**
   * Uses AuthorityInfoAccess Extension of the given crl to get the issuer
   * certificate(s).
   * 
   * @param crl
   *          the crl.
   * @param tid
   *          Transaction Id to associate with any log info.
   * @return a Set that may contain certificates. This method NEVER returns null
   *         but it could be empty.
   */
  public Set getCertificates(X509CRL crl, TransactionId tid) {
    if (crl == null) {
      throw new NullPointerException("\"crle\" parameter must not be null.");
    }
    AuthorityInfoAccess aia;
    try {
      aia = (AuthorityInfoAccess) crl
              .getExtension(AuthorityInfoAccess.oid);
    } catch (X509ExtensionInitException ex) {
      log_.error(tid, "Error getting AuthorityInfoAccess extension.", ex);
      // A broken extension is logged and yields an empty set instead of an exception.
      return Collections.EMPTY_SET;
    }

    // CRLs and certificates share the same URL extraction and download path.
    Set urls = getAIAUrls(aia, tid);
    return fetchFromUrls(urls, tid);
  }

  /**
   * Uses AuthorityInfoAccess Extension of the given certificate to get the
   * issuer certificate(s).
   * 
   * @param cert
   *          the certificate.
   * @param tid
   *          Transaction Id to associate with any log info.
   * @return a Set that may contain certificates. This method NEVER returns null
   *         but it could be empty.
   */
  public synchronized Set getCertificates(X509Certificate cert, TransactionId tid) {
    if (cert == null) {
      throw new NullPointerException("\"cert\" parameter must not be null.");
    }

    AuthorityInfoAccess aia;
    try {
      aia = (AuthorityInfoAccess) cert
              .getExtension(AuthorityInfoAccess.oid);
    } catch (X509ExtensionInitException ex) {
      log_.error(tid, "Error getting AuthorityInfoAccess extension.", ex);
      return Collections.EMPTY_SET;
    }
    Set urls = getAIAUrls(aia, tid);
    return fetchFromUrls(urls, tid);
  }

  /**
   * {@inheritDoc}
   */
  public Set getCertificates(AuthorityInfoAccess aia, TransactionId tid) {
    // A null extension gives an empty set, unlike the NullPointerException thrown for a null
    // certificate or CRL.
    if (aia == null) {
      log_.warn(tid,
              "No AuthorityInfoAccess extension to get certificates from.", null);
      return Collections.EMPTY_SET;
    }
    Set urls = getAIAUrls(aia, tid);
    return fetchFromUrls(urls, tid);
  }

}
