/*
 * Converts the store's generic table map into SQLite table objects and lists which matching tables
 * already exist in the SQLite database. getFinalTables swaps each placeholder table for the SQLite
 * table of its type code and keeps tables that are already SQLite tables. It rejects any other
 * kind, then adds the certificate, subject DN and trust tables if they are absent. getTablesInDB
 * queries the sqlite_master catalog over the inherited connection.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBCertTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBEmailTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBIssuerSerialTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBKeyValueTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectDNTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectKeyIdentifierTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBTrustTableSQLite;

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
 * A DBStoreHandler implementation for SQLite databases.
 */
public class SQLiteDBStoreHandler extends DefaultDBCertStoreHandler {

  /**
   * Built once at class load. The LIKE pattern from DefaultDBStoreHandler is placed inside single
   * quotes, so it must contain no quote character for the SQL to stay valid.
   */
  private static final String TABLE_NAMES_QUERY = 
    new StringBuffer("SELECT name FROM sqlite_master ").append(
    "WHERE type='table' AND name like '").append(
    DefaultDBStoreHandler.TABLE_NAME_PATTERN).append("'").toString();

  /**
   * {@inheritDoc}
   */
  protected Map getFinalTables(Map tables, TransactionId transId)
      throws DBStoreException {
    log_.debug(transId, "Initializing SQLiteHandler.", null);
    DBTable certsTable = null, subjectDNTable = null, trustTable = null;
    // Only the values of the input map are read; its keys play no part in the result's keys.
    Map result = new HashMap(tables.size());
    DBTable currTable;
    for (Iterator tablesIter = (tables.values()).iterator(); tablesIter
        .hasNext();) {
      currTable = (DBTable) tablesIter.next();
      String currTableName = currTable.getTableName();
      if (currTable instanceof DBDummyTable) {
        int dummyType = ((DBDummyTable) currTable).getTableType();
        // Type codes 0 to 6 map to fixed names. For example, a placeholder of type 4 becomes a new
        // DBEmailTableSQLite under "pkim_mail". Any other code aborts the whole conversion.
        switch (dummyType) {
          case 0: {
            result.put("pkim_certs", 
              new DBCertTableSQLite());
            break;
          }
          case 1: {
            result.put("pkim_trust", 
              new DBTrustTableSQLite());
            break;
          }
          case 2: {
            result.put("pkim_subjectdn", 
              new DBSubjectDNTableSQLite());
            break;
          }
          case 3: {
            result.put("pkim_issuerserial", 
              new DBIssuerSerialTableSQLite());
            break;
          }
          case 4: {
            result.put("pkim_mail", 
              new DBEmailTableSQLite());
            break;
          }
          case 5: {
            result.put("pkim_keyvalue", 
              new DBKeyValueTableSQLite());
            break;
          }
          case 6: {
            result.put("pkim_subjectkeyid", 
              new DBSubjectKeyIdentifierTableSQLite());
            break;
          }
          default: {
            // The message reports the table name, not the unknown type code, and the error id ends
            // in ":1".
            throw new DBStoreException(
              new StringBuffer("Could not convert table to a SQLite table. ").
              append("Unknown table name: ").append(currTable.getTableName()).
              append('.').toString(), null, this.getClass().getName() + ":1");
          }
        }
      } else if (currTable instanceof DBTableSQLite) {
        // Stored under its own name, so a later table with the same name replaces an earlier one.
        result.put(currTableName, currTable);
      } else {
        throw new DBStoreException(new StringBuffer("Database table \"").
          append(currTable.getTableName()).append("\" is not a ").
          append("DBTableSQLite.").toString(), null, 
          this.getClass().getName() + ":2");
      }
    }

//    Check if table certs is in tables
    certsTable = (DBTable) result.get("pkim_certs");
    // These three checks mean certs, subject DN and trust tables are always in the result, even
    // for an empty input map. A table already present under one of these names is kept.
    if (certsTable == null) {
      result.put("pkim_certs", new 
        DBCertTableSQLite());
    } 
//    Check if table SubjectDN is in tables
    subjectDNTable = (DBTable) result.get("pkim_subjectdn");
    if (subjectDNTable == null) {
      result.put("pkim_subjectdn", 
        new DBSubjectDNTableSQLite());
    }
//    Check if table trust is in tables
    trustTable = (DBTable) result.get("pkim_trust");
    if (trustTable == null) {
      result.put("pkim_trust", 
        new DBTrustTableSQLite());
    }
    // Callers get a read-only view and cannot add tables afterwards.
    return Collections.unmodifiableMap(result);
  }

  /**
   * {@inheritDoc}
   */
  protected List getTablesInDB(TransactionId transId) throws SQLException {
    PreparedStatement statement = null;
    // Prepared before the try, so a failure here propagates without a close. Once prepared,
    // finally closes the statement even if the query or reading throws.
    statement = dbConnection_.prepareStatement(TABLE_NAMES_QUERY);
    try {
      ResultSet results = statement.executeQuery();
      List result = new LinkedList();
      while (results.next()) {
        // Column 1 is the name column. The list is empty when no table matches the pattern.
        result.add(results.getString(1));
      }
      results.close();
      return result;
    } finally {
      statement.close();
    }
  }
}
