package iaik.pki.store.revocation;

import iaik.pki.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
  * Thread class for opening an input stream to the download location
  * of a CRLRevocationSource. The thread opens the stream for the
  * source's URI and the given URL and makes it available to the
  * caller.<br>
  * Helper class for the DefaultRevocationInfoRetriever class.
  *
  * @see DefaultRevocationInfoRetriever
  */
class CrlDownloadThread
  extends Thread
{

  /** The log object to send log messages to. */
  static iaik.logging.Log log = iaik.logging.LogFactory.getLog("pki");

  /**
   * True only after openURLStream returned without throwing. The caller uses it together with
   * error to tell a failure from a timeout.
   */
  boolean opened;

  /** The revocation source whose URI is opened. */
  CRLRevocationSource source;

  /** Flag whether this thread is active. */
  volatile boolean active;

  /** The URL to read from. */
  URL url;

  /** The opened input stream. */
  volatile InputStream stream;

  iaik.logging.TransactionId transactionId;

  Throwable error;

  /** Constructor. Creates a new CrlDownloadThread from the given
    * RevocationSource, URL, and TransactionId.
    *
    * Note that this class is not intended to be public, thus, the constructor
    * lacks some error checking code.
    */
  CrlDownloadThread(RevocationSource revocationSource, URL url, iaik.logging.TransactionId transactionId) {
    super("CRLConnectorTrhead");
    this.source = (CRLRevocationSource) revocationSource;
    this.url = url;
    this.transactionId = transactionId;
    this.active = true;
  }

  boolean isOpened() {
    return opened;
  }

  public InputStream getStream() {
    return stream;
  }

  Throwable getError() {
    return error;
  }

  /**
   * Clearing active makes a thread that has not started opening skip the open. Interrupting and
   * closing end an open or connection that is still pending, so no stream is left behind.
   */
  void cancel() {
    active = false;
    interrupt();
    closeStream();
    stream = null;
  }

  void disable() {
    active = false;
  }

  void closeStream() {
    try {
      if (stream != null) {
        stream.close();
      }
    }
    catch (IOException ex) {
    }
  }

  /**
   * Results go into fields that the waiting caller reads after join. On any Throwable, a partly
   * opened stream is closed and the error is kept for getError.
   */
  public void run() {
    stream = null;
    opened = false;
    try {
      if (active) {
        stream = Utils.openURLStream(source.getUri(), url);
        if (!active) {
          closeStream();
          stream = null;
        } else {
          opened = true;
        }
      }
    }
    catch (Throwable ex) {
      log.debug(transactionId, "Cannot retrieve crl.", null);
      closeStream();
      stream = null;
      error = ex;
    }
  }
}
