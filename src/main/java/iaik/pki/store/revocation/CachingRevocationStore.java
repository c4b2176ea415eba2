/*
 * Wraps another RevocationSourceStore and puts a per-type cache in front of it: CRL sources are
 * cached under their download URL, OCSP sources under the concerned certificate, and any other
 * type is not cached. getRevocationSource first weighs a caller-supplied supplemental source, then
 * the cached entry. It falls back to the delegate's getRevocationSource only when nothing
 * acceptable is at hand, and stores what the delegate returns. The inProgress set, guarded by this
 * object's monitor, marks keys whose download is under way, so concurrent callers for the same key
 * wait and reread the cache instead of downloading twice. Configuration, retrievers and the
 * archive are passed straight through to the delegate.
 */
package iaik.pki.store.revocation;

import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.revocation.archive.Archive;

import java.util.Collection;
import java.util.Date;

class CachingRevocationStore
  extends AbstractRevocationSourceStore
{

  /**
   * Cache keys currently being fetched from the delegate; read and changed under this object's
   * monitor, and each add in getRevocationSource is paired with a remove in a finally block
   * followed by notifyAll, so waiting threads wake up.
   */
  protected java.util.Set inProgress = new java.util.HashSet();

  protected RevocationSourceStore delegate;

  protected iaik.pki.store.cache.Cache crlCache;
  protected iaik.pki.store.cache.Cache ocspCache;

  /**
   * The delegate is required; either cache may be null, which turns caching off for that type
   * because getCache then returns null.
   */
  public CachingRevocationStore(RevocationSourceStore delegate, iaik.pki.store.cache.Cache crlCache, iaik.pki.store.cache.Cache ocspCache) {
    if (delegate == null) {
      throw new NullPointerException("Delegate mustn't be null");
    }
    this.delegate = delegate;
    this.crlCache = crlCache;
    this.ocspCache = ocspCache;
  }

  protected iaik.pki.store.cache.Cache getCache(String type) {
    if (type.equals("crl")) {
      return this.crlCache;
    }
    else if (type.equals("ocsp")) {
      return this.ocspCache;
    }
    else {
      return null;
    }
  }

  /**
   * A CRL is shared by every certificate naming the same distribution point, so CRLs are keyed by
   * URL; an OCSP response covers one certificate, so OCSP entries are keyed by the certificate
   * itself.
   */
  protected Object getCacheKey(String type, iaik.x509.X509Certificate concernedCertificate, String downloadUrl) {
    if (type.equals("crl")) {
      return downloadUrl;
    }
    else if (type.equals("ocsp")) {
      return concernedCertificate;
    }
    else {
      return null;
    }
  }

  /** Returns true if newer revocation information than the given source
    * is expected to be available, depending on the given proximity.
    */
  protected boolean isUpToDate(RevocationSource crl, long proximity,
      iaik.logging.TransactionId transactionId) {

    // A negative proximity skips every check and leaves true, so newer data is assumed to exist
    // and the caller goes on to download.
    boolean result = true;
    if (proximity >= 0) {
      Date now = now();

      Date nextUpdate = crl.getNextUpdate();

      if (proximity == 0) {
        // With proximity 0, newer data is expected once nextUpdate is reached, or at once when the
        // source names no nextUpdate.
        result = (nextUpdate == null) || (compareDates(nextUpdate, now) <= 0);
      }
      else if (proximity > 0) {
        long lifeCycle = crl.getLifeCycleTime();
        // When the proximity is at least the source's life cycle (-1 meaning none), newer data is
        // expected once thisUpdate plus proximity has passed; e.g. thisUpdate at 10:00 with a
        // one-hour proximity expects newer data from 11:00 on.
        if ((lifeCycle != -1) && compareDates(new Date(proximity), new Date(
            lifeCycle)) >= 0) {
          Date thisUpdate = crl.getTime();
          result = (compareDates(new Date(thisUpdate.getTime() + proximity), now) <= 0);
        }
        else {
          // Otherwise newer data is expected when nextUpdate has passed or when the local download
          // is older than the proximity; this reads the download time, which must be set at this
          // point.
          result = ((nextUpdate != null) && (compareDates(nextUpdate, now) <= 0))
              || (compareDates(new Date(crl.getDownloadTime().getTime() + proximity), now) <= 0);
        }
      }
      else {
        result = false;
      }
    }
    return result;
  }

  /**
   * The configuration reaches both this store's base class and the delegate.
   */
  public void configure(RevocationConfiguration revocConf)
      throws RevocationStoreException {
    super.configure(revocConf);
    this.delegate.configure(revocConf);
  }

  public RevocationInfoRetriever getRetriever(String type)
      throws RevocationStoreException {
    return this.delegate.getRetriever(type);
  }

  public RevocationSource getRevocationSource(String downloadUrl, String type,
      Date concernedDate, long retrieveValidity,
      iaik.x509.X509Certificate concernedCertificate,
      RevocationSource supplementalSource, boolean useSupplementalOnly,
      Collection other, iaik.logging.TransactionId transactionId)
      throws RevocationStoreException {

    Object cacheKey;
    if (downloadUrl == null) {
      throw new NullPointerException("Parameter \"uri\" must not be null");
    }
    if (concernedDate == null) {
      throw new NullPointerException(
          "Parameter \"concernedDate\" must not be null");
    }
    if (type == null) {
      throw new NullPointerException("Parameter \"type\" must not be null");
    }
    // concernedCertificate must not be null here; its notAfter date bounds the currency check of
    // every candidate source.
    Date expirationDate = concernedCertificate.getNotAfter();
    Cache cache;
    RevocationSource fromCache;
    // In this mode neither the cache nor a delegate download is used: the result is the
    // supplemental source if it is current for the concerned date, else null.
    if (useSupplementalOnly) {
      if (supplementalSource == null) {
        log.debug(transactionId, "Should use supplemental revocation source only, but no appropriate supplemental revocation source found.", null);
        supplementalSource = null;
      }
      else if (isRevocationInfoCurrent(supplementalSource, concernedDate,
          expirationDate, retrieveValidity, transactionId)) {

        log.debug(transactionId, "Using supplemental revocation source.", null);
        // "pki:dummy" marks a request without a real download location, so nothing is archived;
        // otherwise the delegate must be an ArchivingRevocationSourceStore, or the cast throws.
        if (!downloadUrl.equals("pki:dummy")) {
          downloadUrl = this.getDistributionPointUrl("crl", downloadUrl, other);
          ((ArchivingRevocationSourceStore)delegate).archiveSource(type,
              downloadUrl, supplementalSource, other, transactionId);
        }
      }
      else {
        log.debug(transactionId,
            "Could no accept Supplemental revocation source.", null);
        supplementalSource = null;
      }
    }
    else {
      // Types other than crl and ocsp, or a null cache, leave cacheKey null and send every request
      // below straight to the delegate.
      cache = this.getCache(type);
      if (cache == null) {
        log.debug(transactionId, "Caching for " + type + " disabled.", null);
        cacheKey = null;
      }
      else {
        cacheKey = getCacheKey(type, concernedCertificate, downloadUrl);
      }

      // If a supplemental source was provided, use (and cache) it if it is acceptable
      if (supplementalSource != null) {
        // isUpToDate returning true means newer data should exist: with a real URL the
        // supplemental source is passed over in favor of a download below, while with pki:dummy it
        // is the best available and is returned if current.
        if (isUpToDate(supplementalSource, retrieveValidity, transactionId)) {
          if (downloadUrl.equals("pki:dummy")) {
            if (isRevocationInfoCurrent(supplementalSource, concernedDate,
                expirationDate, retrieveValidity, transactionId)) {
              log.warn(transactionId,
                  "Newer revocation info should exist, but no download uri available.", null);
              return supplementalSource;
            }
            else {
              log.debug(transactionId,
                  "Could not accept supplemental revocation source and no download uri available.", null);
              supplementalSource = null;
              return supplementalSource;
            }
          }
        }
        else {
          // No newer data is expected, so a current supplemental source is archived, cached and
          // returned without contacting the delegate.
          if (isRevocationInfoCurrent(supplementalSource, concernedDate,
              expirationDate, retrieveValidity, transactionId)) {
            if (!downloadUrl.equals("pki:dummy")) {
              ((ArchivingRevocationSourceStore) delegate).archiveSource(type,
                  downloadUrl, supplementalSource, other, transactionId);
              if (cache != null) {
                cache.addToCache(cacheKey, supplementalSource);
              }
            }
            log.debug(transactionId, "Using supplemental revocation source.",
                null);
            return supplementalSource;
          }
        }
      }

      if (cache == null) {
        fromCache = this.delegate.getRevocationSource(downloadUrl, type,
            concernedDate, retrieveValidity, concernedCertificate, null,
            false, other, transactionId);
      }
      else {
        fromCache = (RevocationSource) cache.getFromCache(cacheKey);
        if (fromCache == null) {
          // Waits until no other thread is fetching this key, then rereads the cache, since that
          // thread may just have stored the source; only if the entry is still missing does this
          // thread claim the key.
          synchronized (this) {
            while (inProgress.contains(cacheKey)) {
              try {
                wait();
              }
              catch (InterruptedException ex) {
                // The interrupt flag is restored and null is returned, so an interrupted caller
                // gets no source rather than an exception.
                Thread.currentThread().interrupt();
                return null;
              }
            }
            fromCache = (RevocationSource) cache.getFromCache(cacheKey);
            if (fromCache == null) {
              inProgress.add(cacheKey);
            }
            notifyAll();
          }
        }

        if (fromCache == null) {
          log.debug(transactionId, "Revocation source not in cache.", null);
          // The finally block releases the claim even when the delegate throws; without it, later
          // callers for this key would wait forever.
          try {
            fromCache = this.delegate.getRevocationSource(downloadUrl, type,
                concernedDate, retrieveValidity, concernedCertificate, null,
                false, other, transactionId);
            if (fromCache != null) {
              cache.addToCache(cacheKey, fromCache);
            }
          }
          finally {
            synchronized (this) {
              inProgress.remove(cacheKey);
              notifyAll();
            }
          }
        }
        else {
          // A cached source of the right type for which newer data is expected triggers a refresh;
          // the check is repeated under the lock on a fresh cache read, so if another thread has
          // just replaced the entry with current data, no second download happens.
          if (fromCache.getType().equals(type)
              && isUpToDate(fromCache, retrieveValidity, transactionId)) {
            boolean bla = true;
            synchronized (this) {
              while (inProgress.contains(cacheKey)) {
                try {
                  wait();
                }
                catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
                  return null;
                }
              }
              fromCache = (RevocationSource) cache.getFromCache(cacheKey);
              bla = isUpToDate(fromCache, retrieveValidity, transactionId);
              if (bla) {
                inProgress.add(cacheKey);
              }
              notifyAll();
            }
            if (bla) {
              log.info(transactionId,
                  "New Revocation info should exist, downloading.", null);
              try {
                fromCache = this.delegate.getRevocationSource(downloadUrl, type,
                    concernedDate, retrieveValidity, concernedCertificate, null,
                    false, other, transactionId);
                if (fromCache != null) {
                  cache.addToCache(cacheKey, fromCache);
                }
              }
              finally {
                synchronized (this) {
                  inProgress.remove(cacheKey);
                  notifyAll();
                }
              }
              // The freshly downloaded source is returned without the currency check and may be
              // null if the delegate found nothing.
              return fromCache;
            }
          }
          // The download time is reset to now before a cached source is returned, so later
          // proximity checks measure from this use.
          if (fromCache != null) {
            fromCache.setDownloadTime(new Date(System.currentTimeMillis()));
            if (isRevocationInfoCurrent(fromCache, concernedDate, expirationDate,
                retrieveValidity, transactionId)) {
              log.debug(transactionId, "Returning Revocation source from cache.",
                  null);
              return fromCache;
            }
          }
          // If another thread is loading this key, waits for it and accepts its result only if
          // that result is current for the concerned date.
          if (inProgress.contains(cacheKey)) {
            synchronized (this) {
              while (inProgress.contains(cacheKey)) {
                try {
                  wait();
                }
                catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
                  return null;
                }
              }
              RevocationSource cl = (RevocationSource) cache.getFromCache(cacheKey);
              if ((cl != null)
                  && !isRevocationInfoCurrent(cl, concernedDate, expirationDate,
                      retrieveValidity, transactionId)) {
                cl = null;
              }
              fromCache = cl;
              notifyAll();
            }

            if (fromCache != null) {
              fromCache.setDownloadTime(now());
              log.debug(transactionId, "Returning Revocation source from cache.",
                  null);
              return fromCache;
            }
          }
          // Last resort: claims the key, downloads through the delegate and caches the result,
          // releasing the claim in finally.
          try {
            synchronized (this) {
              inProgress.add(cacheKey);
              notifyAll();
            }
            fromCache = this.delegate.getRevocationSource(downloadUrl, type,
                concernedDate, retrieveValidity, concernedCertificate, null,
                false, other, transactionId);
            if (fromCache != null) {
              cache.addToCache(cacheKey, fromCache);
            }
          }
          finally {
            synchronized (this) {
              inProgress.remove(cacheKey);
              notifyAll();
            }
          }
        }
      }
      return fromCache;
    }
    // Reached only in supplemental-only mode, returning the accepted supplemental source or null.
    return supplementalSource;
  }

  public void setArchive(Archive archive) {
    this.delegate.setArchive(archive);
  }

  public void setRetriever(RevocationInfoRetriever retriever, String type)
      throws RevocationStoreException {
    this.delegate.setRetriever(retriever, type);
  }

}
