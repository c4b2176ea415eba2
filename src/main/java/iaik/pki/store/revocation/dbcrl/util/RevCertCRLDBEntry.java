/*
 * Holds one row of the downloaded CRLs table as a plain value object. Three constructors fill
 * different subsets of the fields. The header constructor sets URL, version, issuer, the two
 * update times and the id hash. The update constructor sets the verification results and times and
 * leaves url_ and issuer_ null. The full constructor chains to the header one and adds the rest.
 * isUpdateData_ records which kind of entry this is, and getters return fields exactly as stored.
 */
package iaik.pki.store.revocation.dbcrl.util;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.sql.Timestamp;

/**
 * A row of the downloaded CRLs table. An entry made for a new CRL carries the
 * values known from the CRL header; an update entry carries the values known
 * once the CRL was read and its signature checked.
 */
public class RevCertCRLDBEntry {

  private String url_;
  private int version_;
  private String issuer_;
  private Timestamp thisUpdate_;
  private Timestamp nextUpdate_;
  private Timestamp signatureVerificationDate_;
  private byte[] crlSignature_;
  private String fileName_;
  /**
   * entryIdHash_ is the only field that every constructor sets, so it is what identifies the row
   * an entry belongs to.
   */
  private String entryIdHash_;
  private X509Certificate issuerCertificate_;
  private String signatureAlgorithm_;
  /**
   * In a header-only entry, signatureOk_ and hasUnsupportedCriticalCrlExtension_ keep Java's
   * default of false, and crlNumber_ keeps 0.
   */
  private boolean signatureOk_;
  private boolean hasUnsupportedCriticalCrlExtension_;
  private int crlNumber_;
  private IssuingDistributionPoint issuingDistributionPoint_;
  /**
   * This is true only when the update constructor made the entry. The full constructor gets false
   * through its this(...) call.
   */
  private boolean isUpdateData_;

  /**
   * Entry for a new CRL, from its header.
   */
  public RevCertCRLDBEntry(String url, int version, String issuer, Timestamp thisUpdate,
      Timestamp nextUpdate, String entryIdHash) {
    url_ = url;
    version_ = version;
    issuer_ = issuer;
    thisUpdate_ = thisUpdate;
    nextUpdate_ = nextUpdate;
    entryIdHash_ = entryIdHash;
    isUpdateData_ = false;
  }

  /**
   * Update entry for a CRL that was read and checked.
   */
  public RevCertCRLDBEntry(Timestamp signatureVerificationDate, byte[] crlSignature, String fileName,
      String entryIdHash, boolean signatureOk, String signatureAlgorithm,
      boolean hasUnsupportedCriticalCrlExtension, int crlNumber,
      IssuingDistributionPoint issuingDistributionPoint, X509Certificate issuerCertificate, int version,
      Timestamp thisUpdate, Timestamp nextUpdate) {
    // url_ and issuer_ stay null here, so getURL and getIssuer return null for update entries.
    signatureVerificationDate_ = signatureVerificationDate;
    crlSignature_ = crlSignature;
    fileName_ = fileName;
    entryIdHash_ = entryIdHash;
    signatureOk_ = signatureOk;
    signatureAlgorithm_ = signatureAlgorithm;
    hasUnsupportedCriticalCrlExtension_ = hasUnsupportedCriticalCrlExtension;
    crlNumber_ = crlNumber;
    issuingDistributionPoint_ = issuingDistributionPoint;
    issuerCertificate_ = issuerCertificate;
    version_ = version;
    thisUpdate_ = thisUpdate;
    nextUpdate_ = nextUpdate;
    isUpdateData_ = true;
  }

  /**
   * Entry with all values, as read from the database.
   */
  public RevCertCRLDBEntry(String url, int version, String issuer, Timestamp thisUpdate,
      Timestamp nextUpdate, Timestamp signatureVerificationDate, byte[] crlSignature, String fileName,
      String entryIdHash, X509Certificate issuerCertificate, String signatureAlgorithm,
      boolean signatureOk, boolean hasUnsupportedCriticalCrlExtension, int crlNumber,
      IssuingDistributionPoint issuingDistributionPoint) {
    // Chaining first sets the header values and isUpdateData_ = false. The lines after it fill the
    // remaining fields.
    this(url, version, issuer, thisUpdate, nextUpdate, entryIdHash);
    signatureVerificationDate_ = signatureVerificationDate;
    crlSignature_ = crlSignature;
    fileName_ = fileName;
    issuerCertificate_ = issuerCertificate;
    signatureAlgorithm_ = signatureAlgorithm;
    signatureOk_ = signatureOk;
    hasUnsupportedCriticalCrlExtension_ = hasUnsupportedCriticalCrlExtension;
    crlNumber_ = crlNumber;
    issuingDistributionPoint_ = issuingDistributionPoint;
  }

  public String getURL() {
    return url_;
  }

  public int getVersion() {
    return version_;
  }

  public String getIssuer() {
    return issuer_;
  }

  public Timestamp getThisUpdate() {
    return thisUpdate_;
  }

  public Timestamp getNextUpdate() {
    return nextUpdate_;
  }

  public Timestamp getSignatureVerificationDate() {
    return signatureVerificationDate_;
  }

  /**
   * This returns the stored array itself, so a caller that changes it also changes this entry.
   */
  public byte[] getCrlSignature() {
    return crlSignature_;
  }

  public String getFileName() {
    return fileName_;
  }

  public String getEntryIdHash() {
    return entryIdHash_;
  }

  public X509Certificate getIssuerCertificate() {
    return issuerCertificate_;
  }

  public String getSignatureAlgorithm() {
    return signatureAlgorithm_;
  }

  public boolean isSignatureOk() {
    return signatureOk_;
  }

  public boolean getHasUnsupportedCriticalCrlExtension() {
    return hasUnsupportedCriticalCrlExtension_;
  }

  public int getCrlNumber() {
    return crlNumber_;
  }

  public IssuingDistributionPoint getIssuingDistributionPoint() {
    return issuingDistributionPoint_;
  }

  /**
   * Returns the validity length of the CRL (nextUpdate - thisUpdate) in
   * milliseconds, -1 if it has no nextUpdate.
   */
  public long getLifeCycleTime() {
    // For thisUpdate 1,000 ms and nextUpdate 86,401,000 ms the result is 86,400,000, one day. A
    // nextUpdate equal to thisUpdate gives 0, and a nextUpdate exactly one millisecond earlier
    // also gives -1. If thisUpdate_ is null while nextUpdate_ is set, this throws
    // NullPointerException.
    return (nextUpdate_ == null) ? -1 : nextUpdate_.getTime() - thisUpdate_.getTime();
  }

  /**
   * Returns <code>true</code> for an update entry.
   */
  public boolean getIsUpdateData() {
    return isUpdateData_;
  }
}
