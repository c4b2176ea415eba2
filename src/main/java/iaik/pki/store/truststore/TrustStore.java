package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Set;

/**
 * A store of trusted certificates (trust anchors).
 */
public interface TrustStore {

  /**
   * Adds the given certificate to this trust store.
   *
   * @return <code>true</code> if the store holds the certificate afterwards and it
   *         was not there before (the directory store returns <code>true</code> in any case)
   */
  public boolean addCertificate(X509Certificate cert, TransactionId transactionId)
    throws TrustStoreException;

  /**
   * Removes the given certificate from this trust store.
   *
   * @return <code>true</code> if the certificate was removed
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
    throws TrustStoreException;

  /**
   * Returns all trusted certificates of this store.
   *
   * @return a set of <code>X509Certificate</code>s
   */
  public Set getTrustedCertificates(TransactionId transactionId)
    throws TrustStoreException;

  /**
   * Returns the type of this store, as named by the <code>TrustStoreProfile</code>.
   */
  public String getType();

  /**
   * Checks whether the given certificate is trusted.
   */
  public TrustStoreResult isCertificateTrusted(X509Certificate cert, TransactionId transactionId);

  /**
   * Checks whether the given certificate is trusted at the given date.
   */
  public TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date,
                                               TransactionId transactionId);
}
