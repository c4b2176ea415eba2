package iaik.pki.store.revocation.dbcrl.tables;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBAbstractTable;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Database abstractions for the revocation cert table.
 * 
 */
public abstract class DBAbstractRevCertTable extends DBAbstractTable {

  /**
   * Used when the VARBINARY_MAX_LENGTH_KEY property is not configured.
   */
  public static final int DEFAULT_VARBINARY_MAX_LENGTH = 4096;

  public static final String VARBINARY_MAX_LENGTH_KEY = "Database.VARBINARY.MaxLength";

  /**
   * Read once when the class loads, so later changes to the property have no effect until a
   * restart.
   */
  public static final int VARBINARY_MAX_LENGTH = Configurator.getPKIPropertyAsInt(
      VARBINARY_MAX_LENGTH_KEY, DEFAULT_VARBINARY_MAX_LENGTH);

  /**
   * The update table string
   */
  protected String updateString_ = null;

  /**
   * The update prepared statement object.
   */
  protected PreparedStatement updateStmt_ = null;

  /**
   * Create a revocation table with the given table name.
   * 
   * @param tableName
   *          The table name to use
   * @param viewName
   *          The view name to use.
   * @param columnNames
   *          The columns to use.
   * 
   */
  public DBAbstractRevCertTable(String tableName, String viewName, String[] columnNames) {
    // The base constructor runs first. getStringUpdate below therefore sees only state the
    // superclass set, not subclass fields.
    super(tableName, viewName, columnNames);
    updateString_ = getStringUpdate();
  }

  /**
   * Get the CRL entry stored under the key.
   * 
   * @param key
   *          the key to the entry.
   * @param tid
   *          The transaction id.
   * 
   * @return the crl entry.
   * 
   * @throws DBStoreException
   *           If the operation failed.
   */
  public synchronized RevCertCRLDBEntry getCRLEntry(String key, TransactionId tid)
      throws DBStoreException {

    ResultSet resultSet = null;

    try {
      // Only the first row of the result is read; any further rows with the same key are ignored.
      selectStmt_.setString(1, key);
      resultSet = selectStmt_.executeQuery();

      if (!resultSet.next()) { // no crl stored
        return null;
      } else {
        // get all information
        String url = resultSet.getString("url");
        String issuerDN = resultSet.getString("crlissuer");
        int version = resultSet.getInt("version");
        Timestamp thisUpdate = resultSet.getTimestamp("thisupdate");
        Timestamp nextUpdate = resultSet.getTimestamp("nextupdate");
        Timestamp verificationDate = resultSet.getTimestamp("verificationdate");
        byte[] signature = resultSet.getBytes("signature");
        String fileName = resultSet.getString("filename");
        String CRLIdHash = resultSet.getString("crlidhash");
        // The issuercertificate column must hold a decodable certificate. A value that does not
        // decode ends in a DBStoreException with code ":8".
        X509Certificate issuerCertificate = new X509Certificate(
            resultSet.getBytes("issuercertificate"));
        String signatureAlgorithm = resultSet.getString("signaturealgorithm");
        boolean signatureOK = resultSet.getBoolean("signatureok");
        boolean unsupCritCRLExtensions = resultSet.getBoolean("unsupcritcrlextensions");
        int crlNumber = resultSet.getInt("crlnumber");

        // The column name must match the stored schema exactly as spelled here.
        byte[] distributionPointExtension = resultSet.getBytes("distibutionpointextension");
        IssuingDistributionPoint issuingDistributionPoint = null;
        // A NULL column means the CRL had no issuing distribution point, and the entry then
        // carries null. Non-null bytes are the encoding written by updateCRLEntry.
        if (distributionPointExtension != null) {
          ASN1 dist = new ASN1(distributionPointExtension);
          issuingDistributionPoint = new IssuingDistributionPoint();
          issuingDistributionPoint.init(dist.toASN1Object());
        }

        resultSet.close();

        return new RevCertCRLDBEntry(url, version, issuerDN, thisUpdate, nextUpdate,
            verificationDate, signature, fileName, CRLIdHash, issuerCertificate,
            signatureAlgorithm, signatureOK, unsupCritCRLExtensions, crlNumber,
            issuingDistributionPoint);
      }
    } catch (SQLException sqlExc) {
      // Every SQL failure is wrapped as a DBStoreException. The suffix after the class name tells
      // the failing step apart.
      throw new DBStoreException("Could not prepare/execute statement", sqlExc, getClass()
          .getName()
          + ":7");
    } catch (CertificateException certExc) {
      throw new DBStoreException("Problems while getting the issuer certificate", certExc,
          getClass().getName() + ":8");
    } catch (CodingException codingExc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate / distribution point extension",
          codingExc, getClass().getName() + ":9");
    } catch (X509ExtensionException extExc) {
      throw new DBStoreException("Problems while getting the distribution point extension",
          extExc, getClass().getName() + ":10");
    } finally {
      closeResultSet(resultSet);
    }
  }

  /**
   * Get the CRL lifecycle for this URL.
   * 
   * @param key
   *          the key to the entry.
   * @param tid
   *          The transaction id.
   * 
   * @return the lifecycle times of the crl, or null if no crl is stored.
   * 
   * @throws DBStoreException
   *           If the operation failed.
   */
  public synchronized Set<Long> getCRLLifecycle(String key, TransactionId tid) throws DBStoreException {
    ResultSet resultSet;
    try {
      selectStmt_.setString(1, key);
      resultSet = selectStmt_.executeQuery();
      if (!resultSet.next()) { // no crl stored
        resultSet.close();
        return null;
      } else { 
        Set<Long> lifeCycle = new HashSet<Long>();
        
        // thisupdate and verificationdate must be non-NULL here, because getTime is called on them
        // unconditionally.
        Timestamp lastUpdate = resultSet.getTimestamp("thisupdate");
        Timestamp nextUpdate = resultSet.getTimestamp("nextupdate");
        Timestamp verificationTimestamp = resultSet.getTimestamp("verificationdate");
        
        lifeCycle.add(lastUpdate.getTime());
        
        if (nextUpdate != null) {
          lifeCycle.add(nextUpdate.getTime());
        } else {
          // 0 stands in for a missing nextUpdate so the set still gets one value for that slot.
          lifeCycle.add(new Long(0)); 
        }
        lifeCycle.add(verificationTimestamp.getTime());
        
        resultSet.close();
        
        if (nextUpdate != null) {
          // For example, thisUpdate 1000 and nextUpdate 4600 give a validity length of 3600 ms.
          lifeCycle.add(nextUpdate.getTime() - lastUpdate.getTime());
        } else {
          lifeCycle.add(new Long(-1));
        }
        
        return lifeCycle;
      }
    } catch (SQLException sqlExc) {
      throw new DBStoreException("Could not prepare/execute statement", sqlExc, getClass()
          .getName()
          + ":7");
    }
  }

  /**
   * @param url
   *          the URL of the CRL.
   * @param time
   *          the time to check for CRL number.
   * @param tid
   *          The transaction id.
   * @throws DBStoreException
   *           If the operation failed.
   * @return true, if the updater is obsolete.
   */
  public synchronized boolean getIsUpdaterObsolete(String url, Timestamp time, TransactionId tid)
      throws DBStoreException {
    ResultSet resultSet;
    try {
      boolean isObsolete = false;

      // Two parameters are bound, so the select statement of this table must have exactly these
      // two placeholders in this order.
      selectStmt_.setString(1, url);
      selectStmt_.setTimestamp(2, time);
      resultSet = selectStmt_.executeQuery();

      if (resultSet.next()) { // crls issued after
        // storing the crlnumbers of the rows following the first one
        HashSet crlNumbers = new HashSet();

        // Continues after the row already consumed by the check above, so that row's CRL number is
        // never added.
        while (resultSet.next()) {
          int crlNumber = resultSet.getInt("crlnumber");
          crlNumbers.add(crlNumber); // integer gets automatically autoboxed
        }

        resultSet.close();

        // The set removes duplicate CRL numbers, but one remaining value is enough to mark the
        // updater obsolete.
        if (crlNumbers.size() != 0) { // newer CRLs were issued.
          isObsolete = true;
        }
      } else {
        resultSet.close();
      }
      return isObsolete;
    } catch (SQLException sqlExc) {
      throw new DBStoreException("Could not prepare/execute statement", sqlExc, getClass()
          .getName()
          + ":7");
    }
  }

  /**
   * @param url
   *          the URL of the CRL.
   * @param issuer
   *          the issuer of the CRL.
   * @param tid
   *          The transaction id.
   * @throws DBStoreException
   *           If the operation failed.
   * @return the most recent issued CRL represented as an entry.
   */
  public synchronized RevCertCRLDBEntry getMostRecentCRL(String url, String issuer,
      TransactionId tid) throws DBStoreException {
    ResultSet resultSet = null;
    try {
      // Binding order must match the select string: with DBRevCertGetMostCurrentCRLView, parameter
      // 1 binds columnNames_[2] and parameter 2 binds columnNames_[0].
      selectStmt_.setString(1, issuer);
      selectStmt_.setString(2, url);
      resultSet = selectStmt_.executeQuery();
      // The view orders descending and limits to one row, so the row read is the newest for this
      // issuer and URL.
      if (!resultSet.next()) { // no crl stored
        return null;
      } else {

        // get all information
        String urlQuery = resultSet.getString("url");
        String issuerDN = resultSet.getString("crlissuer");
        int version = resultSet.getInt("version");
        Timestamp thisUpdate = resultSet.getTimestamp("thisupdate");
        Timestamp nextUpdate = resultSet.getTimestamp("nextupdate");
        Timestamp verificationDate = resultSet.getTimestamp("verificationdate");
        byte[] signature = resultSet.getBytes("signature");
        String fileName = resultSet.getString("filename");
        String CRLIdHash = resultSet.getString("crlidhash");
        X509Certificate issuerCertificate = new X509Certificate(
            resultSet.getBytes("issuercertificate"));
        String signatureAlgorithm = resultSet.getString("signaturealgorithm");
        boolean signatureOK = resultSet.getBoolean("signatureok");
        boolean unsupCritCRLExtensions = resultSet.getBoolean("unsupcritcrlextensions");
        int crlNumber = resultSet.getInt("crlnumber");

        byte[] distributionPointExtension = resultSet.getBytes("distibutionpointextension");
        IssuingDistributionPoint issuingDistributionPoint = null;
        if (distributionPointExtension != null) {
          ASN1 dist = new ASN1(distributionPointExtension);
          issuingDistributionPoint = new IssuingDistributionPoint();
          issuingDistributionPoint.init(dist.toASN1Object());
        }

        resultSet.close();

        return new RevCertCRLDBEntry(urlQuery, version, issuerDN, thisUpdate, nextUpdate,
            verificationDate, signature, fileName, CRLIdHash, issuerCertificate,
            signatureAlgorithm, signatureOK, unsupCritCRLExtensions, crlNumber,
            issuingDistributionPoint);
      }
    } catch (SQLException sqlExc) {
      // These codes (":21" to ":24") are shared with getNewestCRLInInterval, so a code alone does
      // not tell the two methods apart.
      throw new DBStoreException("Could not prepare/execute statement", sqlExc, getClass()
          .getName()
          + ":21");
    } catch (CertificateException certExc) {
      throw new DBStoreException("Problems while getting the issuer certificate", certExc,
          getClass().getName() + ":22");
    } catch (CodingException codingExc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate / distribution point extension",
          codingExc, getClass().getName() + ":23");
    } catch (X509ExtensionException extExc) {
      throw new DBStoreException("Problems while getting the distribution point extension",
          extExc, getClass().getName() + ":24");
    } finally {
      closeResultSet(resultSet);
    }
  }

  /**
   * 
   * @param carefulPast
   *          the time to start checking.
   * @param now
   *          the time to end checking.
   * @param url
   *          the url to check for.
   * @param issuer
   *          the issuer to check for.
   * @param tid
   *          The transaction id.
   * @return the most recent CRL storedb-data from the interval carefulPast-now.
   * @throws DBStoreException
   *           If the operation failed.
   */
  public synchronized RevCertCRLDBEntry getNewestCRLInInterval(Timestamp carefulPast,
      Timestamp now, String url, String issuer, TransactionId tid) throws DBStoreException, CertificateException {

    ResultSet resultSet = null;

    try {
      // With DBRevCertGetCRLInIntervalView, parameters 3 and 4 are inclusive bounds on
      // columnNames_[3]. The newest row in the range is returned, or null if none falls inside.
      selectStmt_.setString(1, issuer);
      selectStmt_.setString(2, url);
      selectStmt_.setTimestamp(3, carefulPast);
      selectStmt_.setTimestamp(4, now);

      resultSet = selectStmt_.executeQuery();

      if (!resultSet.next()) { // no crl stored
        return null;
      } else {

        // get all information
        String urlQuery = resultSet.getString("url");
        String issuerDN = resultSet.getString("crlissuer");
        int version = resultSet.getInt("version");
        Timestamp thisUpdate = resultSet.getTimestamp("thisupdate");
        Timestamp nextUpdate = resultSet.getTimestamp("nextupdate");
        Timestamp verificationDate = resultSet.getTimestamp("verificationdate");
        byte[] signature = resultSet.getBytes("signature");
        String fileName = resultSet.getString("filename");
        String CRLIdHash = resultSet.getString("crlidhash");
        X509Certificate issuerCertificate = new X509Certificate(
            resultSet.getBytes("issuercertificate"));
        String signatureAlgorithm = resultSet.getString("signaturealgorithm");
        boolean signatureOK = resultSet.getBoolean("signatureok");
        boolean unsupCritCRLExtensions = resultSet.getBoolean("unsupcritcrlextensions");
        int crlNumber = resultSet.getInt("crlnumber");

        byte[] distributionPointExtension = resultSet.getBytes("distibutionpointextension");
        IssuingDistributionPoint issuingDistributionPoint = null;
        if (distributionPointExtension != null) {
          ASN1 dist = new ASN1(distributionPointExtension);
          issuingDistributionPoint = new IssuingDistributionPoint();
          issuingDistributionPoint.init(dist.toASN1Object());
        }

        resultSet.close();

        return new RevCertCRLDBEntry(urlQuery, version, issuerDN, thisUpdate, nextUpdate,
            verificationDate, signature, fileName, CRLIdHash, issuerCertificate,
            signatureAlgorithm, signatureOK, unsupCritCRLExtensions, crlNumber,
            issuingDistributionPoint);
      }
    } catch (SQLException sqlExc) {
      throw new DBStoreException("Could not prepare/execute statement", sqlExc, getClass()
          .getName()
          + ":21");
    } catch (CertificateException certExc) {
      throw new DBStoreException("Problems while getting the issuer certificate", certExc,
          getClass().getName() + ":22");
    } catch (CodingException codingExc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate / distribution point extension",
          codingExc, getClass().getName() + ":23");
    } catch (X509ExtensionException extExc) {
      throw new DBStoreException("Problems while getting the distribution point extension",
          extExc, getClass().getName() + ":24");
    } finally {
      closeResultSet(resultSet);
    }
  }

  /**
   * Get the revoked certificate entry.
   * 
   * @param key
   *          the key to the entry.
   * @param tid
   *          The transaction id.
   * 
   * @return the certificate entry.
   * 
   * @throws DBStoreException
   *           If the operation failed.
   */
  public synchronized RevokedCertificateDBEntry getRevokedCertificateEntry(String key,
      TransactionId tid) throws DBStoreException {
    ResultSet resultSet;

    try {
      // Without this statement, the catch of UtilsException below would not compile, because
      // nothing else in the try block throws that checked exception.
      if (false) throw (UtilsException) null;

      selectStmt_.setString(1, key);
      resultSet = selectStmt_.executeQuery();
      if (!resultSet.next()) { // nothing stored
        resultSet.close();
        return null;
      } else {
        int reasonCode = resultSet.getInt("reasoncode");
        Timestamp revocationDate = resultSet.getTimestamp("revdate");
        boolean unsupportedCriticalExtensions = resultSet.getBoolean("unsupcritext");
        // startpos and binlength are stored as plain integers and returned unchanged in the entry.
        int startPosition = resultSet.getInt("startpos");
        int binaryLength = resultSet.getInt("binlength");
        String crlIdHash = resultSet.getString("crlidhash");
        resultSet.close();
        return new RevokedCertificateDBEntry(key, reasonCode, revocationDate,
            unsupportedCriticalExtensions, startPosition, binaryLength, crlIdHash);
      }
    } catch (SQLException sqlExc) {
      throw new DBStoreException("Could not prepare/execute statement", sqlExc, getClass()
          .getName()
          + ":7");
    } catch (UtilsException utilExc) {
      throw new DBStoreException("Could normalize issuer name", utilExc, getClass().getName()
          + ":8");
    }
  }

  /**
   * Create the create table string.
   * 
   * @return the create table string
   */
  protected abstract String getStringCreateTable();

  /**
   * The delete string is used to delete one entry from the database.
   * 
   * @return the query string.
   */
  protected abstract String getStringDelete();

  /**
   * The insertion string.
   * 
   * @return the insert sql-string.
   */
  protected abstract String getStringInsert();

  /**
   * The select string is used to get one entry from the database.
   * 
   * @return the query string.
   */
  protected abstract String getStringSelect();

  /**
   * The update string is used to update one entry in the database.
   * 
   * @return the query string.
   */
  protected abstract String getStringUpdate();

  /**
   * Get all unique urls to CRL-entries.
   * 
   * @param tid
   *          The transaction id.
   * @return The url CRL mapping.
   * 
   * @throws DBStoreException
   *           If the operation failed.
   */
  public synchronized HashMap<String, X509Certificate> getUniqueCRLUrlsEntry(TransactionId tid)
      throws DBStoreException {
    ResultSet resultSet;

    try {
      resultSet = selectStmt_.executeQuery();
      HashMap<String, X509Certificate> result = new HashMap<String, X509Certificate>();

      while (resultSet.next()) {
        String url = resultSet.getString("url");
        X509Certificate issuer;
        issuer = new X509Certificate(resultSet.getBytes("issuercertificate"));
        // If several rows share a URL, the last row read wins and earlier issuer certificates for
        // that URL are dropped.
        result.put(url, issuer);
      }

      resultSet.close();
      return result;
    } catch (SQLException sqlExc) {
      throw new DBStoreException("Could not prepare/execute statement", sqlExc, getClass()
          .getName()
          + ":7");
    } catch (CertificateException certExc) {
      throw new DBStoreException("Problems while getting the issuer certificate", certExc,
          getClass().getName() + ":27");
    }
  }

  /**
   * Initialize the prepared statements.
   * 
   * @exception DBStoreException
   *              If something went wrong.
   */
  public synchronized void initialize() throws DBStoreException {
    // The base initialization runs first. The connection is checked only after it, and only then
    // is the update statement prepared.
    super.initialize();

    if (dbConnection_ == null) {
      throw new DBStoreException("Cannot initialize prepared statements. Not connected to database.", null,
          getClass().getName() + ":1");
    }
    try {
      updateStmt_ = dbConnection_.prepareStatement(getStringUpdate());
    } catch (SQLException e) {
      // The SQLException is not passed as the cause; only its message is kept in the text.
      throw new DBStoreException("Error creating prepared statements: " + e.getMessage(),
          null, getClass().getName() + ":22");
    }
  }

  /**
   * Remove the crl from the database.
   * 
   * @param key
   *          the key of the crl to be removed.
   * @param tid
   *          The transaction id.
   * @return true if it is removed
   * @exception DBStoreException
   *              If the operation failed.
   */
  public synchronized boolean removeCRLEntry(String key, TransactionId tid)
      throws DBStoreException {
    try {
      deleteStmt_.setString(1, key);
      // Any affected-row count other than one is an error. Deleting a missing key (0 rows) throws
      // instead of returning false, so this method only ever returns true.
      if (deleteStmt_.executeUpdate() != 1) {
        log_.error(tid, 
            "exactly one row should be affected by a CRL entry delete something went wrong ", null);
        throw new DBStoreException("Problem when deleting CRL entry " + getTableName()
            + " table.", null, getClass().getName() + ":3");
      }
      return true;
    } catch (SQLException e) {
      throw new DBStoreException("Problem when deleting CRL entry " + getTableName()
          + " table.", e, getClass().getName() + ":3");
    }

  }

  /**
   * Delete the certificate from the database.
   * 
   * @param key
   *          the certificate to be removed.
   * @param tid
   *          The transaction id.
   * @return true if it is removed
   * @exception DBStoreException
   *              If the operation failed.
   */
  public synchronized boolean removeRevokedCertificateEntry(String key, TransactionId tid)
      throws DBStoreException {
    try {
      deleteStmt_.setString(1, key);
      // Same rule as removeCRLEntry: zero rows or several rows both raise a DBStoreException.
      if (deleteStmt_.executeUpdate() != 1) {
        log_.error(
            tid,
            "exactly one row should be affected when deleting a revoked certificate entry, something went wrong ",
            null);
        throw new DBStoreException("Problem when deleting revoked certificate entry "
            + getTableName() + " table.", null, getClass().getName() + ":3");
      }
      return true;
    } catch (SQLException e) {
      throw new DBStoreException("Problem when deleting revoked certificate entry "
          + getTableName() + " table.", e, getClass().getName() + ":4");
    }
  }

  /**
   * Store a crl to the database.
   * 
   * @param entry
   *          the crl entry to store.
   * @param tid
   *          The transaction id.
   * @exception DBStoreException
   *              If the operation failed.
   */
  public synchronized void storeCRLEntry(RevCertCRLDBEntry entry, TransactionId tid)
      throws DBStoreException {
    // Entries flagged as update data must go through updateCRLEntry; storeCRLEntry only inserts
    // the six base columns.
    if (entry.getIsUpdateData()) {
      log_.error(tid, "store CRL entry called with update data.", null);
      throw new DBStoreException("Error storing CRL entry, with data ment for update "
          + getTableName() + " table.", null, getClass().getName() + ":1");
    }

    try {
      // url,
      insertStmt_.setString(1, entry.getURL());
      // version
      insertStmt_.setInt(2, entry.getVersion());
      // normalized certificate.s issuers name
      insertStmt_.setString(3, NameUtils.getNormalizedName(entry
          .getIssuer()));
      // thisupdate
      insertStmt_.setTimestamp(4, entry.getThisUpdate());
      // nextupdate, can be null
      if (entry.getNextUpdate() != null) {
        insertStmt_.setTimestamp(5, entry.getNextUpdate());
      } else {
        // A missing nextUpdate is bound as an explicit SQL NULL of type TIMESTAMP, so the
        // statement gets a typed NULL.
        insertStmt_.setNull(5, java.sql.Types.TIMESTAMP);
      }
      // entryidhash
      insertStmt_.setString(6, entry.getEntryIdHash());
      insertStmt_.execute();
    } catch (SQLException e) {
      log_.error(tid, "Error during storing revoced cert entry.", e);
      throw new DBStoreException("Error adding CRL to " + getTableName() + " table.", e,
          getClass().getName() + ":1");
    } catch (UtilsException e) {
      log_.error(tid, "Error during normalization of the issuer name.", e);
      throw new DBStoreException("Error adding CRL to " + getTableName() + " table.", e,
          getClass().getName() + ":4");
    }
  }

  /**
   * Store a certificate to the database.
   * 
   * @param entry
   *          the certificate to store.
   * @param tid
   *          The transaction id.
   * @exception DBStoreException
   *              If the operation failed.
   */
  public synchronized void storeRevokedCertificateEntry(RevokedCertificateDBEntry entry,
      TransactionId tid) throws DBStoreException {
    try {
      // entryidhash
      insertStmt_.setString(1, entry.getIssuerSerialNrHash());
      // revocationdate
      insertStmt_.setTimestamp(2, entry.getRevocationDate());
      // reasoncode
      insertStmt_.setInt(3, entry.getReasonCode());
      // unsupported crit extensions
      insertStmt_.setBoolean(4, entry.getHasUnsupportedCritExtensions());
      // startposition
      insertStmt_.setInt(5, entry.getStartPosition());
      // binarylength
      insertStmt_.setInt(6, entry.getBinaryLenth());
      // crlidhash
      insertStmt_.setString(7, entry.getCRLIdentityHash());

      insertStmt_.execute();
    } catch (SQLException e) {
      log_.error(tid, "Error during storing revoced cert entry.", e);
      throw new DBStoreException("Error adding certificate to " + getTableName()
          + " table.", e, getClass().getName() + ":1");
    }
  }

  /**
   * Update a crl to the database.
   * 
   * @param entry
   *          the crl entry to store.
   * @param tid
   *          The transaction id.
   * @exception DBStoreException
   *              If the operation failed.
   */
  public synchronized void updateCRLEntry(RevCertCRLDBEntry entry, TransactionId tid)
      throws DBStoreException {
    // Only entries flagged as update data are accepted. This keeps the update path and the insert
    // path separate.
    if (!entry.getIsUpdateData()) {
      log_.error(tid, "update CRL entry called with non-update data.", null);
      throw new DBStoreException("Error updating CRL entry, non-update data for "
          + getTableName() + " table.", null, getClass().getName() + ":1");
    }

    try {
      if (false) throw (CertificateEncodingException) null;

      // verification date
      updateStmt_.setTimestamp(1, entry.getSignatureVerificationDate());

      // signature
      updateStmt_.setBytes(2, entry.getCrlSignature());

      // filename
      updateStmt_.setString(3, entry.getFileName());

      // signatureok
      updateStmt_.setBoolean(4, entry.isSignatureOk());

      // unsupported critical crl extensions
      updateStmt_.setBoolean(5, entry.getHasUnsupportedCriticalCrlExtension());

      // crlnumer
      updateStmt_.setInt(6, entry.getCrlNumber());

      // distibutionpointExtension
      if (entry.getIssuingDistributionPoint() != null) {
        // Encoded with ASN1.toByteArray; getCRLEntry decodes these bytes with new ASN1(bytes), so
        // both sides must use the same encoding.
        ASN1 dist = new ASN1(entry.getIssuingDistributionPoint().toASN1Object());
        updateStmt_.setBytes(7, dist.toByteArray());
      } else {
        // A NULL here makes the read methods return a null issuing distribution point.
        updateStmt_.setNull(7, java.sql.Types.VARBINARY);
      }

      // signaturealorithm
      updateStmt_.setString(8, entry.getSignatureAlgorithm());

      // issuercertificate
      updateStmt_.setBytes(9, entry.getIssuerCertificate().getEncoded());

      // thisupdate
      updateStmt_.setTimestamp(10, entry.getThisUpdate());

      // nextupdate, can be null
      if (entry.getNextUpdate() != null) {
        updateStmt_.setTimestamp(11, entry.getNextUpdate());
      } else {
        updateStmt_.setNull(11, java.sql.Types.TIMESTAMP);
      }

      // entryidhash
      updateStmt_.setString(12, entry.getEntryIdHash());

      // execute
      updateStmt_.execute();
    } catch (SQLException e) {
      log_.error(tid, "Error during storing revoced cert entry.", e);
      throw new DBStoreException("Error adding CRL to " + getTableName() + " table.", e,
          getClass().getName() + ":1");
    } catch (X509ExtensionException e) {
      log_.error(tid, 
          "Error during storing revoced cert entry, problem encoding the issuing distribution point.",
          e);
      throw new DBStoreException("Error adding CRL to " + getTableName() + " table.", e,
          getClass().getName() + ":2");
    } catch (CodingException e) {
      log_.error(tid, "Error during encoding of the issuing distribution point.", e);
      throw new DBStoreException("Error adding CRL to " + getTableName() + " table.", e,
          getClass().getName() + ":4");
    } catch (CertificateEncodingException e) {
      log_.error(tid, "Error during encoding of the issuer certificate.", e);
      throw new DBStoreException("Error adding CRL to " + getTableName() + " table.", e,
          getClass().getName() + ":3");
    }
  }

  /**
   * Closes the given result set, if any; a failure to close is ignored.
   */
  private static void closeResultSet(ResultSet resultSet) {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (SQLException closeExc) {
        // nothing more can be done here
      }
    }
  }

}
