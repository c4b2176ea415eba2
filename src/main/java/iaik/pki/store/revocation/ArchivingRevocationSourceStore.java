/*
 * Resolves a revocation source for a URI and type along one of two paths. URIs listed in the CRL
 * database configuration are loaded through a database-backed source. All other URIs are fetched
 * through the retriever registered for the type, and a failed CRL download retries further
 * distribution point URLs. Current downloaded information is archived. If the download fails or
 * the certificate has expired, the archive is searched in up to three time windows. Retrievers
 * live in a synchronized map filled by setRetriever, and config_ from the base class must be set
 * before getRevocationSource runs, or it throws.
 */
package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.revocation.CRLDistributionPointInfo;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A RevocationSourceStore that retrieves revocation sources by means of the registered retrievers (or from a
 * configured CRL database) and falls back to an attached Archive if no current information can be downloaded.
 */

class ArchivingRevocationSourceStore extends AbstractRevocationSourceStore {

  /**
   * Keyed by type string; the synchronized wrapper lets getRevocationSource look up retrievers
   * without taking the object lock that setRetriever holds.
   */
  protected Map retrievers = Collections.synchronizedMap(new Hashtable());
  /**
   * Null means no archive: archiveSource then only logs, and getRevocationSource returns null
   * instead of falling back to archived data.
   */
  protected Archive archive;

  public ArchivingRevocationSourceStore() {
  }
  
  /**
   * Creates a database-backed source via the factory with type "crldb" and initializes it for the
   * CRL URL and issuer. It is returned if it is current for currentDate within timeTolerance, or
   * if now is already past earliestNotAfter (the certificate's notAfter at both call sites), so
   * stale database data is accepted for an expired certificate; otherwise null.
   */
  private RevocationSource loadFromDatabase(String databaseUrl, String crlUrl, Name issuerDN, Date currentDate, Date now, Date earliestNotAfter, long timeTolerance, 
      X509Certificate subjectCert, TransactionId transactionId) throws RevocationStoreException {        
    DBCRLRevocationSource dbCRLRevSource = (DBCRLRevocationSource) RevocationFactory.getInstance(transactionId).createRevocationSource(
        databaseUrl, "crldb");
    dbCRLRevSource.init(crlUrl, currentDate, subjectCert, issuerDN);
    RevocationSource retCS = null;
    if (isRevocationInfoCurrent(dbCRLRevSource, currentDate, earliestNotAfter, timeTolerance, transactionId) 
        || compareDates(now, earliestNotAfter) > 0) {
      retCS = dbCRLRevSource;
    }     
    return retCS;
  }

  /**
   * Turns a RevocationStoreException from the retriever into false so the caller can try the next
   * URL or the archive; any other exception still propagates.
   */
  private boolean tryUpdate(RevocationInfoRetriever retriever, RevocationSource revSource, Collection cdpInfo, TransactionId transactionId) {
    boolean updated = false;
    try {
      retriever.update(revSource, cdpInfo, transactionId);
      updated = true;
    }
    catch (RevocationStoreException ex) {
      // ignored     
    }
    return updated;
  }

  /**
   * Asks the archive with three bound pairs in turn, stopping at the first entry that passes the
   * currency check: (notAfter, none), then (currentDate, notAfter), then (notBefore, notAfter),
   * the last covering the certificate's whole validity period.
   */
  private boolean retrieveFromArchive(
    RevocationSource revSource, String type, String uri, Date currentDate, Date notBefore, Date notAfter, TransactionId transactionId) throws RevocationStoreException {

    boolean updated = readFromArchive(revSource, type, uri, currentDate, notAfter, null, transactionId);
    if (!updated) { // try to find a current revocation source
      updated = readFromArchive(revSource, type, uri, currentDate, currentDate, notAfter, transactionId);
    }
    if (!updated) {
      updated = readFromArchive(revSource, type, uri, currentDate, notBefore, notAfter, transactionId);
    }
    return updated;
  }

  /**
   * chkDate is the upper bound if one is given, else the lower one, and serves as the
   * earliest-notAfter argument of a zero-tolerance currency check; for the first call in
   * retrieveFromArchive, (notAfter, null), chkDate is the certificate's notAfter.
   */
  private boolean readFromArchive(
    RevocationSource revSource, String type, String uri, Date currentDate, Date notBefore, Date notAfter, TransactionId transactionId) throws RevocationStoreException {

    boolean updated = false;
    Date chkDate = (notAfter == null) ? notBefore : notAfter;
    // A null stream means no matching archive entry; revSource is left untouched and false is
    // returned.
    InputStream is = archive.get(type, uri, notBefore, notAfter, transactionId);
    if (is == null) {
      return updated;
    }
    try {
      // The finally block closes the stream even when readFrom throws; close errors are ignored,
      // while a readFrom error propagates to the caller.
      revSource.readFrom(is, transactionId);
    }
    finally {
      try {
        is.close();
      }
      catch (IOException ex) {
        // ignored
      }
    }
    // Archived data carries no separate download time, so the source's own time is used in its
    // place.
    revSource.setDownloadTime(revSource.getTime());
    updated = isRevocationInfoCurrent(revSource, currentDate, chkDate, 0, transactionId);

    return updated;
  }

  /**
   * Only "crl" sources are stored, and only when the URI is non-null and not "pki:dummy", the
   * configuration enables archiving for this type and URI, and an archive is set. Storage failures
   * are logged, never thrown, so archiving cannot fail the lookup.
   */
  void archiveSource(String type, String uri, RevocationSource revocationSource, Collection cdpInfo, TransactionId transactionId) {
    if (uri == null) {
      log.info(transactionId, "Cannot archive revocation source. URI is null.", null);
    }
    else if (uri.equals("pki:dummy")) {
      // do not archive dummy CRL source      
    }
    else {
      if (config_.archiveRevocationInfo(type, uri)) {
    	  if (archive != null) {
              log.info(transactionId, "Archiving revocation information", null);          
              if ("crl".equals(type)) {
                try {
                  // Stores the serialized source under its own time together with the distribution
                  // point info.
                  archive.add(type, uri, revocationSource.toByteArray(), revocationSource.getTime(), cdpInfo, transactionId);
                }
                catch (ArchiveException ex) {
                  log.error(transactionId, "Error on adding CRL revocation source to archive", ex);                  
                }
                catch (RevocationStoreException ex) {
                  log.error(transactionId, "Error on adding CRL revocation source to archive", ex);
                }            
              }
              else {
                log.warn(transactionId, "Archiving of " + type + " not supported", null);
              }              
          }
          else {
            log.info(transactionId, "No " + type + " archive available.", null);
          }    	  
      }
      else {
    	  log.info(transactionId, "Archiving disabled.", null);
      }      
    }    
  }    

  /**
   * Rejects unknown types; for a valid type with no registered retriever it returns null.
   */
  public RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException {
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new RevocationStoreException("Invalid revocation source type (" + type + "). Must be one of \"crl\" or \"ocsp\".", null, getClass().getName() + ":2");
    }
    return (RevocationInfoRetriever) retrievers.get(type);
  }
  
  /**
   * Returns null when neither a usable download nor archived data is available.
   */
  public RevocationSource getRevocationSource(String uri, String type, Date date, long timeTolerance, X509Certificate subjectCertificate, RevocationSource cachedRevocationSourceCopy, boolean force, Collection cdpInfo, TransactionId transactionId) throws RevocationStoreException {    
    if (config_ == null) {
      throw new RevocationStoreException("Revocation source store not yet configured", null, getClass().getName() + ":6");
    }
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new RevocationStoreException("Unknown revocation source type " +  type, null, getClass().getName() + ":7");
    }
    Date now = now();
    // The certificate's expiry decides below whether stale information may be accepted;
    // subjectCertificate must be non-null.
    Date validUntil = subjectCertificate.getNotAfter();    
    // A requested date after the local clock is only warned about; processing continues.
    if (compareDates(date, now) > 0) {
      log.warn(transactionId, "Trying to download revocation information from the future (please synchronize system times)", null);
    }
    DBCrlConfig dbCrlConfig = config_.getDataBaseCRLConfig();
    boolean updated = false;
    RevocationSource retCS;
    // The database path is taken only when the URI is a key of the database configuration entries.
    if (dbCrlConfig != null && dbCrlConfig.getAllEntries().keySet().contains(uri)) {
      // only the first distribution point info is considered
      if (!cdpInfo.isEmpty()) {
        // With distribution point info, the issuer comes from the first entry; otherwise the
        // certificate's issuer is used.
        CRLDistributionPointInfo distPointInfo = (CRLDistributionPointInfo) cdpInfo.toArray()[0];
        Name issuerDN = distPointInfo.getIssuerDN();
        retCS = loadFromDatabase(dbCrlConfig.getDBUrl(), uri, issuerDN, date, now, validUntil, timeTolerance, subjectCertificate, transactionId);        
      }
      else {
        Name issuerDN = (Name)subjectCertificate.getIssuerDN();
        retCS = loadFromDatabase(dbCrlConfig.getDBUrl(), uri, issuerDN, date, now, validUntil, timeTolerance, subjectCertificate, transactionId);
      }
    }
    else {
      RevocationFactory rf = RevocationFactory.getInstance(transactionId);
      retCS = rf.createRevocationSource(uri, type);
      RevocationInfoRetriever retriever = (RevocationInfoRetriever) retrievers.get(type);
      if (retriever == null) {
        throw new RevocationStoreException("Revocation Source Type " + type + "not supported", null, getClass().getName() + ":2");
      }
      // Saved because the retry loop overwrites the source's URI; it is restored after the loop.
      String originURI = retCS.getUri();
      updated = tryUpdate(retriever, retCS, cdpInfo, transactionId);
      if (!updated && type.equals("crl")) {
        List urlList;
        if (cdpInfo != null && !cdpInfo.isEmpty() && (urlList = ((CRLDistributionPointInfo)cdpInfo.iterator().next()).getURLs()) != null) {
          Iterator it = urlList.iterator();
          int cnt = 0; 
          // Retries run only when the list's first URL equals uri, which has already been tried;
          // later URLs are tried in order until one succeeds. Example: uri "a", list [a, b, c]
          // tries b, then c only if b failed; list [b, c] stops at once.
          while (it.hasNext() && !updated) {
            String nextURI = (String)it.next();            
            // if first does not match the actual URL, stop with it
            if (cnt == 0 && !uri.equals(nextURI)) {
              break;
            }           
            if (cnt > 0) {
              retCS.setUri(nextURI);
              log.debug(transactionId, "CRL download failed. Trying next uniform resource identifier ...", null);
              updated = tryUpdate(retriever, retCS, cdpInfo, transactionId);              
            }
            cnt++;
          }       
        }        
        // Restores the requested URI even when a later URL supplied the data.
        retCS.setUri(originURI);        
      }
      // Archive entries are keyed by this URL, which may differ from uri; the archive lookup below
      // also tries uri when the two differ.
      String availableUri = getDistributionPointUrl("crl", uri, cdpInfo);
      if (updated && isRevocationInfoCurrent(retCS, date, validUntil, timeTolerance, transactionId)) {
          archiveSource(type, availableUri, retCS, cdpInfo, transactionId);
      } 
      else {  
        // The data was downloaded but is not current, and the certificate has not expired: null is
        // returned without consulting the archive. A failed download or an expired certificate
        // falls through to the archive.
        if (updated && compareDates(now, validUntil) <= 0) {
          // downloaded information is not current, but the certificate has not expired yet
          retCS = null;
        }
        else {
            log.info(transactionId, "Cannot get revocation information from url, trying from archive", null);
            
            log.debug(transactionId, "Trying to get revocation info from archive.", null);
            if (archive == null) {
              log.info(transactionId, "Archiving disabled.", null);  
              retCS = null;  // nothing to return            
            }
            else {
              Date notBefore = subjectCertificate.getNotBefore();
              // retCS is reused as the object the archived data is read into.
              updated = retrieveFromArchive(retCS, type, availableUri, date, notBefore, validUntil, transactionId);
              if (!updated && !availableUri.equals(uri)) {
                updated = retrieveFromArchive(retCS, type, uri, date, notBefore, validUntil, transactionId);
              }
            }             
       
        }
        
        if (!updated) {
          retCS = null;
        }        
      }  
    }          
    return retCS;
  }

  /**
   * Synchronized setter, while getRevocationSource reads archive without the lock.
   */
  public synchronized void setArchive(Archive archive) {
    this.archive = archive;
  }

  /**
   * A null retriever throws NullPointerException before the type is checked; a later call for the
   * same type replaces the earlier retriever.
   */
  public synchronized void setRetriever(RevocationInfoRetriever revocationInfoRetriever, String type) throws RevocationStoreException {
    if (revocationInfoRetriever == null) {
      throw new NullPointerException("Retriever mustn't be null");
    }
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new RevocationStoreException("Invalid revocation source type (" + type + "). Must be one of \"crl\" or \"ocsp\".", null, getClass().getName() + ":1");
    }
    retrievers.put(type, revocationInfoRetriever);
  } 
  
}
