/*
 * MySQL variant of the revocation store handler. getFinalTables turns placeholders into
 * MySQL-specific table classes and rejects any other table that is not a DBTableMySQL.
 * getTablesInDB lists the existing revcert_ tables with SHOW TABLES, so the parent's initDatabase
 * creates only the missing ones. Table creation and deletion are inherited.
 */
package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetCRLInIntervalViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetCRLLifeCycleViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetMostCurrentCRLViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetUniqueURLsViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCrlTableMySQL;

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
 * Manages the revocation store tables in a MySQL database.
 */
class MySQLStoreHandler extends DBCrlStoreHandler {

  /**
   * Query listing the revocation store tables in the database.
   */
  static final String TABLE_LIST_QUERY = 
    "SHOW TABLES LIKE '" + TABLE_NAME_PATTERN + "'";

  public MySQLStoreHandler() {
    super();
  }


  /**
   * Maps type codes 7 to 12 onto the same fixed revcert_ keys as the parent, but each placeholder
   * becomes its MySQL class; for example, type 8 yields a DBRevCrlTableMySQL under
   * "revcert_crldown". A table built for another database fails with code suffix ":2".
   */
  @Override
  protected Map getFinalTables(Map tables_, TransactionId transId_) throws DBStoreException {
    log_.debug(transId_, "Initializing SQLiteHandler.", null);
    Map tablesToUse = new HashMap(tables_.size());
    for (Iterator i = tables_.values().iterator(); i.hasNext();) {
      // Unlike in the parent, a value that is not a DBTable is not converted, so the
      // ClassCastException reaches the caller.
      DBTable tableToUse = (DBTable) i.next();
      if (tableToUse instanceof DBDummyTable) {
        switch (((DBDummyTable) tableToUse).getTableType()) {
          case 8: {
            tablesToUse.put("revcert_crldown", new DBRevCrlTableMySQL());
            break;
          }
          case 7: {
            tablesToUse.put("revcert_revcerts", new DBRevCertTableMySQL());
            break;
          }
          case 9: {
            tablesToUse.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalViewMySQL());
            break;
          }
          case 10: {
            tablesToUse.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleViewMySQL());
            break;
          }
          case 11: {
            tablesToUse.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsViewMySQL());
            break;
          }
          case 12: {
            tablesToUse.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLViewMySQL());
            break;
          }
          default:
            throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: "
                    + tableToUse.getTableName() + ".", null, this.getClass().getName() + ":1");
        }
      } else if (!(tableToUse instanceof DBTableMySQL)) {
        throw new DBStoreException("Database table \"" + tableToUse.getTableName() 
            + "\" is not a DBTableMySQL.", null, this.getClass().getName() + ":2");
      } else {
        tablesToUse.put(tableToUse.getTableName(), tableToUse);
      }
    }
    return Collections.unmodifiableMap(tablesToUse);
  }

  /**
   * Returns the names from the first result column in the order MySQL reports them. An empty list
   * means none of the store's tables exist yet, so createMissingTables creates all six.
   */
  @Override
  protected List getTablesInDB(TransactionId transId_) throws SQLException {
    PreparedStatement stmt = dbConnection_.prepareStatement(TABLE_LIST_QUERY);
    try {
      ResultSet rs = stmt.executeQuery();
      // The inner finally closes the result set before the outer one closes the statement, whether
      // reading succeeds or throws.
      try {
        LinkedList tables = new LinkedList();
        while (rs.next()) {
          tables.add(rs.getString(1));
        }
        return tables;
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
  }
}
