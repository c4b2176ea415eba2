package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.observer.Observable;
import iaik.x509.X509Certificate;

/**
 * Base interface for stores of certificates.
 * 
 * 
 */
public interface CertStore extends Observable
{  
  /**
   * Gets certificates from the certificate store, which match the given
   * selector.
   * 
   * @param selector
   *          selector, which identifies the certificates, which should be
   *          retrieved.
   * @param transactionId
   *          Transaction related information, used for log or error messages.
   * @return Array of certificates, which match the selection criteria.
   * @throws CertStoreException
   *           if certificates could not be retrieved due to an internal error.
   */
  public X509Certificate[] getCertificates(CertSelector selector,
      TransactionId transactionId) throws CertStoreException;
  
  /**
   * Returns the parameters of this CertStore.
   * 
   * @return The parameters of this CertStore.
   */
  public CertStoreParameters getParameters();
  
  /**
   * Returns the unique ID for this CertStore.
   * 
   * @return The unique ID of this CertStore(which is a value which can be used
   *         to uniquely identifiy this CertStore instance).
   */
  public String getUniqueID();

  /**
   * If the CertStore is read-only.
   * 
   * @return <code>true</code> if the store is readonly, <code>false</code> if
   *         store is writeable
   */
  public boolean isReadOnly();
    
  /**
   * Removes the given certificates from the store.
   * 
   * @param certificates
   *          Array of certificates, which should be removed.
   * @param transactionId
   *          Transaction related information, used for log or error messages.
   * @return Array of certificates, which could not be removed.
   */
  public X509Certificate[] removeCertificate(X509Certificate[] certificates,
      TransactionId transactionId);

  /**
   * Store the certificate in the backend storage.
   * 
   * @param certificate
   *          Certificate, which should be stored
   * @param transactionId
   *          Transaction related information, used for log or error messages.
   * @throws CertStoreException
   *           if certificate could not be stored due to an internal error.
   * @throws IllegalArgumentException
   *           if the store is not writable.
   * @throws NullPointerException
   *           if <code>certificate</code> is <code>null</code>.
   */
  public void storeCertificate(X509Certificate certificate,
      TransactionId transactionId) throws CertStoreException;

}
