package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.tables.DBAbstractCertTable;
import iaik.pki.store.certstore.database.tables.DBCertTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.DBTrustTable;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.database.DBTrustSelector;
import iaik.pki.store.truststore.database.tsl.TSLDBStoreHandler;
import iaik.pki.store.truststore.database.tsl.TSLDBTrustTable;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements the database access to the data bases used with the
 * pki's db modules.
 */

public class DBStore{

  /**
   * default fetch size 
   */
  public static final int DEFAULT_FETCH_SIZE = 0;
  
  /**
   * pki property key for fetch size
   */
  public static final String FETCH_SIZE_KEY = "DBStore.FetchSize";
  
  /**
   * fetch size
   */
  public static final int FETCH_SIZE = Configurator.getPKIPropertyAsInt(
      FETCH_SIZE_KEY,
      DEFAULT_FETCH_SIZE);
  
  /**
   * the static log instance
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * the db connection
   */
  public Connection dbConnection_ = null;

  /**
   * tables used in store an tracing status
   */
  public Map tablesUsed_ = null;

  /**
   * implementation specific
   */
  public DBStoreHandler dbHandler_ = null;

  /**
   * cert table
   */
  protected DBCertTable certTable_ = null;

  /**
   * trust table
   */
  protected DBTrustTable trustTable_ = null;

  /**
   * default constructor
   */
  public DBStore() {
    // Leaves handler and tables unset. setDBHandler supplies only a handler, not the tables.
    super();
  }

  /**
   * @param dbHandler
   *          the databse config handler
   */
  public DBStore(final DBStoreHandler dbHandler, final TransactionId transId) throws DBStoreException {

    super();

    if (dbHandler == null) {
      throw new NullPointerException("DB connection handler mustn't be null");
    }

    this.dbHandler_ = dbHandler;
    tablesUsed_ = dbHandler.getDBTables();
    // The cert table under "pkim_certs" is the only table this store requires.
    this.certTable_ = (DBCertTable) this.tablesUsed_.get("pkim_certs");

    // A TSL handler takes its trust table from "pkim_trust_tsl", any other handler from
    // "pkim_trust". The trust table may be absent, and every trust method checks for that first.
    if (this.dbHandler_ instanceof TSLDBStoreHandler) {
      this.trustTable_ = (DBTrustTable) this.tablesUsed_.get("pkim_trust_tsl");
    } else {
      this.trustTable_ = (DBTrustTable) this.tablesUsed_.get("pkim_trust");
    }

    // Only a missing cert table fails construction; a missing trust table fails later, on first
    // trust access.
    if (this.certTable_ == null) {
      throw new DBStoreException("No proper cert table found.", null, this.getClass().getName() + ":1");
    }
  }

  /**
   * Helper method for getting the cert ID from a certificate object.
   * @param cert the certificate to extract the ID from 
   * @return the sha fingerprint as String
   */
  public static String getCertificateId(X509Certificate cert) {
    // The ID is the SHA fingerprint as an unseparated string. Lookup, removal and trust rows all
    // use this ID, so it must match the form used when storing. A null certificate throws
    // NullPointerException.
    return getCertificateId(cert.getFingerprintSHA());
  }

  public static String getCertificateId(final byte[] sfHash) {
    return Util.toString(sfHash, 0, sfHash.length, "");
  }

  /**
   * Check if a certificate (represented by the passed hash) is already in the
   * DataBase-Store.
   * @param cert X509Certificate object to work on
   * @param id  cert unique ID (hash)
   * @param transId used by pki logger e.g. use of log4j allows to indentify single connection and transactions
   * @return true if the certificate is already in the store; false otherwise
   * @throws DBStoreException
   * @throws NullPointerException
   *           if the certificate is null
   */
  protected boolean containsCertificate(final X509Certificate cert, final String id, final TransactionId transId) throws DBStoreException {

    // Without a cert table no lookup is possible, so this throws instead of answering false.
    if (this.certTable_ == null) {
      throw new DBStoreException("Database store not yet initialized (contains no certificate table).", null, this.getClass().getName() + ":15");
    }
    
    boolean returnValue = false;

    ExactCertSelector query = new ExactCertSelector(cert, id);
    /*
     * we return a set of certificates
     */
    X509Certificate[] certs = this.certTable_.getCertificates(query, transId);

    /*
     * there should be at most one; more indicate an inconsistent data base
     */
    if ((certs != null) && (certs.length != 0)) {
      
      // More than one row for one hash is reported as an inconsistency rather than counted as
      // contained.
      if (certs.length != 1) {
        throw new DBStoreException(
            "Data base inconsistency. Certificate (subjectDN: \"" + cert.getSubjectDN().getName()
                + "\" + serial number: \"" + cert.getSerialNumber() + "\") is included " +  certs.length
                +" times for the cert hash \"" + query.getIndex() + "\" in the data base.",
            null,
            this.getClass().getName() + ":16");
      }
      
      returnValue = true;
    }
    
    return returnValue;
  }

  /**
   * @param tableName
   *          the name of the table
   * @return the amout of certs in the table determined by its name
   */
  public synchronized int getCertNumber(final String tableName, final TransactionId transId) throws DBStoreException {
    
    // An unknown table name gives a null table. The resulting NullPointerException is caught below
    // and wrapped as ":14".
    initialize(transId);
    
    int returnValue = 0;
    Statement stmt = null;
    
    try {
      ResultSet rs;

      /*
       * get the table deterimined by parameter value
       */
      DBTable table = (DBTable) this.tablesUsed_.get(tableName);
      stmt = this.dbConnection_.createStatement();
      rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table.getTableName());
      
      // An empty result leaves the count at 0.
      if (rs.next()) {
        returnValue = rs.getInt(1);
      }
    } catch (Exception ex) {
      throw new DBStoreException("Cannot determine table size", ex, this.getClass().getName() + ":14");
    } finally {
      if (stmt != null) {
        try {
          // closing the statement also closes its result set
          stmt.close();
        } catch (SQLException ex) {
          log_.debug(null, "Could not close statement.", ex);
        }
      }
    }
    
    return returnValue;
}
  
  /**
   * @param selector
   *          the certificate selector
   * @param transId the transaction id
   * @return the matching certificate array
   * @throws DBStoreException
   */
  public synchronized X509Certificate[] getCertificates(DBCertSelector selector, TransactionId transId) throws DBStoreException {
    
    // The connection is set up before the selector is checked, so even a null selector opens the
    // connection.
    initialize(transId);
    
    X509Certificate[] returnCerts = null;
    ArrayList tmp = new ArrayList();
    
    if (selector == null) {
      throw new DBStoreException("Cert selector not supported by DBCertStore.", null, this.getClass().getName() + ":3");
    }
    
    /*
     * regular selector
     */
    DBAbstractCertTable certTable = (DBAbstractCertTable)this.tablesUsed_.get(selector.getSelectorName());
    // With no table under the selector name, every table is queried and the results are
    // concatenated without removing duplicates. Every map value must then be a DBAbstractCertTable
    // returning a non-null array.
    if (certTable == null) {
      /*
       * no table for this selector: query all tables
       */
      Iterator i = this.tablesUsed_.values().iterator();
      while (i.hasNext()) {
        DBAbstractCertTable currentCertTable = (DBAbstractCertTable)i.next();
        X509Certificate[] currentCerts = currentCertTable.getCertificates(selector, transId);
        for (int j = 0; j < currentCerts.length; j++) {
          tmp.add(currentCerts[j]);
        }
      }
      returnCerts = (X509Certificate[])tmp.toArray(new X509Certificate[tmp.size()]);
    } else {
      /*
       * delegate to special table 
       */
      returnCerts = certTable.getCertificates(selector, transId);
    }
    return returnCerts;
  }

  
  public DBStoreHandler getDBStoreHandler() {
    return this.dbHandler_;
  }

  /**
   * Returns the trusted certificates for the given id from the trust table.
   * @param transId the transaction id
   * @return the trusted certificates
   */
  public synchronized X509Certificate[] getTrustedCertificates(String caId, TransactionId transId) throws DBStoreException {
    
    // The trust table is checked before connecting, so a store without one fails without opening a
    // connection.
    if (this.trustTable_ == null) {
      throw new DBStoreException("No trust table found within database.", null, this.getClass().getName() + ":5");
    }
    
    initialize(transId);
    
    try {
      DBTrustSelector selector = new DBTrustSelector(caId);
      return this.trustTable_.getCertificates(selector, transId);
    } catch (CertStoreException ex) {
      log_.error(transId, "Error while getting trusted certs", ex);
      // Dropping the connection makes isConnected() false, so the next initialize() connects
      // again. The same is done after every failed trust operation.
      this.dbConnection_ = null;
      throw new DBStoreException("Error accessing DB", ex, this.getClass().getName() + ":4");
    }
  }

  /**
   * initializes the db connection
   * @param transId can be used to trace different connects and transactions
   */
  protected synchronized void initialize(TransactionId transId) throws DBStoreException {
      
    // initDatabase runs again each time no open connection is held, including after a connection
    // was dropped.
    if (!isConnected()) {
      /*
       * not connected yet: set up database and connection
       */
      this.dbHandler_.initDatabase(transId);
      this.dbConnection_ = this.dbHandler_.getDBConnection(transId);

      if (this.dbConnection_ == null) {
        throw new DBStoreException("Could not establish database connection", null, this.getClass().getName()
            + ":2");
      }
    }
  }

  /**
   * Check if the passed certificate(hash) is trusted.
   * @param cert X509Certificate object to work on
   * @param id  cert unique ID (hash)
   * @return the trust store result for the certificate
   * @throws DBStoreException
   */
  public synchronized TrustStoreResult isCertificateTrusted(final X509Certificate cert, final String id, final TransactionId transId)
      throws DBStoreException {
    
    if (this.trustTable_ == null) {
      throw new DBStoreException("No trust table found within database.", null, this.getClass().getName() + ":7");     
    }
    
    initialize(transId);
    
    TrustStoreResult returnValue = null;
    
    try {
      /*
       * make the id a String
       */
      String certId = getCertificateId(cert);
      /*
       * delegate
       */
      returnValue = this.trustTable_.isCertificateTrusted(certId, id, transId);     
      
    } catch (final Exception ex) {
      this.dbConnection_ = null;
      throw new DBStoreException("Cannot access trust table", ex, this.getClass().getName() + ":6");
    }
    return returnValue;
  }
  
  /**
   * Check if the passed certificate(hash) is trusted.
   * @param cert X509Certificate object to work on
   * @param id  cert unique ID (hash)
   * @param checkTime the time reference for timestamp checks
   * @return the trust store result for the certificate
   * @throws DBStoreException
   */
  public synchronized TrustStoreResult isCertificateTrusted(final X509Certificate cert, final String id, final Date checkTime, final TransactionId transId)
      throws DBStoreException {
    
    if (this.trustTable_ == null) {
      throw new DBStoreException("No trust table found within database.", null, this.getClass().getName() + ":7");
    }
    
    TrustStoreResult returnValue = null;
      
    // Only a TSL trust table honours checkTime; any other trust table ignores it and gets the
    // check without a time.
    if (this.trustTable_ instanceof TSLDBTrustTable) {
      
      initialize(transId);
      
      try {
        String certId = getCertificateId(cert);
        returnValue = ((TSLDBTrustTable)this.trustTable_).isCertificateTrusted(certId, id, checkTime, transId);
      } catch (final Exception ex) {
        this.dbConnection_ = null;
        throw new DBStoreException("Cannot access trust table", ex, this.getClass().getName() + ":6");
      }
    } else {
      
      // delegate
      returnValue = isCertificateTrusted(cert, id, transId);
    }
    return returnValue;
  }
  
  /**
   * checks wether an open connection is available
   */
  protected synchronized boolean isConnected() {
    boolean returnValue = false;
    
    if (this.dbConnection_ != null) {
      try {
        // A failing isClosed() is treated as disconnected, and the connection reference is
        // cleared.
        if (!this.dbConnection_.isClosed()) {
            returnValue = true;
        }
      } catch (final SQLException ex) {
          this.dbConnection_ = null;
      }
    }
    
    return returnValue;
  }

  /**
   * Removes the given certificate from all tables.
   * @return <code>true</code> if the certificate is no longer in the store
   */
  public synchronized boolean removeCertificate(final X509Certificate cert, final TransactionId transId)
      throws DBStoreException {

    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    String certID = getCertificateId(cert);
    
    boolean returnValue = false;
    initialize(transId);

    try {
    
      // A certificate that is not stored counts as removed, so the result is true.
      if (!containsCertificate(cert, certID, transId)) {
        /* 
         * cert not in db, all elements removed
         */
        returnValue = true;
        log_.debug(transId, "Certificate not in db.", null);
        
      } else {
      
        // Auto-commit is switched off so that the dependent rows and the certificate row are
        // removed in one transaction.
        this.dbConnection_.setAutoCommit(false);
  
        /*
         * remove id from tables
         */
        Iterator i = this.tablesUsed_.values().iterator();
        while (i.hasNext()) {
          
          DBAbstractCertTable table = (DBAbstractCertTable) i.next();
          // The cert table is skipped here and handled last, so dependent rows, trust rows
          // included, go first.
          if (!(table instanceof DBCertTable)) {
              table.removeCertificate(certID, transId);
          }
        }
        /*
         * remove cert from table
         */
        if (this.certTable_.removeCertificate(certID, transId) == 1) {
          this.dbConnection_.commit();
          this.dbConnection_.setAutoCommit(true);
          returnValue = true;
        } else {
          /*
           * problems
           */
          log_.error(transId, "Removing certificate failed.", null);
          rollBack(true, transId);
        }
      }
    } catch (final Exception ex) {
      
      log_.error(transId, "Removing certificate failed.", ex);
      // Errors are logged and rolled back but not rethrown, so the caller sees false. Only a
      // failed rollback raises an exception.
      rollBack(true, transId);
    }
    return returnValue;
  }

  /**
   * rollback util performed with exception handling
   * @param autoCommit new autocommit default 
   */
  protected void rollBack(final boolean autoCommit, TransactionId transId) throws DBStoreException {
    
    try {
      log_.error(transId, "Rollback transaction.", null);
      this.dbConnection_.rollback();
      // Auto-commit is restored to the given value. If the rollback itself fails, the connection
      // is dropped.
      this.dbConnection_.setAutoCommit(autoCommit);
    } catch (SQLException ex) {
      this.dbConnection_ = null;
      
      log_.error(transId, "Could not rollback transaction.", ex);
      throw new DBStoreException("Could not rollback transaction.", ex, this.getClass().getName() + ":17");
    }
  }
  
  /**
   * Set the given certificate as trusted. If the certificate is not already
   * included inside the store, it will be inserted.
   * @param cert X509Certificate object to work on
   * @param id  cert unique ID (hash)
   * @throws DBStoreException
   */
  public synchronized void setCertificateTrusted(final X509Certificate cert, final String id, final TransactionId transId)
      throws DBStoreException {

    /*
     * insert cert into the store, then mark it as trusted
     */
    this.storeCertificate(cert, transId);
    // The certificate is stored and committed before the trust table is checked. Without a trust
    // table, the insert stays and the call then throws.
    String certId = getCertificateId(cert);
    
    if (this.trustTable_ == null) {
      throw new DBStoreException("No trust table found within database.", null, this.getClass().getName() + ":9");
    }
      
    initialize(transId);
    
    try {
      
      this.trustTable_.setCertificateTrusted(certId, id, transId);
      
    } catch (final Exception ex) {
      this.dbConnection_ = null;
      throw new DBStoreException("Cannot update trust table", ex, this.getClass().getName() + ":8");
    }
  }
  
  /**
   * Set the given certificate as <b>un</b>trusted. 
   * @param cert X509Certificate object to work on
   * @param id  cert unique ID (hash)
   * @throws DBStoreException
   */
  public synchronized void setCertificateUntrusted(final X509Certificate cert, final String id, final TransactionId transId)
      throws DBStoreException {
    
    if (this.trustTable_ == null) {
      throw new DBStoreException("No trust table found within database.", null, this.getClass().getName() + ":12");
    }
      
    initialize(transId);
    
    try {
      String certId = getCertificateId(cert);
      
      // This exception is thrown inside the try, so the catch below rewraps it as ":11" and drops
      // the connection.
      if (!containsCertificate(cert, certId, transId)) {
        throw new DBStoreException("Certificate not in DB", null, this.getClass().getName() + ":10");
      }
      
      this.trustTable_.setCertificateUntrusted(certId, id, transId);
      
    } catch (final Exception ex) {
      this.dbConnection_ = null;
      throw new DBStoreException("Cannot update trust table", ex, this.getClass().getName() + ":11");
    }
  }  

  /**
   * @param dbHandler
   *          implements access to db
   */
  public void setDBHandler(final DBStoreHandler dbHandler) {
    
    if (dbHandler == null) {
      throw new NullPointerException("connection handler must not be null");
    }
    
    // Tables and the cert table are not refreshed; they still come from the handler given to the
    // constructor.
    this.dbHandler_ = dbHandler;
  }

  /**
   * Check if store contains the given certificate. If not it will be added.
   * @param cert X509Certificate object to work on
   * @throws DBStoreException
   */
  public synchronized void storeCertificate(final X509Certificate cert, final TransactionId transId)
      throws DBStoreException {

    initialize(transId);
    
    try {
      String certId = getCertificateId(cert);
      if (!containsCertificate(cert, certId, transId)) {

        // Auto-commit is off so that the cert row and its dependent rows are committed together.
        this.dbConnection_.setAutoCommit(false);
        
        /*
         * insert certificate to cert table
         */
        this.certTable_.storeCertificate(cert, certId, transId);
        
        /*
         * insert cert id to table
         */
        Iterator i = this.tablesUsed_.values().iterator();
        while (i.hasNext()) {
          
          DBAbstractCertTable table = (DBAbstractCertTable) i.next();
          /*
           * dont insert cert info twice or trust info
           */
          if (!(table instanceof DBTrustTable) && !(table instanceof DBCertTable)) {
            // Trust tables and the cert table are excluded: the cert row was written above, and
            // trust rows are only set through setCertificateTrusted.
            table.storeCertificate(cert, certId, transId);
          }
        }
      
        this.dbConnection_.commit();
        // Auto-commit is turned back on only after a successful commit. The failure path restores
        // it through rollBack(true).
        this.dbConnection_.setAutoCommit(true);
        
      } else {
        
        log_.debug(transId, "Certificate already in db.", null);
      }
      
    } catch (final Exception ex) {
      
      log_.error(transId, "Certificate insertion failed", ex);
      // Any failure rolls back, then rethrows as ":13". A failing rollback throws ":17" instead.
      rollBack(true, transId);
      throw new DBStoreException("Could not store certificate.", ex, this.getClass().getName() + ":13");
    }
  }
}
