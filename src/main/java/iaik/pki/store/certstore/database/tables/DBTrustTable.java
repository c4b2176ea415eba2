/*
 * Keeps the trust relation of the database store: a row (cert_id, trust_profile_id) says that a
 * certificate already in pkim_certs is trusted within one trust profile. Unlike the index tables,
 * storing a certificate adds nothing here. Rows are added by setCertificateTrusted, checked by
 * isCertificateTrusted and removed one profile at a time by setCertificateUntrusted. initialize
 * must run on a connection set beforehand, because these methods use statements prepared there.
 * The trust methods are synchronized on the instance because they share those statement objects.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Table marking stored certificates as trusted for a trust profile. A row
 * (cert_id, trust_profile_id) means the certificate is trusted in that profile.
 */
public class DBTrustTable extends DBAbstractCertTable {

  /** Query telling whether a certificate is trusted in a profile. */
  protected String isTrustedString_ = null;

  /** Statement removing the trust of a certificate in a profile. */
  protected String setUnTrustedString_ = null;

  /** Query listing the profiles a certificate is trusted in. */
  protected String getTrustProfileIdsString_ = null;

  /**
   * Prepared in initialize from isTrustedString_; null until then.
   */
  protected PreparedStatement isTrusted_ = null;

  /**
   * Prepared in initialize from setUnTrustedString_; null until then.
   */
  protected PreparedStatement setUnTrusted_ = null;

  public DBTrustTable() {
    super(
      "pkim_trust", 
      "pt", 
      new String[] {
        "cert_id", 
        "trust_profile_id"
      }
    );
    // This class's field initializers run after super(...) returns and set these three fields to
    // null, so they must be assigned here in the constructor body. The getString methods then see
    // null and build each string from tableName_ and columnNames_.
    isTrustedString_ = getStringIsTrusted();
    setUnTrustedString_ = getStringSetUntrusted();
    getTrustProfileIdsString_ = getStringGetTrustProfileIds();
  }

  /**
   * Builds CREATE TABLE pkim_trust ( cert_id CHAR(40) NOT NULL, trust_profile_id VARCHAR(60) NOT
   * NULL, FOREIGN KEY ..., CONSTRAINT pk_pt PRIMARY KEY ( cert_id , trust_profile_id )). The key
   * forbids the same certificate twice in one profile, which setCertificateTrusted avoids by
   * checking first.
   */
  protected String getStringCreateTable() {
    return (createTableString_ != null) ? createTableString_ : 
      new StringBuffer("CREATE TABLE ")
        .append(tableName_)
        .append(" ( ")
        .append(columnNames_[0])
        .append(" CHAR(40) NOT NULL, ") 
        .append(columnNames_[1])
        .append(" VARCHAR(60) NOT NULL, ") 
        .append("FOREIGN KEY (")
        .append(columnNames_[0])
        .append(") REFERENCES ")
        .append("pkim_certs")
        .append(" ( ")
        .append("cert_id")
        .append(" ), ")
        .append("CONSTRAINT pk_")
        .append(tableNameAlias_)
        .append(" PRIMARY KEY ( ")
        .append(columnNames_[0])
        .append(" , ")
        .append(columnNames_[1])
        .append(" ))")
        .toString();
  }  

  /**
   * Removes a certificate's trust in every profile at once, unlike the untrust statement, which
   * removes one (certificate, profile) pair.
   */
  protected String getStringDelete() {
    return (deleteString_ != null) ? deleteString_ : 
      new StringBuffer("DELETE FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[0])
        .append(" = ?")
        .toString();
  }  

  protected String getStringInsert() {
    return (insertString_ != null) ? insertString_ : 
      new StringBuffer("INSERT INTO ")
        .append(tableName_)
        .append(" VALUES (? , ?)")
        .toString();
  }  

  /**
   * Selects the trusted certificates of a profile.
   */
  protected String getStringSelect() {
    // Yields SELECT cert FROM pkim_trust pt INNER JOIN pkim_certs pc ON pt.cert_id = pc.cert_id
    // WHERE pt.trust_profile_id = ?.
    return (selectString_ != null) ? selectString_ : 
      new StringBuffer("SELECT ")
        .append("cert")
        .append(" FROM ")
        .append(tableName_)
        .append(" ")
        .append(tableNameAlias_)
        .append(" INNER JOIN ")
        .append("pkim_certs")
        .append(" ")
        .append("pc")
        .append(" ON ")
        .append(tableNameAlias_)
        .append(".")
        .append(columnNames_[0])
        .append(" = ")
        .append("pc")
        .append(".")
        .append("cert_id")
        .append(" WHERE ")
        .append(tableNameAlias_)
        .append(".")
        .append(columnNames_[1])
        .append(" = ?")
        .toString();
  }

  /**
   * Selects only the key column, because the caller only asks whether a row exists.
   */
  protected String getStringIsTrusted() {
    return (isTrustedString_ != null) ? isTrustedString_ : 
      new StringBuffer("SELECT ")
        .append(columnNames_[0])
        .append(" FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[0])
        .append(" = ? AND ")
        .append(columnNames_[1])
        .append(" = ?")
        .toString();
  }

  protected String getStringSetUntrusted() {
    return (setUnTrustedString_ != null) ? setUnTrustedString_ : 
      new StringBuffer("DELETE FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[0])
        .append(" = ? AND ")
        .append(columnNames_[1])
        .append(" = ?")
        .toString();
  }

  /**
   * Lists the trust_profile_id values for one cert_id; for example, a certificate trusted in two
   * profiles yields two rows.
   */
  protected String getStringGetTrustProfileIds() {
    return (getTrustProfileIdsString_ != null) ? getTrustProfileIdsString_ : 
      new StringBuffer("SELECT ")
        .append(columnNames_[1])
        .append(" FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[0])
        .append(" = ?")
        .toString();
  }

  public synchronized void initialize() throws DBStoreException {
    // The superclass prepares its statements first. This method then adds the two statements that
    // only trust rows need, on the same dbConnection_.
    super.initialize();
    try {
      isTrusted_ = dbConnection_.prepareStatement(isTrustedString_);
      setUnTrusted_ = dbConnection_.prepareStatement(setUnTrustedString_);
    } catch (SQLException e) {
      throw new DBStoreException(
        "Error creating prepared statements: " + e.getMessage(), 
        e, 
        this.getClass().getName() + ":1"
      );
    }
  }

  /**
   * Trust rows are written by <code>setCertificateTrusted</code> only; storing a
   * certificate adds none.
   */
  public void storeCertificate(
    X509Certificate cert,
    String certID,
    TransactionId tid
  ) throws DBStoreException {
    log_.debug(tid, "Certificates are not stored in " + getTableName() + " table.", null);
  }

  /**
   * Returns whether the certificate with the given id is trusted in the given profile.
   */
  public synchronized TrustStoreResult isCertificateTrusted(
    String certId,
    String profileId,
    TransactionId tid
  ) throws DBStoreException {
    try {
      isTrusted_.setString(1, certId);
      isTrusted_.setString(2, profileId);
      ResultSet rs = isTrusted_.executeQuery();
      // Any row means trusted. With a stored row ("abc", "p1"), the pair ("abc", "p1") gives true
      // and ("abc", "p2") gives false.
      boolean trusted = rs.next();
      rs.close();
      return new TrustStoreResultImpl(trusted);
    } catch (SQLException e) {
      throw new DBStoreException(
        "Could not prepare/execute statement", 
        e, 
        this.getClass().getName() + ":2"
      );
    }
  }

  /**
   * Marks the certificate with the given id (already in pkim_certs) as trusted in
   * the given profile. A certificate already trusted there is left as it is.
   */
  public synchronized void setCertificateTrusted(
    String certId,
    String profileId,
    TransactionId tid
  ) throws DBStoreException {
    // Checking first keeps a repeated call for the same pair from violating the primary key. Both
    // steps run under this instance's lock, which isCertificateTrusted re-enters, so no other
    // synchronized call on this table can insert the pair in between.
    if (isCertificateTrusted(certId, profileId, tid).isCertificateTrusted()) {
      log_.debug(tid, "Certificate already trusted.", null);
      return;
    }
    try {
      // Binds in column order cert_id, trust_profile_id, to match the positional VALUES of the
      // insert string.
      insertStmt_.setString(1, certId);
      insertStmt_.setString(2, profileId);
      insertStmt_.execute();
    } catch (SQLException e) {
      throw new DBStoreException(
        "Error adding trust entry to " + getTableName() + " table.", 
        e, 
        this.getClass().getName() + ":3"
      );
    }
  }

  /**
   * Removes the trust of the certificate with the given id in the given profile.
   */
  public synchronized void setCertificateUntrusted(
    String certId,
    String profileId,
    TransactionId tid
  ) throws DBStoreException {
    try {
      setUnTrusted_.setString(1, certId);
      setUnTrusted_.setString(2, profileId);
      // Removing a pair that has no row affects zero rows and completes without an error.
      setUnTrusted_.executeUpdate();
    } catch (SQLException e) {
      throw new DBStoreException(
        "Error removing trust entry from " + getTableName() + " table.", 
        e, 
        this.getClass().getName() + ":4"
      );
    }
  }
}
