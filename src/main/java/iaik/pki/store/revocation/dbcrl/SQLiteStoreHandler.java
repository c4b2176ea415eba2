/*
 * SQLite variant of the revocation store handler. getFinalTables converts placeholders into SQLite
 * table classes and refuses any table that is not a DBTableSQLite. getTablesInDB reads the
 * existing revcert_ names from sqlite_master for the parent's initDatabase and
 * createMissingTables. Table creation and deletion are inherited unchanged.
 */
package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetCRLInIntervalViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetCRLLifeCycleViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetMostCurrentCRLViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetUniqueURLsViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCrlTableSQLite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages the revocation store tables in a SQLite database.
 */
class SQLiteStoreHandler extends DBCrlStoreHandler {

  /**
   * Query listing the revocation store tables in the database.
   */
  static final String TABLE_LIST_QUERY =
    "SELECT name FROM sqlite_master WHERE type='table' AND name like '" + TABLE_NAME_PATTERN + "'";


  public SQLiteStoreHandler() {
    super();
  }


  /**
   * @param tables_ map containing the tables to convert to SQLite tables.
   */
  @Override
  protected Map getFinalTables(Map tables_, TransactionId transId_) throws DBStoreException {
    // Uses the same type-code mapping as the other handlers; for example, type 12 becomes a
    // DBRevCertGetMostCurrentCRLViewSQLite under "revcert_mostrecentview". A type outside 7 to 12
    // fails with suffix ":1".
    log_.debug(transId_, "Initializing SQLiteHandler.", null);
    Map tablesToUse = new HashMap(tables_.size());
    for (Iterator i = tables_.values().iterator(); i.hasNext();) {
      // A value that is not a DBTable throws ClassCastException directly, unlike the parent, which
      // wraps it in a DBStoreException.
      DBTable tableToUse = (DBTable) i.next();
      if (tableToUse instanceof DBDummyTable) {
        switch (((DBDummyTable) tableToUse).getTableType()) {
          case 8: {
            tablesToUse.put("revcert_crldown", new DBRevCrlTableSQLite());
            break;
          }
          case 7: {
            tablesToUse.put("revcert_revcerts", new DBRevCertTableSQLite());
            break;
          }
          case 9: {
            tablesToUse.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalViewSQLite());
            break;
          }
          case 10: {
            tablesToUse.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleViewSQLite());
            break;
          }
          case 11: {
            tablesToUse.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsViewSQLite());
            break;
          }
          case 12: {
            tablesToUse.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLViewSQLite());
            break;
          }
          default:
            throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: "
                    + tableToUse.getTableName() + ".", null, this.getClass().getName() + ":1");
        }
      } else if (!(tableToUse instanceof DBTableSQLite)) {
        // Tables built for another database are refused with suffix ":2", so the resulting map
        // holds only placeholder conversions and DBTableSQLite instances.
        throw new DBStoreException("Database table \"" + tableToUse.getTableName() 
            + "\" is not a DBTableSQLite.", null, this.getClass().getName() + ":2");
      } else {
        tablesToUse.put(tableToUse.getTableName(), tableToUse);
      }
    }
    // The returned map is read-only; put or remove throws UnsupportedOperationException.
    return Collections.unmodifiableMap(tablesToUse);
  }

  @Override
  protected List getTablesInDB(TransactionId transId_) throws SQLException {
    // Only sqlite_master rows of type 'table' match, so entries of other types, such as views, are
    // not returned. createMissingTables treats any revcert_ name missing from this list as absent
    // and creates it.
    PreparedStatement stmt = dbConnection_.prepareStatement(TABLE_LIST_QUERY);
    try {
      ResultSet rs = stmt.executeQuery();
      LinkedList tables = new LinkedList();
      while (rs.next()) {
        tables.add(rs.getString(1));
      }
      return tables;
    } finally {
      // Closing the statement in finally also closes the result set it produced, per JDBC, even
      // when reading a row throws.
      stmt.close();
    }
  }
}
