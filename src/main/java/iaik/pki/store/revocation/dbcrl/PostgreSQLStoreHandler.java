/*
 * PostgreSQL variant of the revocation store handler. getFinalTables swaps placeholders for
 * PostgreSQL table classes and rejects tables that are not DBTablePostgreSQL; getTablesInDB reads
 * matching names from pg_tables for the parent's createMissingTables. createTables is overridden
 * to query information_schema for each table before creating it. It creates the CRL download table
 * and the revoked certificates table first and every other table after them.
 */
package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetCRLInIntervalViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetCRLLifeCycleViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetMostCurrentCRLViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetUniqueURLsViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCrlTablePostgreSQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages the revocation store tables in a PostgreSQL database.
 */
class PostgreSQLStoreHandler extends DBCrlStoreHandler {

  /**
   * Query prefix checking whether a table exists; the table name and a closing quote are appended.
   */
  static final String TABLE_EXISTS_QUERY = 
    "SELECT table_name FROM information_schema.tables WHERE table_name = '";
  /**
   * Query listing the revocation store tables in the database.
   */
  static final String TABLE_LIST_QUERY = 
    "select tablename from pg_tables where tablename like '" + TABLE_NAME_PATTERN + "'";


  public PostgreSQLStoreHandler() {
    super();
  }


  @Override
  protected void createTables(TransactionId transId_) throws DBStoreException {

    log_.debug(transId_, "Creating database tables.", null);
    // As in the parent, the null check below reads the dbConnection_ field that this call sets,
    // and a missing connection is logged rather than thrown.
    getDBConnection(transId_);

    if (dbConnection_ == null) {
      log_.error(transId_, "Cannot establish database connection to: " + this.jdbcUrl_, null);
    } else {

      Statement stmt = null;

      try {

        // Requires tables_ to hold entries under "revcert_crldown" and "revcert_revcerts". The
        // existence test uses the table object's own name, not the map key.
        DBTable crlDownload = (DBTable) tables_.get("revcert_crldown");
        stmt = dbConnection_.createStatement();
        // The table name is appended to the prefix and closed with a quote. When no row comes
        // back, the table is absent and createTable runs.
        ResultSet rs = stmt.executeQuery(TABLE_EXISTS_QUERY + crlDownload.getTableName() + "'");
        if (rs.next() == false) {
          crlDownload.createTable();
        }

        // the CRL download table and the revoked certificates table are created before the views
        DBTable revCertTable = (DBTable) tables_.get("revcert_revcerts");
        // The previous statement, and with it its result set, is closed before a new statement is
        // created.
        stmt.close();
        stmt = dbConnection_.createStatement();
        rs = stmt.executeQuery(TABLE_EXISTS_QUERY + revCertTable.getTableName() + "'");
        if (rs.next() == false) {
          revCertTable.createTable();
        }

        // The remaining tables, here the views, are checked in the map's iteration order, which a
        // HashMap does not define.
        for (Iterator i = tables_.values().iterator(); i.hasNext();) {
          DBTable table = (DBTable) i.next();
          // Skipping by name avoids checking or creating the two base tables a second time.
          if (table.getTableName().equals("revcert_revcerts") 
              || table.getTableName().equals("revcert_crldown")) {
            continue;
          }

          // The same statement is reused; running a new query on it closes the previous result
          // set, as JDBC specifies.
          rs = stmt.executeQuery(TABLE_EXISTS_QUERY + table.getTableName() + "'");
          if (rs.next() == false) {
            table.createTable();
          }
        }
      } catch (SQLException e) {
        // Any SQLException from the checks or creations is wrapped with code suffix ":3"; tables
        // created before the failure stay in the database.
        throw new DBStoreException("Error creating data base table.", e, this.getClass().getName()
            + ":3");
      } finally {
        // A failure to close is logged at debug level only, so it never replaces an exception
        // thrown from the try block.
        if (stmt != null) {
          try {
            stmt.close();
          } catch (SQLException e) {
            log_.debug(transId_, "Could not close database statement.", null);
          }
        }
      }
    }
  }

  /**
   * @param tables_ map containing the tables to convert to PostgreSQL tables.
   */
  @Override
  protected Map getFinalTables(Map tables_, TransactionId transId_) throws DBStoreException {
    // Maps type codes 7 to 12 to PostgreSQL classes; for example, type 9 becomes a
    // DBRevCertGetCRLInIntervalViewPostgreSQL under "revcert_crlintervalview". Unknown codes throw
    // with suffix ":1", and non-PostgreSQL tables throw with ":2". A value that is not a DBTable
    // throws ClassCastException unwrapped.
    log_.debug(transId_, "Initializing SQLiteHandler.", null);
    Map tablesToUse = new HashMap(tables_.size());
    for (Iterator i = tables_.values().iterator(); i.hasNext();) {
      DBTable tableToUse = (DBTable) i.next();
      if (tableToUse instanceof DBDummyTable) {
        switch (((DBDummyTable) tableToUse).getTableType()) {
          case 8: {
            tablesToUse.put("revcert_crldown", new DBRevCrlTablePostgreSQL());
            break;
          }
          case 7: {
            tablesToUse.put("revcert_revcerts", new DBRevCertTablePostgreSQL());
            break;
          }
          case 9: {
            tablesToUse.put("revcert_crlintervalview",
                new DBRevCertGetCRLInIntervalViewPostgreSQL());
            break;
          }
          case 10: {
            tablesToUse.put("revcert_crllifecycleview",
                new DBRevCertGetCRLLifeCycleViewPostgreSQL());
            break;
          }
          case 11: {
            tablesToUse.put("revcert_crluniqueurlview",
                new DBRevCertGetUniqueURLsViewPostgreSQL());
            break;
          }
          case 12: {
            tablesToUse.put("revcert_mostrecentview",
                new DBRevCertGetMostCurrentCRLViewPostgreSQL());
            break;
          }
          default:
            throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: "
                    + tableToUse.getTableName() + ".", null, this.getClass().getName() + ":1");
        }
      } else if (!(tableToUse instanceof DBTablePostgreSQL)) {
        throw new DBStoreException("Database table \"" + tableToUse.getTableName() 
            + "\" is not a DBTablePostgreSQL.", null, this.getClass().getName() + ":2");
      } else {
        tablesToUse.put(tableToUse.getTableName(), tableToUse);
      }
    }
    return Collections.unmodifiableMap(tablesToUse);
  }

  @Override
  protected List getTablesInDB(TransactionId transId_) throws SQLException {
    // Lists the names in pg_tables that match the revcert_ LIKE pattern. Closing the statement in
    // finally also closes its result set, per JDBC.
    PreparedStatement stmt = dbConnection_.prepareStatement(TABLE_LIST_QUERY);
    try {
      ResultSet rs = stmt.executeQuery();
      LinkedList tables = new LinkedList();
      while (rs.next()) {
        tables.add(rs.getString(1));
      }
      return tables;
    } finally {
      stmt.close();
    }
  }
}
