package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationSourceTypes;

import java.io.InputStream;
import java.util.Date;

/** Abstract implementation of iaik.pki.store.revocation.RevocationSource. Base class
  * for implementations of iaik.pki.store.revocation.RevocationSource.
  */
abstract class AbstractRevocationSource
  implements RevocationSource
{

  /** Log instance to write log messages to. */
  protected static iaik.logging.Log log = iaik.logging.LogFactory.getLog("pki");

  /** The lifecycle time in milliseconds. */
  protected long lifeCycleTime;

  /** The issuer certificate. */
  protected iaik.x509.X509Certificate issuer;

  /** The time when the revocation information this RevocationSource represents
    * was issued. */
  protected Date time;

  /** The time when the revocation source was downloaded. */
  protected Date downloadTime = null;

  /** Flag indicating whether this revocation source is currently used as a
    * supplemental revocation source. */
  protected boolean supplemental = false;

  /** The revocation source's type, i.e. one of "crl", "ocsp" or "crldb". */
  protected String type;

  /** The revocation source's URI. */
  protected String uri;

  /** Create a new revocation source from the given URI and type parameters.
    *
    * @param type the revocation source's type, i.e. one of "crl", "ocsp" or "crldb".
    * @param uri  the revocation source's URI. Must not be null.
    * @exception IllegalArgumentException if type is not supported.
    * @exception NullPointerException if uri is null.
    */
  public AbstractRevocationSource(String type, String uri) {
    // The type is checked before the uri, so an unsupported type is reported even when the uri is
    // null as well. Besides the entries of RevocationSourceTypes.ALL, "crldb" is also accepted.
    if (!(RevocationSourceTypes.ALL.contains(type))
        && !(type.equals("crldb"))) {
      throw new IllegalArgumentException(
          "Wrong \"type\" parameter." + " Must be one of \"crl\" or \"ocsp\" or \"crldb\".");
    }
    this.type = type;

    // Only the constructor rejects a null uri. setUri and assignUri store whatever value they are
    // given.
    if (uri == null) {
      throw new NullPointerException("URI mustn't be null");
    }
    this.uri = uri;
  }

  public void assignUri(String uri) {
    this.uri = uri;
  }

  /** Overwrites Object.equals(Object) to check for all values except the download time
    * and the supplemental flag.
    *
    * @param object the object to compare.
    * @return true if this revocation source equals object.
    */
  public boolean equals(Object object) {
    boolean result = false;

    if (object instanceof RevocationSource) {
      RevocationSource revocationSource = (RevocationSource) object;

      // Download time and the supplemental flag are left out, so a newly downloaded copy of the
      // same revocation information compares equal. Both issuer and time must already be set, or
      // this throws a NullPointerException.
      result = type.equals(revocationSource.getType()) && issuer.equals(revocationSource.getIssuer())
          && time.equals(revocationSource.getTime()) && uri.equals(revocationSource.getUri())
          && lifeCycleTime == revocationSource.getLifeCycleTime();
    }

    return result;
  }

  public Date getDownloadTime() {
    return downloadTime;
  }

  public iaik.x509.X509Certificate getIssuer() {
    return issuer;
  }

  public long getLifeCycleTime() {
    return lifeCycleTime;
  }

  public Date getTime() {
    return time;
  }

  public String getType() {
    return type;
  }

  public String getUri() {
    return uri;
  }

  public boolean isSupplemental() {
    return supplemental;
  }

  public abstract void readFrom(InputStream inputStream, TransactionId transactionId)
      throws iaik.pki.store.revocation.RevocationStoreException;

  public void setDownloadTime(Date time) {
    downloadTime = time;
  }

  /**
   * The flag can only be switched on here; no method clears it.
   */
  public void setIsSupplemental() {
    supplemental = true;
  }

  /**
   * Rejecting null keeps equals from failing on the issuer once it has been set.
   */
  public void setIssuer(iaik.x509.X509Certificate issuer) {
    if (issuer == null) {
      throw new NullPointerException("Issuer certificate must not be null");
    }
    this.issuer = issuer;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public abstract byte[] toByteArray()
      throws iaik.pki.store.revocation.RevocationStoreException;

}
