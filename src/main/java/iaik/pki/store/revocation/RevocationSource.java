package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Date;

/**
 * Implementations are changed in place by readFrom, setUri and setDownloadTime, so
 * ArchivingRevocationSourceStore reuses one object across download retries and archive reads.
 */
public interface RevocationSource {
  
  /**
   * Returns the current time of this revocation source. 
   * Exact definition depends on the implementation. 
   * Usually the time at which the information is revisioned.
   */
  Date getTime();
  
  /**
   * Returns the next update time i.e. the time at which this source is updated 
   * the next time.
   */
  Date getNextUpdate(); 
  
  /**
   * Exact definition depends on the implementation. Usually the time at which this source
   * is downloaded.
   */
  Date getDownloadTime();

  /**
   * Sets the time at which the source has been downloaded the last time.
   */
  void setDownloadTime(Date downloadTime);

  /**
   * Returns the lifecycle time of this object in milliseconds.
   */
  long getLifeCycleTime();

  /**
   * Returns the type of this revocation source (e.g. "crl" or "ocsp").
   */
  String getType();
  
  /**
   * Returns the URI of this RevocationSource
   * @return the URI
   */
  String getUri();

  
  /**
   * Sets the URI of this RevocationSource
   */
  void setUri(String uri); 

  /**
   * Reads the revocation source out of the given <code>InputStream</code>.
   * <br>
   * The way of reading is implementation dependent.
   * @param inputStream InputStream with data
   * @param transactionId used for logging
   * @throws RevocationStoreException 
   */
  void readFrom(InputStream inputStream, TransactionId transactionId) throws RevocationStoreException;

  /**
   * Returns the internal data in a form that can be read again by <code>readFrom</code>.
   */
  byte[] toByteArray() throws RevocationStoreException;

  /**
   * Returns whether this is a supplemental revocation source.
   */
  boolean isSupplemental();
  
  /**
   * Marks this as a supplemental revocation source.
   */
  void setIsSupplemental(); 
  
  /**
   * Set the issuer of this revocation source. 
   * 
   * @param revocationSourceIssuer the issuer of this RevocationSource; or null if there is no special issuer
   * (e.g. a CA uses her own RevocationSource)
   * 
   */
  void setIssuer(X509Certificate revocationSourceIssuer);
  
  /**
   * Returns the set issuer
   * 
   * @see #setIssuer(X509Certificate)
   */
  X509Certificate getIssuer();
  
}
