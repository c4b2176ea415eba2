/*
 * Fetches revocation data into a given RevocationSource, with connect and read timeouts set
 * beforehand.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.util.Collection;

public interface RevocationInfoRetriever {
  
  void setConnectTimeout(int value);   
  
  void setReadTimeout(int value);   
    
  /**
   * A RevocationStoreException signals a failed fetch.
   */
  void update(RevocationSource revocationSource, Collection cdpInfo, TransactionId transactionId) throws RevocationStoreException;
  
}
