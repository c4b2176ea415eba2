package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;

/**
 * Interface for stores providing access to revocation information.
 */
public interface RevocationSourceStore {   
  
  /**
   * Does the initialization and configuration of the Object. 
   * 
   * @param config the revocation configuration
   * @throws RevocationStoreException in case of implementation specific problems
   */
  void configure(RevocationConfiguration config) throws RevocationStoreException;
    
  /**
   * Sets the archive used for archived revocation information.
   * 
   * @param archive may be null
   */  
  void setArchive(Archive archive);
  
  /**
   * Sets the retriever for the given revocation source type.
   * 
   * @throws RevocationStoreException 
   */  
  void setRetriever(RevocationInfoRetriever revocationInfoRetriever, String type) throws RevocationStoreException;
  
  /**
   * Returns the retriever for the given revocation source type.
   */  
  RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException;   
  
  /**
   * Gets the revocation source for the given URI and type.
   * <br>If neither current revocation information nor the information from the
   * archive are available then null will be returned.
   * 
   * @param uri the URI of this revocation source, may not be null
   * @param type the revocation source type, may not be null
   * @param currentDate the date for which revocation information is requested
   * @param timeTolerance the tolerance (in milliseconds) of subsequent validity checks 
   * @param subjectCertificate the target certificate
   * @param cachedRevocationSourceCopy may be null, a copy of the current revocation source
   * @param force force flag
   * @param cdpInfo the CRL distribution point information
   * @param transactionId used for logging
   * @return the revocation source or null
   */  
  RevocationSource getRevocationSource(String uri, String type, Date currentDate, long timeTolerance, X509Certificate subjectCertificate, RevocationSource cachedRevocationSourceCopy,
      boolean force, Collection cdpInfo, TransactionId transactionId) throws RevocationStoreException;

}
