package iaik.pki.store.revocation.dbcrl.util;

import java.sql.Timestamp;

/**
 * A row of the revoked certificates table: a revoked certificate (by issuer and
 * serial number hash) and where its entry lies in the stored CRL file.
 */
public class RevokedCertificateDBEntry {

  private final String issuerSerialNrHash_;
  private final int reasonCode_;
  private final Timestamp revocationDate_;
  private final boolean hasUnsupportedCritExtensions_;
  private final int startPosition_;
  private final int binaryLength_;
  private final String crlIdentityHash_;

  /**
   * Constructor.
   *
   * @param issuerSerialNrHash the index of issuer and serial number
   * @param reasonCode the revocation reason code
   * @param revocationDate the revocation date
   * @param hasUnsupportedCritExtensions whether the CRL entry has unsupported critical extensions
   * @param startPosition the offset of the entry in the CRL file
   * @param binaryLength the length of the entry in the CRL file
   * @param crlIdentityHash the id of the CRL
   */
  public RevokedCertificateDBEntry(String issuerSerialNrHash, int reasonCode, Timestamp revocationDate,
      boolean hasUnsupportedCritExtensions, int startPosition, int binaryLength, String crlIdentityHash) {
    issuerSerialNrHash_ = issuerSerialNrHash;
    reasonCode_ = reasonCode;
    revocationDate_ = revocationDate;
    hasUnsupportedCritExtensions_ = hasUnsupportedCritExtensions;
    startPosition_ = startPosition;
    binaryLength_ = binaryLength;
    crlIdentityHash_ = crlIdentityHash;
  }

  public String getIssuerSerialNrHash() {
    return issuerSerialNrHash_;
  }

  public int getReasonCode() {
    return reasonCode_;
  }

  public Timestamp getRevocationDate() {
    return revocationDate_;
  }

  public boolean getHasUnsupportedCritExtensions() {
    return hasUnsupportedCritExtensions_;
  }

  public int getStartPosition() {
    return startPosition_;
  }

  public int getBinaryLenth() {
    return binaryLength_;
  }

  public String getCRLIdentityHash() {
    return crlIdentityHash_;
  }

  public boolean equals(Object obj) {
    return (obj instanceof RevokedCertificateDBEntry)
      && issuerSerialNrHash_.equals(((RevokedCertificateDBEntry) obj).issuerSerialNrHash_);
  }

  public int hashCode() {
    return issuerSerialNrHash_.hashCode();
  }
}
