/*
 * Base handler for the revocation store's database: it turns the placeholder tables configured in
 * the parameters into concrete table objects, connects, and makes sure the six revcert_ tables and
 * views exist. initDatabase drives the sequence: obtain the connection, call connectTables, list
 * the existing names through getTablesInDB, create the absent ones with createMissingTables
 * (falling back to createTables on failure), then call initTables. Dialect subclasses override
 * getFinalTables and getTablesInDB, and may override createTables. All of them work on the
 * dbConnection_ and tables_ fields inherited from DefaultDBStoreHandler.
 */
package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DefaultDBStoreHandler;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages the database tables of the revocation store.
 */
class DBCrlStoreHandler extends DefaultDBStoreHandler {

  /**
   * Name pattern of the REVCERT store tables
   * 
   */
  public static String TABLE_NAME_PATTERN = "revcert_%";


  /**
   * Fallback that initDatabase uses when createMissingTables throws. It acquires a connection and
   * logs an error instead of throwing when dbConnection_ stays null, so a failed connection leaves
   * the tables uncreated without any exception.
   */
  protected void createTables(TransactionId transId_) throws DBStoreException {

    log_.debug(transId_, "Creating database tables.", null);
    // The return value is discarded; the null check below reads the dbConnection_ field.
    getDBConnection(transId_);

    if (dbConnection_ == null) {
      log_.error(transId_, "Cannot establish database connection to: " + this.jdbcUrl_, null);
    } else {

      if (tables_.get("revcert_crldown") == null) {
        ((DBTable) tables_.get("revcert_crldown")).createTable();
      }
      if (tables_.get("revcert_revcerts") == null) {
        ((DBTable) tables_.get("revcert_revcerts")).createTable();
      }
      if (tables_.get("revcert_crlintervalview") == null) {
        ((DBTable) tables_.get("revcert_crlintervalview")).createTable();
      }
      if (tables_.get("revcert_crllifecycleview") == null) {
        ((DBTable) tables_.get("revcert_crllifecycleview")).createTable();
      }
      if (tables_.get("revcert_crluniqueurlview") == null) {
        ((DBTable) tables_.get("revcert_crluniqueurlview")).createTable();
      }
      if (tables_.get("revcert_mostrecentview") == null) {
        ((DBTable) tables_.get("revcert_mostrecentview")).createTable();
      }      

    }

  }


  /**
   * Does not verify anything.
   */
  protected synchronized void verifyTables(List tables_, TransactionId transId_) {
  }


  /**
   * This method creates the tables of this database that are missing.
   * 
   * @param tableNames_
   *          names of the tables that already exist in the database.
   * @throws DBStoreException
   *           if the tables could not be created.
   */
  protected void createMissingTables(List tableNames_, TransactionId transId_)
    throws DBStoreException {
    
    // Connection handling matches createTables: a missing connection is only logged, so
    // initDatabase goes on to initTables without an exception.
    log_.debug(transId_, "Creating database tables.", null);
    getDBConnection(transId_);

    if (dbConnection_ == null) {
      log_.error(transId_, "Cannot establish database connection to: " + this.jdbcUrl_, null);
    } else {

      // Each of the six fixed names absent from tableNames_ is created, the two tables first and
      // the four views after them. List.contains is an exact, case-sensitive match, so a name the
      // database reports in different case counts as missing. Example: given ["revcert_crldown",
      // "revcert_revcerts"], only the four views are created. Each lookup relies on tables_
      // holding all six keys.
      if (!tableNames_.contains("revcert_crldown")) {
        ((DBTable) tables_.get("revcert_crldown")).createTable();
      }
      if (!tableNames_.contains("revcert_revcerts")) {
        ((DBTable) tables_.get("revcert_revcerts")).createTable();
      }
      if (!tableNames_.contains("revcert_crlintervalview")) {
        ((DBTable) tables_.get("revcert_crlintervalview")).createTable();
      }
      if (!tableNames_.contains("revcert_crllifecycleview")) {
        ((DBTable) tables_.get("revcert_crllifecycleview")).createTable();
      }
      if (!tableNames_.contains("revcert_crluniqueurlview")) {
        ((DBTable) tables_.get("revcert_crluniqueurlview")).createTable();
      }
      if (!tableNames_.contains("revcert_mostrecentview")) {
        ((DBTable) tables_.get("revcert_mostrecentview")).createTable();
      }

    }
  }


  /**
   * Drops the given table if it belongs to the revocation store.
   */
  @Override
  protected void deleteDBTable(String dbTableName_, TransactionId transId_) 
      throws SQLException {
    // Only names with the revcert_ prefix are dropped; a null name or any other name returns
    // without doing anything, so tables outside this prefix are never dropped here.
    if (dbTableName_ != null && dbTableName_.startsWith("revcert_")) {
      // The name is concatenated into the statement because JDBC cannot bind table names as
      // parameters.
      PreparedStatement stmt = dbConnection_.prepareStatement("DROP TABLE " + dbTableName_);
      try {
        stmt.execute();
      } finally {
        // Closing in finally releases the statement even when the DROP fails and the SQLException
        // propagates.
        stmt.close();
      }
    }
  }


  /**
   * Builds the table map that is actually used. Every DBDummyTable placeholder is replaced by the
   * generic implementation chosen by its type code and stored under a fixed revcert_ key; any
   * other DBTable is kept under its own getTableName. Example: a placeholder with type 7 becomes a
   * DBRevCertificateTable under "revcert_revcerts". When two entries share a name, the later one
   * overwrites the earlier, so the input map's iteration order decides which one wins.
   */
  @Override
  protected Map getFinalTables(Map tables_, TransactionId transId_) throws DBStoreException {
    Map tablesToUse = new HashMap(tables_.size());
    for (Iterator i = tables_.values().iterator(); i.hasNext();) {
      DBTable tableToUse;
      // A value that is not a DBTable is reported as a DBStoreException with code suffix ":1"
      // rather than as a ClassCastException.
      try {
        tableToUse = (DBTable) i.next();
      } catch (ClassCastException e) {
        throw new DBStoreException("All tables in \"tables\" map must be of type DBTable.",
            null, this.getClass().getName() + ":1");
      }
      if (tableToUse instanceof DBDummyTable) {
        switch (((DBDummyTable) tableToUse).getTableType()) {
          case 8: {
            tablesToUse.put("revcert_crldown", new DBRevCrlTable());
            break;
          }
          case 7: {
            tablesToUse.put("revcert_revcerts", new DBRevCertificateTable());
            break;
          }
          case 9: {
            tablesToUse.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalView());
            break;
          }
          case 10: {
            tablesToUse.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleView());
            break;
          }
          case 11: {
            tablesToUse.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsView());
            break;
          }
          case 12: {
            tablesToUse.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLView());
            break;
          }
          // A placeholder with any type code outside 7 to 12 aborts the whole conversion.
          default:
            throw new DBStoreException("Could not handle db table. Unknown table name: "
                    + tableToUse.getTableName() + ".", null, this.getClass().getName() + ":2");
        }
      } else {
        tablesToUse.put(tableToUse.getTableName(), tableToUse);
      }
    }
    // Callers cannot add or remove entries in the returned map; put or remove throws
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(tablesToUse);
  }
  
  
  /**
   * Does nothing when already connected. Otherwise it connects, calls connectTables, and, unless
   * tablesCreated_ is set, creates the tables that are absent from the database; initTables runs
   * after every successful connect. If no connection can be made, it returns silently without
   * touching any tables.
   */
  @Override
  public void initDatabase(TransactionId transId_) throws DBStoreException {
    if (!isConnected()) {
      log_.debug(transId_, "Initializing DB at " + jdbcUrl_ + ".", null);
      // Unlike in createTables, here the returned connection is stored in dbConnection_
      // explicitly.
      dbConnection_ = getDBConnection(transId_);
      if (isConnected()) {
        log_.debug(transId_, "Connected.", null);
        connectTables(transId_);
        try {
          if (!tablesCreated_) {
            List tables = getTablesInDB(transId_);
            try {
              createMissingTables(tables, transId_);
            } catch (DBStoreException e) {
              log_.info(transId_, "Error creating database tables: " + e.getMessage() 
                + " Trying again ...", null);
              createTables(transId_);
            }

          }
          initTables(transId_);
        } catch (SQLException e) {
          dbConnection_ = null;
          throw new DBStoreException("Database init exception", e, this.getClass().getName() + ":3");
        }
      }
    }
  }
}
