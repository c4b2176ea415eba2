package iaik.pki.store.revocation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
  * Thread class for reading an input stream into a CRLRevocationSource.
  * The thread reads the CRL from the given stream into the given
  * revocation source using the given TransactionId.<br>
  * Helper class for the DefaultRevocationInfoRetriever class.
  *
  * @see DefaultRevocationInfoRetriever
  */
class CrlReaderThread
  extends Thread
{

  /** The log object to send log messages to. */
  static iaik.logging.Log log = iaik.logging.LogFactory.getLog("pki");

  /**
   * True only when readFrom completed and the download time was stamped.
   */
  boolean succeeded;

  /** The revocation source used for reading the CRL. */
  CRLRevocationSource source;

  /** Flag whether this thread is active. */
  boolean active;

  URL url;

  /** The input stream to read from. */
  java.io.InputStream stream;

  iaik.logging.TransactionId transactionId;

  Throwable error;

  /** Constructor. Creates a new CrlReaderThread from the given
    * InputStream, RevocationSource, and TransactionId.
    *
    * Note that this class is not intended to be public, thus, the constructor
    * lacks some error checking code.
    */
  CrlReaderThread(RevocationSource revocationSource, InputStream inputStream, iaik.logging.TransactionId transactionId) {
    super("CRLReaderThread");
    this.source = (CRLRevocationSource) revocationSource;
    this.stream = inputStream;
    this.transactionId = transactionId;
    this.active = true;
  }

  Throwable getError() {
    return error;
  }

  /**
   * The stream is closed as well because interrupt alone does not end a socket read that is
   * blocked in I/O.
   */
  void cancel() {
    active = false;
    interrupt();
    closeStream();
  }

  boolean isSucceeded() {
    return succeeded;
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
   * The download time is set only after readFrom succeeds. The finally block closes the stream in
   * every outcome, so once the thread starts it owns the stream.
   */
  public void run() {
    succeeded = false;
    try {
      if (active) {
        source.readFrom(stream, transactionId);
        source.setDownloadTime(new Date(System.currentTimeMillis()));
        succeeded = true;
      }
      else {
        closeStream();
      }
    }
    catch (Throwable ex) {
      log.debug(transactionId, "Cannot retrieve crl.", null);
      error = ex;
    }
    finally {
      closeStream();
    }
  }
}
