package iaik.pki.certretriever;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Thread that calls <code>Utils.openURLStream</code> to open a stream to a URL. 
 */
class UrlFetchThread extends Thread {

  /** 
   * log object.
   */
  protected static Log log = LogFactory.getLog("pki");

  /**
   * the url (as object) to open.
   */
  URL url;
  
  /**
   * the url (as string) to open.
   */
  String urlString;

  /**
   * this stream is returned by this class.
   */
  volatile InputStream stream;

  /**
   * false if the attempt to open the stream failed.
   */
  boolean fetched;

  /**
   * After run has been called, error is null if no error occured during
   * the certificate fetch process, and an exception specifying the cause otherwise.
   */
  Throwable error;

  /**
   * the certificate as object.
   */
  X509Certificate certificate;
  
  /** 
   * if transaction id is known use this one.
   */
  TransactionId tid;

  /**
   * used internally. if false this threads does nothing.
   */
  volatile boolean active;
  
  /**
   * Constructor.
   * @param urlString url to open
   * @param url URL to open
   * @param tid transaction
   */
  UrlFetchThread(String urlString, URL url, TransactionId tid) {
    super("AIAThread");
    this.urlString = urlString;
    this.url = url;
    this.tid = tid;
    active = true;
  }
  
  /** 
   * Returns false if the attempt to open the stream failed.
   */
  boolean isFetched() {
    return fetched;
  }
  
  /** 
   * After run has been called, error is null if no error occured during
   * the certificate fetch process, and an exception specifying the cause otherwise.
   */
  Throwable getError() {
    return error;
  }
  
  /**
   * Cancels the fetch: deactivates and interrupts this thread and closes the stream.
   */
  void cancel() {
    // Clearing active before interrupting makes a run that has not started yet skip opening the
    // URL.
    active = false;
    interrupt();
    closeStream();
  }
  
  /**
   * Returns the opened stream, if any.
   */
  InputStream getStream() {
    return stream;
  }
  
  /**
   * Deactivates the fetch thread. 
   */
  synchronized void deactivate() {
    active = false;    
  }
  
  /**
   * Tries to close the stream returned. 
   */
  void closeStream() {
    try { 
      if (stream != null) {
        stream.close();
      }
    } catch (IOException ignored) {
      // ignored.
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  public void run() {

    // Reset on every run so that results of an earlier run are not reported.
    stream = null;
    fetched = false;
    
    try {
      if (active) {
        InputStream opened = Utils.openURLStream(urlString, url);
        // Handed over only while still active. Once deactivated the caller no longer takes the
        // stream, so it is closed here and the thread ends neither fetched nor in error, which
        // the caller treats as a timeout.
        synchronized (this) {
          if (active) {
            stream = opened;
            fetched = true;
          } else {
            opened.close();
          }
        }
      } else {
        closeStream();
      }
    } catch (Throwable e) {
      log.debug(tid, "Cannot retrieve certificate.", null);
      // On failure the stream is dropped and the cause is kept for getError.
      closeStream();
      stream = null;
      error = e;
    }
  }
}
