/*
 * Adapts the revoked-certificate table to MySQL. The schema gains an explicit VARCHAR length and
 * the InnoDB engine, and inserts use MySQL's REPLACE INTO, while select, delete and update come
 * from DBRevCertificateTable.
 */
package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * Solves the differences of SQL syntaxes between Derby and open source versions of MySQL
 **/
public class DBRevCertTableMySQL extends DBRevCertificateTable implements DBTableMySQL {
  /**
   * Unlike the Derby variant, this keeps IF NOT EXISTS and the BIT type. ENGINE=InnoDB matters
   * because InnoDB is the MySQL engine that enforces the FOREIGN KEY to revcert_crldown. That key
   * also needs crlidhash indexed in the referenced table, which its primary key provides.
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
                                            " BIT NOT NULL, ").append(
                                            columnNames_[4]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[5]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[6]).append(" VARCHAR (").append(
                                            DBTable.VARCHAR_MAX_LENGTH).append(") NOT NULL,")
                                          .append("FOREIGN KEY ").append(
                                            "(").append(columnNames_[6])
                                          .append(")").append(" REFERENCES ")
                                          .append("revcert_crldown")
                                          .append("(").append("crlidhash")
                                          .append(")").append(")")
                                          .append(" ENGINE=InnoDB")
                                          .toString();
  }

  /**
   * Returns the insert statement used for inserting
   * <p>
   * For MySQL, this is as follows: <code>REPLACE INTO revcert_revcerts VALUES (?, ?, ?, ?, ?, ?, ?)</code>
   * @return                    the ready-made statement to use
   */
  protected String getStringInsert() {
    // REPLACE deletes any row with the same issuerserialhash before inserting. Recording a revoked
    // certificate again therefore overwrites its old entry instead of failing on the primary key.
    return (insertString_ != null) ? insertString_
                                   : new StringBuffer("REPLACE INTO ")
                                     .append(tableName_)
                                     .append(" VALUES (?, ?, ?, ?, ?, ?, ?)")
                                     .toString();
  }

}
