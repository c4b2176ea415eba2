package iaik.pki.store.revocation.dbcrl.util;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.revocation.dbcrl.crl.DBEntrysCRLListener;
import iaik.pki.revocation.dbcrl.crl.X509CRLStreamToDB;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;

/**
 * Downloads the CRL of a configured distribution point into the CRL directory
 * and reads it into the revocation database.
 */
public class RevCertCRLDownloader {

  protected static Log log_ = LogFactory.getLog("pki");

  private final RevCertDBStore store_;
  private final String crlRootDirectory_;
  private final TransactionId tid_;

  /**
   * Constructor.
   *
   * @param store the database to fill
   * @param crlRootDirectory the directory the CRL files are kept in
   * @param tid the transaction id for logging
   */
  public RevCertCRLDownloader(RevCertDBStore store, String crlRootDirectory, TransactionId tid) {
    store_ = store;
    crlRootDirectory_ = crlRootDirectory;
    tid_ = tid;
  }

  /**
   * Downloads the CRL from the URL of the given entry to a temporary file and reads
   * it into the database; reading moves the file to its place under the issuer's
   * directory. The CRL must be signed by the given issuer certificate.
   */
  public void downloadCRLAndAddToDB(DBCrlConfigEntry entry, X509Certificate issuerCertificate)
    throws IOException, CRLException {
    String url = entry.getUrl();
    File rootDirectory = new File(crlRootDirectory_);
    rootDirectory.mkdirs();
    File tmpCrlFile = File.createTempFile("crl", ".tmp", rootDirectory);
    try {
      log_.debug(tid_, "Downloading CRL from " + url + ".", null);
      InputStream in = Utils.openURLStream(url, null);
      OutputStream out = new FileOutputStream(tmpCrlFile);
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
        in.close();
      }
      DBEntrysCRLListener listener = new DBEntrysCRLListener(issuerCertificate, store_, url,
        tmpCrlFile, crlRootDirectory_, tid_);
      InputStream crlIn = new BufferedInputStream(new FileInputStream(tmpCrlFile));
      try {
        new X509CRLStreamToDB(listener).parse(crlIn);
      } finally {
        crlIn.close();
      }
    } finally {
      // after a successful read the file has been moved away
      if (tmpCrlFile.exists()) {
        tmpCrlFile.delete();
      }
    }
  }
}
