/*
 * Stores CRLs as binary rows in one JDBC table, keyed by a hash of the distribution point URI and
 * the CRL's issue date, and reads them back as streams. Each public operation first checks the
 * shared connection. If it is not open, it calls initialize, which opens a connection from
 * params_, creates the table once, and prepares every statement. The operation then accepts only
 * the "crl" type and hands off to a private helper that runs one of the prepared statements. An
 * SQLException in a helper closes and drops the connection, so the next call reconnects and
 * prepares the statements again. The public operations are synchronized on the instance because
 * all calls share the connection and statement fields.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** 
 * A revocation data archive that is based on a relational database. DB access is performed
 * via JDBC.
 * All CRLs are stored in one table.
 * 
 * @see DefaultDataBaseArchiveParameters
 */
public class DataBaseArchive implements Archive {
  
  
  /**
   * @see iaik.pki.store.revocation.archive.Archive#getSupportedRevocationTypes()
   */
  public Set getSupportedRevocationTypes() {
    // The same static set, holding only "crl", is returned on every call.
    return SUPPORTED_TYPES;
  }
  
  /**
   * Creates an archive that creates the crl table on first connection only
   * if <code>createTables</code> is <code>true</code>.
   */
  DataBaseArchive(boolean createTables) {
    // With false, initialize skips the DDL and assumes the table already exists.
    this.createTables_ = createTables;
  }

  public DataBaseArchive() {
    // The table is created, if needed, when the first connection is opened.
    this.createTables_ = true;
  }
  
  /**
   * Set the database archive parameters.
   * @param parameters the parameters object to set.
   * @see DefaultDataBaseArchiveParameters
   */
  public void setParameters(DataBaseArchiveParameters parameters) {
    // Must be called before the first archive operation, because initialize reads the JDBC URL
    // from it. If it is null, the NullPointerException from initialize comes back wrapped in a
    // DBArchiveException. A change made while a connection is open has no effect until that
    // connection is closed and reopened.
    this.params_ = parameters;
  }

  /**
   * Prepares the SQL statements for adding a crl, check for availability of 
   * crl in database archive, and get crls.
   * 
   * @throws DBArchiveException when an error occurs while preparing the statements
   */
  private void prepareStatements(TransactionId transactionId) throws DBArchiveException {
    // Each method overwrites its own field. If one fails, it closes the connection and throws, so
    // the statements after it in this list are not prepared on that connection.
    prepareIsAlreadyInDBStatement(transactionId);
    prepareAddCrlStatement(transactionId);
    prepareGetCrlStatement(transactionId);
    prepareGetIssuedAfterStatement(transactionId);
    prepareDeleteOldCrlsStatement(transactionId);
    prepareGetDistributionPointStatement(transactionId);
  }
  
  /**
   * The composite primary key (uri hash, date) allows one row per distribution point per issue
   * date. The column order uri, uri_hash, date, crl must match the positional INSERT in
   * prepareAddCrlStatement. IF NOT EXISTS makes running this against an existing table harmless.
   */
  protected void createTables(Connection con, TransactionId transactionId) throws DBArchiveException {
    Statement stmt = null;
    try {
      stmt = con.createStatement();
      StringBuffer ddl = new StringBuffer();
      ddl.append("CREATE TABLE IF NOT EXISTS ");
      ddl.append(TableConstants.CRL_TABLE)
        .append(" (")
        .append(TableConstants.CRL_URI_COLUMN)
        .append(" TEXT NOT NULL, ")
        .append(TableConstants.CRL_URI_HASH_COLUMN)
        .append(" CHAR(40) NOT NULL, ")
        .append(TableConstants.CRL_DATE_COLUMN)
        .append(" TIMESTAMP NOT NULL, ")
        .append(TableConstants.CRL_CRL_COLUMN)
        .append(" BLOB, PRIMARY KEY(")
        .append(TableConstants.CRL_URI_HASH_COLUMN)
        .append(", ")
        .append(TableConstants.CRL_DATE_COLUMN)
        .append("))");
      ddl.toString();
      log_.debug(transactionId, "Creating crl database table.", null);
      stmt.execute(ddl.toString());
    } catch (SQLException e) {
      log_.error(transactionId, "Error creating crl table.", e);
      // The connection is dropped so the next call reconnects. Because initialize clears
      // createTables_ only after this returns normally, table creation is tried again on that
      // reconnect.
      closeConnection();
      throw new DBArchiveException("Error creating " + TableConstants.CRL_TABLE + " database table.", e,
          this.getClass().getName() + ":" + 16);
    } finally {
      // The statement is closed on both success and failure; errors while closing are ignored.
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          // ignore
        }
      }
    }
  }
  

  //
  // PKI SQL statement preparation methods
  //
  
  
  protected void prepareIsAlreadyInDBStatement(TransactionId transactionId) throws DBArchiveException {
    // Matches on the full URI text and the exact issue date. addCrl uses it to skip rows that
    // already exist instead of inserting a duplicate key.
    try {
      StringBuffer sql = new StringBuffer();
      sql.append("SELECT ")
      .append(TableConstants.CRL_URI_COLUMN)
      .append(" FROM ")
      .append(TableConstants.CRL_TABLE)
      .append(" WHERE ")
      .append(TableConstants.CRL_URI_COLUMN)
      .append("= ? AND ")
      .append(TableConstants.CRL_DATE_COLUMN)
      .append("= ? ");
      isAlreadyInDB_ = dbConnection_.prepareStatement(sql.toString());
    } catch (SQLException e) {
      log_.error(transactionId, "Error preparing statement for checking" +
      " if a crl is already in the database.", e);
      closeConnection();
      throw new DBArchiveException(
          "Error preparing statement for checking if a crl is already in the database.", e,
          this.getClass().getName() + ":" + 7);
    }
  }
  
  protected void prepareAddCrlStatement(TransactionId transactionId) throws DBArchiveException {
    //first: (uri, uri_hash, crl_date, crl)
    try {
      StringBuffer sql = new StringBuffer();
      // The parameters are positional (uri, uri hash, date, crl blob) and depend on the column
      // order used when the table is created.
      sql.append("INSERT INTO ").append(TableConstants.CRL_TABLE).append(" VALUES ( ? , ? , ? , ? ) ");
      addCRL_ = dbConnection_.prepareStatement(sql.toString());
    } catch (SQLException e) {
      log_.error(transactionId, "Error preparing statement for adding a crl.", e);
      closeConnection();
      throw new DBArchiveException("Error preparing statement for adding a crl", e,
          this.getClass().getName() + ":" + 8);
    }
  }
  
  protected void prepareGetCrlStatement(TransactionId transactionId) throws DBArchiveException {
    try {
      StringBuffer sql = new StringBuffer();
      // Returns the newest CRL for the URI whose date lies in the closed range [issuedAfter,
      // issuedBefore]. For example, with rows at times 10, 20 and 30 and a range of 15 to 30, DESC
      // LIMIT 1 yields the row at 30.
      sql.append("SELECT ")
         .append(TableConstants.CRL_CRL_COLUMN)      
         .append(" FROM ")
         .append(TableConstants.CRL_TABLE)
         .append(" WHERE ")
         .append(TableConstants.CRL_URI_COLUMN)
         .append("= ? AND ")
         .append(TableConstants.CRL_DATE_COLUMN)
         .append(">= ? AND ")
         .append(TableConstants.CRL_DATE_COLUMN)
         .append("<= ?")
         .append(" ORDER BY ")
         .append(TableConstants.CRL_DATE_COLUMN)
         .append(" DESC LIMIT 1");
        getCRL_ = dbConnection_.prepareStatement(sql.toString());
    } catch (SQLException e) {
      log_.error(transactionId, "Error preparing statement for getting a crl.", e);
      closeConnection();
      throw new DBArchiveException("Error preparing statement for getting a crl", e,
          this.getClass().getName() + ":" + 9);
    }
  }
  
  protected void prepareGetIssuedAfterStatement(TransactionId transactionId) throws DBArchiveException {
    try {
      StringBuffer sql = new StringBuffer();
      // Returns the oldest CRL for the URI issued at or after the given time. With rows at 10, 20
      // and 30 and issuedAfter 15, ASC LIMIT 1 yields the row at 20.
      sql.append("SELECT ")
         .append(TableConstants.CRL_CRL_COLUMN)    
         .append(" FROM ")
         .append(TableConstants.CRL_TABLE)
         .append(" WHERE ")
         .append(TableConstants.CRL_URI_COLUMN)
         .append("= ? AND ")
         .append(TableConstants.CRL_DATE_COLUMN)
         .append(">= ?") 
         .append(" ORDER BY ")
         .append(TableConstants.CRL_DATE_COLUMN)
         .append(" ASC LIMIT 1");
        getIssuedAfterCRL_ = dbConnection_.prepareStatement(sql.toString());
    } catch (SQLException e) {
      log_.error(transactionId, "Error preparing statement for getting a crl.", e);
      closeConnection();
      throw new DBArchiveException("Error preparing statement for getting a crl", e,
          this.getClass().getName() + ":" + 9);
    }
  }
  
  protected void prepareDeleteOldCrlsStatement(TransactionId transactionId) throws DBArchiveException {
    try {
      StringBuffer sql = new StringBuffer();
      // Deletes rows for all distribution points at once. The comparison is strict, so a row dated
      // exactly at the cutoff is kept.
      sql.append("DELETE FROM ")
         .append(TableConstants.CRL_TABLE)
         .append(" WHERE ")
         .append(TableConstants.CRL_DATE_COLUMN)
         .append("< ?");
        deleteOldCRLs_ = dbConnection_.prepareStatement(sql.toString());
    } catch (SQLException e) {
      log_.error(transactionId, "Error preparing statement for deleting old crls.", e);
      closeConnection();
      throw new DBArchiveException("Error preparing statement for deleting old crls.", e,
          this.getClass().getName() + ":" + 10);
    }
  }
  
  protected void prepareGetDistributionPointStatement(TransactionId transactionId) throws DBArchiveException {
    try {
      StringBuffer sql = new StringBuffer();
      // Reads the URI of every row; one URI archived at several dates appears several times, and
      // queryDistributionPoints folds these into a set.
      sql.append("SELECT ")
         .append(TableConstants.CRL_URI_COLUMN)      
         .append(" FROM ")
         .append(TableConstants.CRL_TABLE);
      getDistributionPoints_ = dbConnection_.prepareStatement(sql.toString());
    } catch (SQLException e) {
      log_.error(transactionId, "Error preparing statement for selecting distribution points.", e);
      closeConnection();
      throw new DBArchiveException("Error preparing statement for getting distribution points.", e,
          this.getClass().getName() + ":" + 6);
    }
  }
  
  /**
   * Reports true only when a connection exists and isClosed returns false. If isClosed throws, the
   * reference is dropped without being closed, so the next initialize opens a fresh connection.
   */
  protected boolean isConnected() {
    boolean connected = false;
    if (dbConnection_ != null) {
      try {
        if (!dbConnection_.isClosed()) connected = true;
      } catch (SQLException e) {
        dbConnection_ = null;
      }
    }
    return connected;
    
  }
  
  /**
   * An open connection is reused and the method returns early without preparing the statements
   * again. Otherwise a new connection is opened and the steps below run on it.
   */
  protected void initialize(TransactionId transactionId) throws DBArchiveException {
    try {
      if (dbConnection_ == null) {
        dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl()); 
      } else {
        try {
          if (!dbConnection_.isClosed()) {
            return;
          } else {
            dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl()); 
          }
        } catch (SQLException e) {
          // If the state of the old connection cannot be read, a replacement is opened anyway.
          dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());        
        }
      }
    } catch(Exception e) {
      log_.debug(transactionId, "Error while initializing database archive.", e);
      dbConnection_ = null;
      throw new DBArchiveException("Error while initializing database archive.", e,
          this.getClass().getName() + ":" + 5);
    }
    // perform create tables on first connection
    if (createTables_) {
      createTables(dbConnection_, transactionId);
      createTables_ = false;
    }
    // prepare all needed Statements.
    prepareStatements(transactionId);          
  }
  
  
  
  /**
   * @see Archive#add(String, String, byte[], Date, Collection, TransactionId)
   */
  public synchronized void  add(String type, String distributionPoint, byte[] crl, Date issueDate, Collection rawData, TransactionId transactionId) throws ArchiveException {
    // Only type, distributionPoint and issueDate are checked for null here.
    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }
    if (distributionPoint == null) {
      throw new NullPointerException("Argument \"distributionPoint\" must not be null.");
    }
    if (issueDate == null) {
      throw new NullPointerException("Time must not be null");
    }
    // Opens the connection lazily on first use or after an earlier SQL error dropped it.
    if (!isConnected()) {
      initialize(transactionId);
    }
    // The type is compared case-sensitively, so only the exact string "crl" is accepted.
    if (type.equals("crl")) {
      addCrl(distributionPoint, crl, issueDate, transactionId);
    } else {
      throw new ArchiveException("Unknown Revocation Source Type", null,
          this.getClass().getName() + ":" + 2);
    }
  }
  
  
  private synchronized void addCrl(String distributionPoint, byte[] crl, Date issueDate, TransactionId transactionId) throws ArchiveException {
    try {
      // Check first, then insert: a second add with the same URI and the same millisecond issue
      // date writes nothing and logs at debug level, so repeated adds do not raise key errors.
      isAlreadyInDB_.setString(1, distributionPoint);
      isAlreadyInDB_.setTimestamp(2, new Timestamp(issueDate.getTime()));
      ResultSet rs = isAlreadyInDB_.executeQuery();
      if (!rs.next()) {
        addCRL_.setString(1, distributionPoint);
        // The URI hash is the key column stored next to the full URI text.
        addCRL_.setString(2, hashURI(distributionPoint));
        addCRL_.setTimestamp(3, new Timestamp(issueDate.getTime()));
        addCRL_.setBytes(4, crl);
        log_.debug(transactionId, "Adding crl to database archive.", null);
        addCRL_.execute();
      } else {
        log_.debug(transactionId, new StringBuffer("Record (")
            .append(distributionPoint)
            .append(", ")
            .append(issueDate)
            .append(") already in DB").toString(), null);
      }
    } catch(SQLException e){
      // SQL failures drop the connection so the next call reinitializes. A missing SHA1 digest,
      // caught below, leaves the connection open.
      closeConnection();
      throw new ArchiveException("Error while executing Add-Distribution-Point Query", e,
          this.getClass().getName() + ":" + 11);      
    } catch (NoSuchAlgorithmException e) {
      throw new ArchiveException("Error while executing Add-Distribution-Point Query", e,
          this.getClass().getName() + ":" + 12);
    }
  }

  
  /**
   * @see iaik.pki.store.revocation.archive.Archive#deleteOldArchiveEntries(String, java.util.Date, TransactionId)
   */
  public synchronized void deleteOldArchiveEntries(String type, Date olderThan, TransactionId transactionId)
  throws ArchiveException {
    // olderThan is required because it becomes the single cutoff parameter of the delete
    // statement.
    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }
    if (olderThan == null) {
      throw new NullPointerException("Argument \"olderThan\" must not be null.");
    }
    if (!isConnected()) {
      initialize(transactionId);
    }
    // Dispatches on the same case-sensitive "crl" type as add.
    if (type.equals("crl")) {
      deleteCrlsOlderThan(olderThan, transactionId);
    } else {
      throw new ArchiveException("Unknown Revocation Source type.", null,
      this.getClass().getName() + ":" + 4);
    }
  }
  
  
  private synchronized void deleteCrlsOlderThan(Date olderThan, TransactionId transactionId)  throws ArchiveException {
    try {
      // The cutoff is converted to a JDBC Timestamp with millisecond precision.
      deleteOldCRLs_.setTimestamp(1, new Timestamp(olderThan.getTime()));
      log_.debug(transactionId, new StringBuffer("Deleting crls older than ").append(olderThan).append(".").toString(), null);
      deleteOldCRLs_.execute();
    } catch(SQLException e){
      // After a failed delete, the connection is closed and the next call starts from initialize.
      closeConnection();
      throw new ArchiveException("Error while executing Delete-Old-DistributionPoints-Query", e,
          this.getClass().getName() + ":" + 13);
    }
  }
  
  /**
   * @see iaik.pki.store.revocation.archive.Archive#get(String, String, Date, Date, TransactionId)
   */
  public synchronized InputStream get(String type, String distributionPoint, Date issuedAfter, Date issuedBefore, TransactionId TransactionId) throws ArchiveException {
    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }
    if (distributionPoint == null) {
      throw new NullPointerException("Argument \"distributionPoint\" must not be null.");
    }
    // issuedBefore may be null; it selects the open-ended query in queryCrl.
    if (issuedAfter == null) {
      throw new NullPointerException("Argument \"issuedAfter\" must not be null.");
    }    
    if (!isConnected()) {
      initialize(TransactionId);
    }
    // Returns null when no archived CRL matches.
    if (type.equals("crl")) {
      return queryCrl(distributionPoint, issuedAfter, issuedBefore, TransactionId);
    } else {
      throw new ArchiveException("Unknown Revocation Source type.", null,
          this.getClass().getName() + ":" + 3);
    }
  }
  
  /**
   * Get the crl matching the given distributionPoint, and which was issued in 
   * the timespan issuedAfter to issuedBefore. If issuedBefore is <tt>null</tt>,
   * the earliest crl issued at or after issuedAfter is returned.
   * 
   * @param distributionPoint distribution point of the wanted crl
   * @param issuedAfter the date "issuedAfter"
   * @param issuedBefore the date "issuedBefore"
   * @return an InputStream from which the crl DER encoded can be read, or <tt>null</tt> if
   * no crl with attribute distributionPoint and in the timespan can be found.
   * @throws ArchiveException if an error occurs while executing the db query.
   */
  private synchronized InputStream queryCrl(String distributionPoint, Date issuedAfter, Date issuedBefore, TransactionId TransactionId) throws ArchiveException {
    ResultSet rs;
    try {
      // A null upper bound picks the ascending, open-ended statement; otherwise the descending
      // range statement is used. The two therefore choose opposite ends of their ranges.
      if (issuedBefore == null) {
        getIssuedAfterCRL_.setString(1, distributionPoint);
        getIssuedAfterCRL_.setTimestamp(2, new Timestamp(issuedAfter.getTime()));
        rs = getIssuedAfterCRL_.executeQuery();  
      } else {
        getCRL_.setString(1, distributionPoint);
        getCRL_.setTimestamp(2, new Timestamp(issuedAfter.getTime()));
        getCRL_.setTimestamp(3, new Timestamp(issuedBefore.getTime()));
        rs = getCRL_.executeQuery();
      }
      ByteArrayInputStream bis = null;
      // Only the first row is read; both statements already limit the result to one row.
      if (rs.next()) {
        // The blob is read by column name into a byte array, and the stream returned wraps that
        // array.
        byte[] crlBytes = rs.getBytes(TableConstants.CRL_CRL_COLUMN);
        bis = new ByteArrayInputStream(crlBytes);
      } 
      return bis;
    } catch(SQLException e){
      closeConnection();
      throw new ArchiveException("Error while executing Get-DistributionPoints-Query", e,
          this.getClass().getName() + ":" + 15);
    }
  }
  
  /**
   * @see iaik.pki.store.revocation.archive.Archive#getArchiveType()
   */
  public String getArchiveType() {
    // Fixed identifier returned for this archive kind.
    return "database";
  }
  
  

  /**
   * Gets all distributionPointsURIs from which a crl received by means of this archive was issued.
   * 
   * @return a {@link Set} containing all distribution point URIs of archived CRLs of the given
   * type.
   */ 
  public synchronized Set getDistributionPoints(String type, TransactionId TransactionId) throws ArchiveException {
    // Unlike the other public methods, type is not null-checked first; a null type throws
    // NullPointerException from the equals call below.
    if (!isConnected()) {
      initialize(TransactionId);
    }
    if (type.equals("crl")) {
      return queryDistributionPoints(TransactionId);
    } else {
      throw new ArchiveException("Unknown Revocation Source type.", null,
          this.getClass().getName() + ":" + 1);
    }
  }
  
  /**
   * Gets all distributionPointsURIs from which a crl received by means of this archive was issued.
   * 
   * @return a {@link Set} containing all distribution point URIs of archived CRLs.
   * @throws ArchiveException if an error occurs while executing the database query. 
   */ 
  private synchronized Set queryDistributionPoints(TransactionId transactionId) throws ArchiveException {
    try {
      // Scans the whole table. An empty table gives an empty set, and each distinct URI appears
      // once.
      ResultSet rs = getDistributionPoints_.executeQuery();
      HashSet distributionPoints = new HashSet();
      while (rs.next()) {
        distributionPoints.add(rs.getString(TableConstants.CRL_URI_COLUMN));
      }
      return distributionPoints;
    } catch(SQLException e){
      closeConnection();
      throw new ArchiveException("Error while executing Get-DistributionPoints-Query", e,
          this.getClass().getName() + ":" + 14);
    }
  }
  
  
  protected String hashURI(String distPointURI) throws NoSuchAlgorithmException {
    // The algorithm name "SHA1" is looked up through the installed JCA providers, and
    // NoSuchAlgorithmException is thrown if none supplies it.
    MessageDigest  digest = MessageDigest.getInstance("SHA1");
    // The URI is turned into bytes with the platform default charset before hashing.
    byte[] hash = digest.digest(distPointURI.getBytes());
    // Util.toString with an empty separator turns the digest into the text stored in the uri hash
    // column.
    return Util.toString(hash, "");
  }
  
  protected void closeConnection() {
    if (dbConnection_ != null) {
      try {
        // Errors while closing are ignored, because the reference is dropped either way.
        dbConnection_.close();
      } catch (SQLException e) {
        // ignore
      }
    }
    // A null connection makes isConnected false, so the next public call runs initialize and
    // prepares the statements again.
    dbConnection_ = null;
  }
  
  /**
   * Single connection shared by all operations; null when none is open or after an error.
   */
  protected Connection dbConnection_;

  /**
   * True until table creation has succeeded once on a connection.
   */
  protected boolean createTables_ = false;

  /**
   * Source of the JDBC URL read by initialize.
   */
  protected DataBaseArchiveParameters params_;
  
  /**
   * Positional insert of uri, hash, date and blob.
   */
  protected PreparedStatement addCRL_;
  
  /**
   * Newest CRL within a closed date range.
   */
  protected PreparedStatement getCRL_;
  
  /**
   * Oldest CRL at or after a date.
   */
  protected PreparedStatement getIssuedAfterCRL_;
  
  /**
   * Deletes rows older than a cutoff for all distribution points.
   */
  protected PreparedStatement deleteOldCRLs_;
  
  /**
   * Selects the URI of every row.
   */
  protected PreparedStatement getDistributionPoints_;
  
  /**
   * Exact (uri, date) existence check used before each insert.
   */
  protected PreparedStatement isAlreadyInDB_;

  /**
   * Contains only "crl", the one type the dispatching methods accept.
   */
  protected static final Set SUPPORTED_TYPES = new HashSet(Arrays.asList(new String[] {
    "crl" }));
  
  /**
   * Logger named "pki", shared by this class and subclasses.
   */
  protected static Log log_ = LogFactory.getLog("pki");
}
