package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

/**
 * Wraps a trust store and keeps the results of its trust checks (by certificate
 * fingerprint), so a slow store (a database) is asked once per certificate.
 * Adding or removing a certificate clears the kept results.
 */
public class TrustStoreCache implements TrustStore {

  /** The wrapped store. */
  protected TrustStore store_;

  /** Kept results, by fingerprint. */
  protected Hashtable results_ = new Hashtable();

  /**
   * Constructor.
   *
   * @param store the trust store to wrap
   */
  public TrustStoreCache(TrustStore store) {
    if (store == null) {
      throw new NullPointerException("TrustStore must not be null");
    }
    store_ = store;
  }

  public synchronized boolean addCertificate(X509Certificate cert, TransactionId transactionId)
    throws TrustStoreException {
    results_.clear();
    return store_.addCertificate(cert, transactionId);
  }

  public synchronized boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
    throws TrustStoreException {
    results_.clear();
    return store_.removeCertificate(cert, transactionId);
  }

  public Set getTrustedCertificates(TransactionId transactionId) throws TrustStoreException {
    return store_.getTrustedCertificates(transactionId);
  }

  public String getType() {
    return store_.getType();
  }

  public synchronized TrustStoreResult isCertificateTrusted(X509Certificate cert,
                                                            TransactionId transactionId) {
    String key = CertUtil.getFingerPrintSHA(cert);
    TrustStoreResult result = (TrustStoreResult) results_.get(key);
    if (result == null) {
      result = store_.isCertificateTrusted(cert, transactionId);
      results_.put(key, result);
    }
    return result;
  }

  public TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date,
                                               TransactionId transactionId) {
    return store_.isCertificateTrusted(cert, date, transactionId);
  }
}
