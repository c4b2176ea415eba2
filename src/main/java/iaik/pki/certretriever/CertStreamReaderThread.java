package iaik.pki.certretriever;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertStreamParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Class to call <code>CertStreamParser</code>. See description there. 
 */
class CertStreamReaderThread extends Thread {

  /** 
   * log object.
   */
  static Log log = LogFactory.getLog("pki");

  /**
   * the stream to parse.
   */
  InputStream stream;

  /**
   * Set of X509Certificates returned. 
   */
  Set certificates;

  /**
   * The certificate reader can provide particualr information in case 
   * of error.
   */
  Throwable error;

  /**
   * Returns false if the attempt to load the certificates failed.
   */
  boolean parsed;
  
  /**
   * if transaction id is known use this one.
   */
  TransactionId tid;
  
  /**
   * used internally. if false this threads does nothing.
   */
  boolean active;

  /**
   * Constructor.
   */
  CertStreamReaderThread(InputStream stream, TransactionId tid) {
    super("AIAReaderThread");
    this.stream = stream;
    this.tid = tid;
    active = true;
  }
  
  /**
   * Returns the downloaded certificates that could be parsed.
   * @return Set with downloaded certificates.
   */
  Set getCertificates() {
    return certificates;
  }
  
  /** 
   * Returns false if the attempt to load the certificates failed.
   */
  boolean isParsed() {
    return parsed;
  }
  
  /** 
   * After run has been called, error is null if no error occured during
   * the certificate parse process, and an exception specifying the cause otherwise.
   */
  Throwable getError() {
    return error;
  }

  /**
   * Cancels the reading and parsing of the stream.
   */
  void cancel() {
    active = false;
    interrupt();
    // active is cleared before interrupting, so a run that has not started yet only closes the
    // stream.
    closeStream();
  }

  /**
   * Deactivates the reader thread. 
   */
  void deactivate() {
    active = false;
  }

  /**
   * Tries to close the stream. 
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
    parsed = false;
    try {
      if (active) {
        certificates = CertStreamParser.parseCertStream(stream, tid);
        // parsed stays false when deactivated or on error. error is set only when an exception
        // occurs.
        parsed = true;
      } else {
        closeStream();
      }
    } catch (Throwable e) {
      log.debug(tid, "Cannot retrieve certificate.", null);
      error = e;
    } finally {
      // The stream is closed in every case, including after successful parsing. Once run has been
      // called, this thread owns the stream.
      closeStream();
    }
  }  
}
