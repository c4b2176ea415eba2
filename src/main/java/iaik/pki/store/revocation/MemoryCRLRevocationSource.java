package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;

/**
 * A CRL revocation source holding the CRL object itself; getCRL returns null until one is set.
 */
public interface MemoryCRLRevocationSource extends CRLRevocationSource {

  /**
   * Returns the underlying X509CRL object.
   *
   * @return the underlying CRL or null, if this object doesn't contain a CRL (yet)
   */
  X509CRL getCRL();
  
  /**
   * Sets the underlying X509CRL object.
   *
   * @param crl the underlying CRL
   * @param transactionId used for logging
   */
  void setCRL(X509CRL crl, TransactionId transactionId);
  
}
