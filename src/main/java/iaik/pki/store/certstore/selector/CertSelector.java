package iaik.pki.store.certstore.selector;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;

/**
 * Selects certificates from a certificate store.
 */
public interface CertSelector {

  /**
   * Returns whether the given certificate meets the criteria of this selector.
   */
  public boolean matches(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException;
}
