/*
 * Adapts the database archive to SQLite by replacing only table creation; connection handling,
 * statement preparation and queries are inherited unchanged. On the first connection, initialize
 * calls the overriding createTables. That method queries sqlite_master for a table with the CRL
 * table's name and runs the DDL only when no row comes back. Its DDL declares the date column as
 * TIMESTAMP(14) and otherwise defines the same columns and key as the inherited layout.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A {@link DataBaseArchive} implementation for SQLite.
 */
class SqliteDataBaseArchive extends DataBaseArchive {
  
  /**
   * Must stay equal to TableConstants.CRL_TABLE: the existence check uses this literal, while the
   * DDL uses the constant.
   */
  private static final String tableName = "pkim_crls";
  
  /**
   * Returns one row when the table is already listed in sqlite_master.
   */
  private static final String tableExistsQuery = new StringBuffer()
    .append("SELECT name FROM sqlite_master ")
    .append("WHERE type='table' AND name like '")
    .append(tableName)
    .append("'")
    .toString();  
  
  private static String createTableSql = null;
  
  static {
    // The column order must match the positional insert inherited from the base class.
    createTableSql = new StringBuffer()
    .append("CREATE TABLE IF NOT EXISTS ")
    .append(TableConstants.CRL_TABLE)
    .append(" (")
    .append(TableConstants.CRL_URI_COLUMN)
    .append(" TEXT NOT NULL, ")
    .append(TableConstants.CRL_URI_HASH_COLUMN)
    .append(" CHAR(40) NOT NULL, ")
    .append(TableConstants.CRL_DATE_COLUMN)
    .append(" TIMESTAMP(14) NOT NULL, ")
    .append(TableConstants.CRL_CRL_COLUMN)
    .append(" BLOB, PRIMARY KEY(")
    .append(TableConstants.CRL_URI_HASH_COLUMN)
    .append(", ")
    .append(TableConstants.CRL_DATE_COLUMN)
    .append("))")
    .toString();
  }
  
  /**
   * The inherited no-argument constructor sets createTables_ to true, so this createTables runs on
   * the first connection.
   */
  public SqliteDataBaseArchive() {
    super();
  }
  
  protected void createTables(Connection con, TransactionId transactionId) throws DBArchiveException {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery(tableExistsQuery);
      // No row means no such table, so the DDL runs; otherwise only a debug line is logged.
      if (!rs.next()) {
        log_.debug(transactionId, "Creating SQLite " + TableConstants.CRL_TABLE + " database table.", null);
        log_.debug(transactionId, createTableSql, null);
        stmt.execute(createTableSql);
      } else {
        log_.debug(transactionId, "table pkim_crls", null);
      }
    } catch (SQLException e) {
      // SQL errors from either the check or the DDL are wrapped in DBArchiveException.
      throw new DBArchiveException("Error creating SQLite database table.", e,
          this.getClass().getName() + ":" + 1);
    } finally {
      // The result set is closed before the statement that produced it, and errors while closing
      // are ignored.
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          // ignore
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          // ignore
        }
      }
    }
  }

}
