/*
 * Supplies the PostgreSQL SQL text for the revoked certificates table: a create statement and an
 * insert that acts as an upsert. Each getter returns the preset string from its field when one is
 * set, and otherwise builds the statement from tableName_ and columnNames_. The create statement
 * ties columnNames_[6] to crlidhash in revcert_crldown, so that table has to exist before this one
 * is created.
 */
package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * DBRevCertificateTable for PostgreSQL: BOOLEAN instead of BIT, and an insert
 * that replaces the row of an already stored entry like the other databases do.
 */
public class DBRevCertTablePostgreSQL extends DBRevCertificateTable implements DBTablePostgreSQL {

  /**
   * Types are assigned by position, so columnNames_ needs at least seven entries: index 0 is the
   * 64-character primary key, index 3 is BOOLEAN and index 6 is the VARCHAR foreign key column.
   */
  protected String getStringCreateTable() {
    return (createTableString_ != null) ? createTableString_
                                        : new StringBuffer(
                                              "CREATE TABLE IF NOT EXISTS ")
                                          .append(tableName_).append(" (")
                                          .append(columnNames_[0]).append(
                                            " CHAR(64) NOT NULL PRIMARY KEY, ")
                                          .append(columnNames_[1]).append(
                                            " TIMESTAMP NOT NULL, ").append(
                                            columnNames_[2]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[3]).append(
                                            " BOOLEAN NOT NULL, ").append(
                                            columnNames_[4]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[5]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[6]).append(
                                            " VARCHAR NOT NULL, ")
                                          .append("FOREIGN KEY ").append("(")
                                          .append(columnNames_[6])
                                          .append(")").append(" REFERENCES ")
                                          .append("revcert_crldown")
                                          .append("(").append("crlidhash")
                                          .append(")").append(")")
                                          .toString();
  }

  protected String getStringInsert() {
    // The seven placeholders follow creation order; an existing row with the same
    // issuerserialhash gets the new values.
    if (insertString_ != null) {
      return insertString_;
    }
    // The VALUES list names no columns, so the caller must bind its seven parameters in the
    // table's column order. ON CONFLICT on columnNames_[0] works because that column is the
    // PRIMARY KEY in the create statement.
    StringBuffer buf = new StringBuffer("INSERT INTO ").append(tableName_)
      .append(" VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (").append(columnNames_[0])
      .append(") DO UPDATE SET ");
    // Indices 1 to 6 are written and the key is left out, because it is the conflict target and
    // keeps its value. Only index 6 gets no separator, giving "c1 = EXCLUDED.c1, ..., c6 =
    // EXCLUDED.c6" with no trailing comma; EXCLUDED is PostgreSQL's name for the row proposed for
    // insertion.
    for (int i = 1; i < 7; i++) {
      buf.append(columnNames_[i]).append(" = EXCLUDED.").append(columnNames_[i]).append(i < 6 ? ", " : "");
    }
    return buf.toString();
  }
}
