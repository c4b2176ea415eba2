/*
 * Holds the issuer, next-update and version fields shared by CRL revocation sources, and turns a
 * retention interval in days into an archive cutoff time. The cutoff stays at -2 until
 * applyRetentionInterval runs, which the store calls before reading getCrlArchiveCutoffTime.
 */
package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;

import java.util.Date;

public abstract class CRLRevocationSourceImpl extends AbstractRevocationSource
    implements CRLRevocationSource {

  static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

  protected Name issuerName_;

  protected Date nextUpdate_;

  protected int version_;

  /**
   * -2: not yet computed, -1: expired certificates are never removed,
   * 0: no archive cutoff time, otherwise the archive cutoff time in ms.
   */
  protected long archiveCutoffTime_ = -2;

  public CRLRevocationSourceImpl(String uri) {
    super("crl", uri);
  }

  public CRLRevocationSourceImpl(String type, String uri) {
    super(type, uri);
    // Only "ocsp" is rejected here; any other type string is accepted.
    if (type.equals("ocsp")) {
      throw new IllegalArgumentException(
          "Wrong \"type\" parameter. Must be one of \"crl\" or \"crldb\".");
    }
  }

  /**
   * Null or zero gives 0 and a negative interval gives -1. Otherwise the days are subtracted from
   * this update: 864000000 ms minus 3 days is 864000000 - 259200000 = 604800000.
   */
  void applyRetentionInterval(Integer intervalInDays, TransactionId id) {
    if (intervalInDays == null) {
      archiveCutoffTime_ = 0;
    } else if (intervalInDays == 0) {
      archiveCutoffTime_ = 0;
    } else if (intervalInDays < 0) {
      // negative interval: expired certs are never removed
      archiveCutoffTime_ = -1;
    } else {
      long computed;
      if (time != null) {
        // MILLIS_PER_DAY is a long, so the product is computed in long arithmetic.
        computed = time.getTime() - intervalInDays * MILLIS_PER_DAY;
      } else {
        log.error(id, "Could not set crl retention time - " +
            "revocation source has not yet been initialized.", null);
        computed = 0;
      }
      // Check for underflow
      if (computed < 0) {
        // A cutoff before the epoch is stored as -1, the never-removed marker.
        computed = -1;
      }
      archiveCutoffTime_ =  computed;
    }
  }

  public boolean equals(Object obj) {
    return (super.equals(obj) && obj instanceof CRLRevocationSourceImpl);
  }

  public long getCrlArchiveCutoffTime() {
    return archiveCutoffTime_;
  }

  public Name getIssuerName() {
    return issuerName_;
  }

  public Date getNextUpdate() {
    return nextUpdate_;
  }

  public int getVersion() {
    return version_;
  }

}
