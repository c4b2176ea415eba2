/*
 * Keeps trusted X.509 certificates as files in one directory and indexes them in memory by SHA
 * fingerprint. The constructor turns the profile URI into a directory path and calls
 * loadCertificates, which builds the index from every readable file. Trust checks consult only the
 * index, while adding and removing write or delete files and then update it.
 * getTrustedCertificates rereads the indexed files from disk. Methods that touch the index or the
 * shared lookup key are synchronized on the instance.
 */
package iaik.pki.store.truststore.directorytruststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.ByteArrayKey;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * TrustStore which stores trusted certificates in a directory.
 */
class DirectoryTrustStore
  implements
    TrustStore {
  /**
   * Log used by this trust store.
   */
  protected static Log log = LogFactory.getLog("pki");

  /**
   * Maps a certificate's SHA fingerprint key to the name of its file inside directoryPath;
   * replaced by a new table on each loadCertificates call.
   */
  protected Hashtable /* ByteArrayKey, String */certificateFiles;

  /**
   * Taken from the URL path when the URI parses as a URL, otherwise the URI string itself.
   */
  protected String directoryPath;

  /**
   * Used to contain the key for a certicate that is associated with a file.
   */
  protected ByteArrayKey lookupKey = new ByteArrayKey(null);

  /** Extension to use if a certificate file is stored. */
  protected static final String fileExtension = ".der";

  /**
   * Creates a new instance of this class.
   */
  public DirectoryTrustStore(TrustStoreProfile profile, TransactionId transactionId) throws TrustStoreException {
    if (profile == null) {
      throw new NullPointerException("TrustStoreProfile mustn't be null");
    }
    String uri;

    // Only profiles of type "directory" are accepted, matching getType.
    if (!profile.getType().equals("directory")) {
      throw new TrustStoreException("Invalid TrustStoreProfile type", null, getClass().getName() + ":" + 3);
    }
    uri = profile.getURI();

    if (uri == null) {
      throw new NullPointerException("TrustStore Profile URL must not be null");
    }
    // For example "file:/var/trust" yields "/var/trust", while a bare "/var/trust" has no
    // protocol, throws MalformedURLException and is used unchanged.
    try {
      URL url = new URL(uri);
      directoryPath = url.getPath();
    } catch (MalformedURLException ex) {
      // treat URL as local Path
      directoryPath = uri;
    }

    loadCertificates(transactionId);

  }

  protected synchronized void loadCertificates(TransactionId transactionId) throws TrustStoreException {

    int count = 0;
    log.debug(transactionId, "Initializing directory truststore: " + directoryPath, null);
    File directory = new File(directoryPath);
    if (!directory.isDirectory()) {
      throw new TrustStoreException("Directory doesn't exist: " + directory, null, getClass().getName() + ":" + 1);
    }

    // Every entry is tried, including subdirectories; any entry that cannot be opened or parsed is
    // logged and skipped, so one bad file does not abort loading.
    String[] files = directory.list();
    File cf;
    FileInputStream fis;
    certificateFiles = new Hashtable();
    for (int i = 0; i < files.length; i++) {
      cf = new File(directory, files[i]);
      fis = null;
      try {
        fis = new FileInputStream(cf);
        X509Certificate cert = new X509Certificate(fis);
        // If two files hold the same certificate, the file read last wins the entry, yet count is
        // incremented for both.
        certificateFiles.put(new ByteArrayKey(cert.getFingerprintSHA()), files[i]);
        count++;
      } catch (Exception ex) {
        log.error(transactionId, "Error reading file \"" + cf.getName() + "\" from truststore: " + ex.getMessage(), null);
      } finally {
        try {
          if (fis != null) {
            fis.close();
          }
        } catch (IOException ex1) {
          ex1.printStackTrace();
        }
      }
    }

    log.debug(transactionId, "directory truststore initialized with " + count + " certificate(s).", null);

  }

  /**
   * @see iaik.pki.store.truststore.TrustStore#addCertificate(X509Certificate, TransactionId)
   */
  public synchronized boolean addCertificate(X509Certificate cert, TransactionId transactionId) throws TrustStoreException {
    ByteArrayKey baKey = new ByteArrayKey(cert.getFingerprintSHA());
    // A certificate already in the index is not written again, and the method still returns true.
    if (!certificateFiles.containsKey(baKey)) {
      // The file name is the fingerprint rendered by Util.toString with an empty separator, plus
      // ".der".
      String fileName = Util.toString(baKey.get(), "") + fileExtension;
      File file = new File(directoryPath, fileName);

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file);
        cert.writeTo(fos);
        fos.close();
        // The index entry is added only after the write and close succeed, so an IOException
        // leaves the index unchanged.
        certificateFiles.put(baKey, fileName);
      } catch (IOException ex3) {
        throw new TrustStoreException("Can't store certificate to directory", ex3, getClass().getName() + ":" + 4);
      } finally {
        // Closes the stream on the exception path; on success the stream was already closed above.
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException ex4) {
            log.debug(transactionId, "Error closing certificate file: " + ex4.getMessage(), null);
          }
        }
      }
    }

    return true;
  }

  /**
   * @see iaik.pki.store.truststore.TrustStore#getTrustedCertificates(TransactionId)
   */
  public synchronized Set getTrustedCertificates(TransactionId transactionId) {
    HashSet retValue = new HashSet();
    Iterator it = certificateFiles.values().iterator();
    String curFileName;
    FileInputStream fis;

    // Files that were removed or no longer parse are skipped silently, so the result can hold
    // fewer certificates than the index.
    while (it.hasNext()) {
      fis = null;
      curFileName = (String) it.next();
      try {
        fis = new FileInputStream(new File(directoryPath, curFileName));
        X509Certificate cert = new X509Certificate(fis);
        retValue.add(cert);
      } catch (Exception ex2) {
        continue;
      } finally {
        try {
          if (fis != null) {
            fis.close();
          }
        } catch (IOException ex) {
          continue;
        }
      }
    }
    return retValue;
  }

  /**
   * @see iaik.pki.store.truststore.TrustStore#getType()
   */
  public String getType() {
    return "directory";
  }

  /**
   * @see iaik.pki.store.truststore.TrustStore#isCertificateTrusted(X509Certificate, TransactionId)
   */
  public synchronized TrustStoreResult isCertificateTrusted(X509Certificate certificate, TransactionId transactionId) {
    // Reuses the single lookupKey instance instead of allocating a key per call; the synchronized
    // modifier keeps concurrent callers from overwriting it during a lookup.
    lookupKey.set(certificate.getFingerprintSHA());
    if (certificateFiles.containsKey(this.lookupKey)) {
      return new TrustStoreResultImpl(true);
    } else {
      return new TrustStoreResultImpl(false);
    }
  }

  /**
   * @see iaik.pki.store.truststore.TrustStore#isCertificateTrusted(X509Certificate, Date, TransactionId)
   */
  public synchronized TrustStoreResult isCertificateTrusted(X509Certificate certificate, Date date, TransactionId transactionId) {
    // The date is ignored; trust here depends only on presence in the index.
    return this.isCertificateTrusted(certificate, transactionId);
  }

  /**
   * @see iaik.pki.store.truststore.TrustStore#removeCertificate(X509Certificate, TransactionId)
   */
  public synchronized boolean removeCertificate(X509Certificate cert, TransactionId transactionId) {
    int status = 0;

    lookupKey.set(cert.getFingerprintSHA());

    // A certificate that is not present counts as removed and returns true; only a failed file
    // deletion returns false and keeps the index entry.
    if (!certificateFiles.containsKey(this.lookupKey)) {
      status = 1;
      log.info(transactionId, "Certificate is already not in truststore.", null);
    } else {
      String fileName = (String) certificateFiles.get(this.lookupKey);
      File file = new File(directoryPath, fileName);
      boolean deletionSuccess = file.delete();
      if (deletionSuccess) {
        status = 1;

        certificateFiles.remove(this.lookupKey);

      }
    }

    return status == 1;
  }
}
