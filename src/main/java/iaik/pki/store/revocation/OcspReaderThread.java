package iaik.pki.store.revocation;

import iaik.utils.ASN1InputStream;
import iaik.x509.ocsp.OCSPResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
  * Helper class for asynchronously reading OCSP responses.
  */
class OcspReaderThread
  extends Thread
{

  /** The log object to send log messages to. */
  static iaik.logging.Log log = iaik.logging.LogFactory.getLog("pki");

  /**
   * True only after the response was parsed or read and the download time was set.
   */
  boolean succeeded;

  /** The revocation source used for reading the OCSP response. */
  OCSPRevocationSource source;

  /** Flag whether this thread is active. */
  boolean active;

  /** The input stream to read from. */
  java.io.InputStream stream;

  /** A flag indicating whether the response sent should be parsed. */
  boolean parseResponse;

  iaik.logging.TransactionId transactionId;

  Throwable error;

  /** Creates a new OcspReaderThread with the given parameters.
    *
    * Note that this class is not intended to be public, thus, the constructor
    * lacks some error checking code.
    */
  OcspReaderThread(OCSPRevocationSource revocationSource, InputStream inputStream,
      boolean shouldParse, iaik.logging.TransactionId transactionId) {
    super("OCSPReader");
    this.source = revocationSource;
    this.stream = inputStream;
    this.parseResponse = shouldParse;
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

  public void run() {
    succeeded = false;
    try {
      if (active) {
        // When parseResponse is set, the stream is parsed as an ASN.1 OCSPResponse and passed to
        // setOCSPResponse. Otherwise the source's own readFrom decides how to read the stream.
        if (parseResponse) {
          OCSPResponse response = new OCSPResponse(new ASN1InputStream(new BufferedInputStream(stream)));
          source.setOCSPResponse(response, transactionId);
          source.setDownloadTime(new Date(System.currentTimeMillis()));
          succeeded = true;
        }
        else {
          source.readFrom(stream, transactionId);
          source.setDownloadTime(new Date());
          succeeded = true;
        }
      }
      else {
        closeStream();
      }
    }
    catch (Throwable ex) {
      // Any Throwable, including Errors, is kept for getError instead of ending the thread
      // silently.
      log.debug(transactionId, "Cannot retrieve ocsp data.", null);
      error = ex;
    }
    finally {
      // The stream is closed in every outcome, so once the thread starts it owns the stream.
      closeStream();
    }
  }
}
