/*
 * Keeps trusted X.509 certificates in memory, keyed by their SHA fingerprint, so adding, removing
 * and trust checks are key lookups. Adding a certificate whose fingerprint is already present
 * replaces the stored object and reports false. Removal and trust checks match by fingerprint
 * only, and the date-based check ignores the date. Export writes one DER file per entry, named
 * after its fingerprint.
 */
package iaik.pki.store.truststore.memorytruststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;

/**
 * {@link TrustStore} that stores all trusted certificates in memory
 * ({@link Hashtable}).
 */
class MemoryTrustStore implements TrustStore {

  private static Log log = LogFactory.getLog("pki");
    
	/**
   * Stores the trusted certificates.
   */
  private Map certificatesByFingerprint = new Hashtable();

  private String path = null;
  private Mac mac = null;
      
  private TrustStoreProfile profile;
  
  /**
   * Creates a new <code>MemoryTrustStore</code>.
   */
  MemoryTrustStore(TrustStoreProfile profile, TransactionId transactionId) {
    // The profile is kept but not read by any method here, and the transaction id is not stored.
    this.profile = profile;
  }

  /**
   * Returns the SHA fingerprint of the given certificate, used as key of the
   * certificate map.
   */
  protected static String getFingerPrint(final X509Certificate cert) {
    return CertUtil.getFingerPrintSHA(cert);
  }

  /**
   * Writes every stored certificate DER encoded to a file named
   * <code>&lt;fingerprint&gt;.der</code> in the given directory.
   */
  public void exportCertificates(String path, TransactionId transactionId)
    throws TrustStoreException
  {
    // Ensures a trailing separator so that path + fingerprint + ".der" names a file inside the
    // directory rather than a sibling of it.
    if (!path.endsWith("/") && !path.endsWith(" \\")) {
      path = path + File.separator;
    }

    File directory = new File(path);
    // Creates missing parent directories first; if the directory still can't be used, opening the
    // stream throws an IOException that becomes the ":3" error.
    directory.mkdirs();

    Iterator it = certificatesByFingerprint.keySet().iterator();
    while (it.hasNext()) {
      String fingerprint = (String) it.next();

      X509Certificate cert = (X509Certificate) certificatesByFingerprint.get(fingerprint);
      try {
        // Export stops at the first failing certificate, and files written before it stay on disk.
        FileOutputStream fos = new FileOutputStream(path + fingerprint + ".der");
        try {
          fos.write(cert.getEncoded());
        } catch (CertificateEncodingException ce) {
          log.error(transactionId, "Certificate must not be null", null);
          throw new TrustStoreException("Error writing certificate from memorytruststore to file. the certificate is wrong encoded", ce, ":2");
        } finally {
          // Runs even when encoding fails, so the stream is not left open before the ":2"
          // exception propagates.
          fos.close();
        }
      } catch(IOException ioe) {
        throw new TrustStoreException("Error writing certificate from memorytruststore to file", ioe, ":3");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean addCertificate(final X509Certificate cert,
                                final TransactionId transactionId)
                                  throws TrustStoreException {
    if (cert == null) {
      log.error(transactionId, "Certificate must not be null", null);
      throw new TrustStoreException("Certificate must not be null", null, ":1");
    }

    // Hashtable.put stores the new certificate even when the key exists, so a duplicate replaces
    // the old object while the method returns false.
    if (certificatesByFingerprint.put(getFingerPrint(cert), cert) != null) {
      //there is already an certificate with the specified finger print
      return false;
    }

    return true;
  }

  /**
   * {@inheritDoc}
   */
  public Set getTrustedCertificates(final TransactionId transactionId) {
    // Copies the values into a new set, so callers changing the result don't change the store.
    return new HashSet(certificatesByFingerprint.values());
  }

  /**
   * {@inheritDoc}
   */
  public String getType(){
    return "memory";
  }

  /**
   * {@inheritDoc}
   */
  public TrustStoreResult isCertificateTrusted(final X509Certificate cert,
                                               final TransactionId transactionId) {
    // Trust means only that an equal fingerprint is stored; validity period and revocation are not
    // checked here.
    if (certificatesByFingerprint.containsKey(getFingerPrint(cert))) {
      return new TrustStoreResultImpl(true);
    }

    return new TrustStoreResultImpl(false);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized TrustStoreResult isCertificateTrusted(final X509Certificate cert,
                                               final Date date,
                                               final TransactionId transactionId) {
    // The date plays no part in the result.
    return isCertificateTrusted(cert, transactionId);
  }

  /**
   * {@inheritDoc}
   */
  public boolean removeCertificate(final X509Certificate cert,
                                   final TransactionId transactionId) {
    // True only if an entry with this certificate's fingerprint existed and has now been dropped.
    if (certificatesByFingerprint.remove(getFingerPrint(cert)) != null) {
      return true;
    } else {
      return false;
    }
  }
}
