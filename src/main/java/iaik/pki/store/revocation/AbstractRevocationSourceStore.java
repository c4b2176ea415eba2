package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.revocation.CRLDistributionPointInfo;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;

import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Abstract base class for classes which can store arbitrary
 * {@link RevocationSource} objects and return the corresponding
 * revocation data on demand.
 * This class already defines some common methods for this kind of store.
 * Sub classes must implement the store specific methods.
 * All explanations for compring dates in this class about content of
 * revocation sources and dates are only meaningfull for data from CRLs and OCSP.
 *
 */
abstract class AbstractRevocationSourceStore
    implements RevocationSourceStore {

  /**
   * The default time tolerance value.
   * If two times differ not more than this value, they are interpreted to be
   * equal.
   * Defaults to 10 s.
   */
  protected static final long defaultTimeTolerance = 10 * 1000;

  /**
   * The name of the property from which the timeTolerance is read.
   */
  public static final String TIME_TOLERANCE_KEY =
      "AbstractRevocationSourceStore.TimeTolerance";

  /**
   * The logging instance used by this class.
   */
  protected static Log log = LogFactory.getLog("pki");

  /**
   * The {@link RevocationConfiguration} of this store.
   */
  protected RevocationConfiguration config_;

  /**
   * Used to let the {@link #now()} method return a value without calling
   * new for every usage.
   */
  protected static Date now = new Date();

  /**
   * If two times differ not more than this value, they are interpreted to be
   * equal.
   * Defaults to 10 s.
   */
  protected static long timeTolerance = defaultTimeTolerance;

  static {
    // Read once when the class loads; later changes of the property have no effect on this class.
    timeTolerance = Configurator.getPKIPropertyAsLong(TIME_TOLERANCE_KEY,
        defaultTimeTolerance);
  }

  /**
   * Creates a new <code>AbstractRevocationSourceStore<code>.
   */
  public AbstractRevocationSourceStore() {}

  /**
   * Compares two times.
   * If they differ no more than {@link #timeTolerance}, they are considered to be
   * equal.
   * @param time1 the first time to compare.
   * @param time2 the second time to compare.
   * @return &lt; 0 if the first time is smaller, &gt; 0 if the second is smaller
   *   and 0 if they differ no more than {@link #timeTolerance}.
   */
  protected static int compareTimes(long time1, long time2) {
    long timeDiff = time1 - time2;
    // With the default tolerance of 10,000 ms: 100,000 vs 95,000 gives 0, 120,000 vs 100,000 gives
    // 1, and 80,000 vs 100,000 gives -1.
    return Math.abs(timeDiff) <= timeTolerance ? 0 : (timeDiff > 0 ? 1 : -1);
  }

  /**
   * Compares two times.
   * If they differ no more than {@link #timeTolerance}, they are considered to be
   * equal.
   * @param d1 the first time to compare.
   * @param d2 the second time to compare.
   * @return &lt; 0 if the first time is smaller, &gt; 0 if the second is smaller
   *   and 0 if they differ no more than {@link #timeTolerance}.
   */
  protected static int compareDates(Date d1, Date d2) {
    if (d1 == null) {
      throw new NullPointerException("Argument \"d1\" must not be null.");
    }
    if (d2 == null) {
      throw new NullPointerException("Argument \"d2\" must not be null.");
    }
    return compareTimes(d1.getTime(), d2.getTime());
  }

  /**
   * Returns the "current" date.
   * @return the "current" date.
   */
  protected static synchronized Date now() {
    // Every call returns the same shared Date and overwrites its time, so a caller holding the
    // result sees it change on the next call by any thread.
    now.setTime(System.currentTimeMillis());
    return now;
  }

  /**
   * Returns an url which can be used to fetch a CRL from.
   * If <code>type</code> is not CRL or if the <code>distributionPoints</code>
   * parameter is not available, <code>defaultUrl</code> is returned.
   * @param type the type.
   * @param defaultUrl the default url.
   * @param distributionPoints the distribution points.
   * @return an url which can be used to fetch a CRL from.
   */
  protected String getDistributionPointUrl(String type, String defaultUrl,
      Collection distributionPoints) {
    String crlUri = null;
    try {
    // Only the first URL of the first distribution point is taken. Any exception, including a null
    // type or a collection element of the wrong class, silently falls back to defaultUrl.
    if (type.equals("crl")) {
      // if This is a crl revocation source and we have a configured
      // CRLInfo we read the URL from the CRLInfo.
      if (distributionPoints != null && !distributionPoints.isEmpty()) {
        List uris = ((CRLDistributionPointInfo)distributionPoints.iterator().next()).getURLs();
        if (uris != null && !uris.isEmpty()) {
          crlUri = (String) uris.get(0);
        }
      }
    }
    } catch (Exception ex) {}

    return crlUri == null ? defaultUrl : crlUri;
  }

  /**
   * The issuer name is normalized for the configuration lookup, and the raw name is used if
   * normalization fails. Only CRLRevocationSourceImpl instances accept a retention interval; any
   * other source keeps its current cutoff value.
   */
  void updateCrlArchiveCutoff(CRLRevocationSource crlSource, TransactionId id) {
    // Retrieve crl retention time from config
    Name issuerNameObj = crlSource.getIssuerName();
    String origIssuerName;
    try {
      origIssuerName = NameUtils.getNormalizedName(issuerNameObj);
    } catch (UtilsException ueEx) {
      origIssuerName = issuerNameObj.getName();
    }
    Integer retentionTime = config_.getCrlRetentionInterval(origIssuerName);
    if (log.isDebugEnabled() && retentionTime != null) {
      log.debug(id, "CRL retention interval is " + retentionTime + " days.",
          null);
    }
    try {
      ((CRLRevocationSourceImpl)crlSource).applyRetentionInterval(retentionTime, id);
    } catch (ClassCastException cce) {
        // this CRLRevocationSource instance does not support CRL retention -
        // cannot side-effectively do anything in this case, just go on and do
        // not disturb
        log.error(id, "Could not set crl archive cutoff time.", null);
    }
  }

  /**
   * Checks if a revocation source is within an age accepted for the certificate
   * validity period.
   * @param source the revocation source to check.
   * @param verificationDate the verification date - used for checking if next update
   *   is after verification date.
   * @param certNotAfter the certificates expiration date.
   * @param maxAge the maximum accepted age in milliseconds - if <= 0 no max age
   *   is used.
   * @param id the transaction id to use for this action.
   * @return <code>true</code> if the revocation source is not too old for the
   *   certificate validity period, <code>false</code> otherwise.
   */
  protected boolean isRevocationInfoCurrent(RevocationSource source,
      Date verificationDate, Date certNotAfter, long maxAge, TransactionId id) {
    // Rejects a source if it was produced too long after the certificate expired, or if it is
    // stale at the verification date. This local variable hides the static field but holds the
    // same shared Date.
    Date now = now();
    Date thisUpdate = source.getTime();
    long checkTime = thisUpdate.getTime();
    boolean doCheck = true;
    if (source.getType().equals("crl")) {
      long lcTime = source.getLifeCycleTime();
      // For example, thisUpdate on day 10 with a 7-day life cycle gives day 3 as check time,
      // roughly when the previous CRL was issued.
      if (lcTime > 0) {
        // shift the check time back by the lifecycle time
        checkTime -= lcTime;
      }
      // If now() is after certs expiry date and the CRLs lifecycle is still
      // valid, the CRL can still be used for the certificate (which is
      // expired, but the CRL's "expired" certs are part of the CRL until the
      // archive cutoff period is expired).
      // We always use an overestimating approximation: We use the CRLs
      // archive cutoff date (maybe defined using config) to check if it is
      // to long after cert expiry.
      if (compareDates(now, certNotAfter) > 0) {
        // A "crl" source is assumed to implement CRLRevocationSource. A cutoff of 0 leaves the
        // check time shifted by the life cycle.
        CRLRevocationSource crl = (CRLRevocationSource) source;
        long thisCutoffTime = crl.getCrlArchiveCutoffTime();
        // -2: archive cutoff time not yet computed
        if (thisCutoffTime == -2)
        {
          updateCrlArchiveCutoff(crl, id);
          thisCutoffTime = crl.getCrlArchiveCutoffTime();
        }
        if (thisCutoffTime == -1) {
          // expired certs are never removed - no need to check
          doCheck = false;
          log.debug(id, "Expired certs are never removed from crl.", null);
        }
        else if (thisCutoffTime > 0) {
          // archive cutoff is set
          if (log.isDebugEnabled()) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(thisCutoffTime);
            log.debug(id, "Revoked certificates expired before " + cal.getTime() +
                " maybe have been removed from crl.", null);
          }
          // "now" is after certs expiry dates - use archive cutoff then
          checkTime = thisCutoffTime;
        }
      }
    }
    else if (source.getType().equals("ocsp")) {
      // check if we received an "Archive Cutoff" value in the OCSP Response
      Date archiveCutoff = ((OCSPRevocationSource)source).getArchiveCutoff();
      if (archiveCutoff != null) {
        // we received an "Archive Cutoff" value - it is the break criteria
        log.debug(id, "Archive Cutoff date included in OCSP response: " +
            archiveCutoff + ".", null);
        doCheck = true;
        // An OCSP ArchiveCutoff replaces the producedAt time as the instant that must not lie
        // beyond the certificate's expiry.
        checkTime = archiveCutoff.getTime();
      }
    }

    // Check if revocation information was produced after certificates
    // expiration date (with a "reasonable" tolerance), if we have to do
    // this check. If yes, it might not contain the revocation status of the
    // certificate.
    if (doCheck && compareTimes(certNotAfter.getTime(), checkTime) < 0) {
      log.info(id, "Revocation info out of age (issued too long after certificate's validity period).", null);
      return false;
    }

    // Now ensure the CRL's content is not too old for verification date.
    if (compareDates(verificationDate, thisUpdate) > 0) {
      Date nextUpdate = source.getNextUpdate();
      if (nextUpdate == null) {
        log.warn(id, "Revocation info maybe out of date, because it does not contain a next update field.", null);
        // Without a next update field the info is always accepted.
        return true;
      }

      if (compareDates(nextUpdate, verificationDate) < 0) {
        // We use the maxAge setting by ignoring the next update field.
        if (maxAge <= 0) {
          log.info(id,
              "Revocation info is out of age (next update before verification date).",
              null);
          return false;
        }
        else {
          // With maxAge > 0, an expired nextUpdate is tolerated up to thisUpdate + maxAge. For
          // example, thisUpdate on day 1 with a 3-day maxAge accepts a verification on day 4 and
          // rejects one on day 5.
          Date maxNext = new Date(thisUpdate.getTime() + maxAge);
          if (compareDates(maxNext, verificationDate) < 0) {
            log.info(id,
                "Revocation info is out of age (this update + accepted age before verification date).", null);
            return false;
          }
          else {
            log.warn(id,
                "CRL not up to date, accepting anyway because of max revocation age setting.", null);
          }
        }
      }
    }

    return true;
  }

  /**
   * This method can be called exactly one time to configure the <p>RevocationStore</p>.
   * @param revocationConfig The {@link RevocationConfiguration}.
   * @exception iaik.pki.store.revocation.RevocationStoreException If the store
   *   is already configured.
   */
  public synchronized void configure(RevocationConfiguration revocationConfig)
      throws RevocationStoreException {
    if (revocationConfig == null) {
      throw new NullPointerException("Revocationconfig must not be null");
    }

    // The configuration can be set only once; a second call fails even with the same object.
    if (this.config_ != null) {
      throw new RevocationStoreException("Revocation store already configured",
          null, this.getClass().getName() + ":" + 5);
    }

    this.config_ = revocationConfig;
  }

}
