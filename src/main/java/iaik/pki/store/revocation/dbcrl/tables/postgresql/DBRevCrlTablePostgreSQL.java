/*
 * Supplies the PostgreSQL SQL text for the downloaded CRLs table: a create statement for fifteen
 * columns keyed by columnNames_[8], and an insert. The insert names six columns and, on a key
 * conflict, takes the new values for columns 0 to 4 and sets every other column except the key to
 * NULL. Each getter returns its preset string field when that field is set, and otherwise builds
 * the statement from tableName_ and columnNames_.
 */
package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * DBRevCrlTable for PostgreSQL: BYTEA instead of VARBINARY, BOOLEAN instead of
 * BIT, and an insert that replaces an already stored entry like the other
 * databases do (the columns it does not name are reset to NULL).
 */
public class DBRevCrlTablePostgreSQL extends DBRevCrlTable implements DBTablePostgreSQL {

  /**
   * columnNames_ needs at least fifteen entries. Index 8 is the only key, indices 0 to 3 are NOT
   * NULL, and the rest may be NULL, which the insert below relies on.
   */
  protected String getStringCreateTable() {
    return (createTableString_ != null) ? createTableString_
                                        : new StringBuffer(
                                              "CREATE TABLE IF NOT EXISTS ")
                                          .append(tableName_).append(" (")
                                          .append(columnNames_[0]).append(
                                            " VARCHAR NOT NULL,").append(
                                            columnNames_[1]).append(" INT NOT NULL,")
                                          .append(columnNames_[2]).append(
                                            " VARCHAR NOT NULL,").append(
                                            columnNames_[3]).append(
                                            " TIMESTAMP NOT NULL," ).append(
                                            columnNames_[4]).append(
                                            " TIMESTAMP,").append(
                                            columnNames_[5]).append(
                                            " TIMESTAMP,").append(
                                            columnNames_[6]).append(
                                            " BYTEA,").append(
                                            columnNames_[7]).append(
                                            " VARCHAR,").append(
                                            columnNames_[8]).append(
                                            " VARCHAR PRIMARY KEY,")
                                          .append(columnNames_[9]).append(
                                            " BYTEA,").append(
                                            columnNames_[10]).append(
                                            " VARCHAR,").append(
                                            columnNames_[11]).append(
                                            " BOOLEAN,").append(
                                            columnNames_[12]).append(
                                            " BOOLEAN,").append(
                                            columnNames_[13]).append(
                                            " INTEGER,").append(
                                            columnNames_[14]).append(
                                            " BYTEA").append(")")
                                          .toString();
  }

  protected String getStringInsert() {
    if (insertString_ != null) {
      return insertString_;
    }
    // The six placeholders bind to columns 0, 1, 2, 3, 4 and 8 in that order, so the caller binds
    // the key hash last.
    StringBuffer buf = new StringBuffer("INSERT INTO ")
      .append(tableName_).append("(").append(
        columnNames_[0]).append(",").append(
        columnNames_[1]).append(",").append(
        columnNames_[2]).append(",").append(
        columnNames_[3]).append(",").append(
        columnNames_[4]).append(",").append(
        columnNames_[8]).append(")")
      .append(" VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (").append(columnNames_[8])
      .append(") DO UPDATE SET ");
    // With fifteen columns, indices 0 to 4 take EXCLUDED values, and 5 to 7 and 9 to 14 become
    // NULL. A stored CRL inserted again therefore loses its verification data until it is updated.
    // The separator test leaves the comma off only the last index, so the key column must not be
    // the last one.
    for (int i = 0; i < columnNames_.length; i++) {
      if (i == 8) {
        continue;
      }
      buf.append(columnNames_[i]).append(" = ");
      buf.append(i <= 4 ? "EXCLUDED." + columnNames_[i] : "NULL");
      buf.append(i < columnNames_.length - 1 ? ", " : "");
    }
    return buf.toString();
  }
}
