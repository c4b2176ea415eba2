package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * Solves the differences of SQL syntaxes between Derby and open source versions of MySQL
 **/
public class DBRevCrlTableMySQL extends DBRevCrlTable implements DBTableMySQL {

  /**
   * Returns the create table statement used to create the CRL table
   * <p>
   * For MySQL, the variable length columns get explicit maximum lengths
   * and the table uses the InnoDB engine.
   * @return                    the ready-made statement to use
   */
  protected String getStringCreateTable() {
    // crlidhash uses the same VARCHAR_MAX_LENGTH as the referencing column in DBRevCertTableMySQL,
    // and InnoDB is required for that table's foreign key to point here. Column order must stay as
    // in the base class, since SELECT * returns columns in creation order.
    return (createTableString_ != null) ? createTableString_
                                        : new StringBuffer("CREATE TABLE IF NOT EXISTS ")
                                          .append(tableName_).append(" (")
                                          .append(columnNames_[0]).append(" VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(") NOT NULL,").append(
                                            columnNames_[1]).append(" INT NOT NULL,").append(
                                            columnNames_[2]).append(" VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(") NOT NULL,").append(
                                            columnNames_[3]).append(" TIMESTAMP NOT NULL,").append(
                                            columnNames_[4]).append(" TIMESTAMP,").append(
                                            columnNames_[5]).append(" TIMESTAMP,").append(
                                            columnNames_[6]).append(" VARBINARY(").append(VARBINARY_MAX_LENGTH).append("),").append(
                                            columnNames_[7]).append(" VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append("),").append(
                                            columnNames_[8]).append(" VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(") PRIMARY KEY,").append(
                                            columnNames_[9]).append(" VARBINARY(").append(VARBINARY_MAX_LENGTH).append("),").append(
                                            columnNames_[10]).append(" VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append("),").append(
                                            columnNames_[11]).append(" BIT,").append(
                                            columnNames_[12]).append(" BIT,").append(
                                            columnNames_[13]).append(" INTEGER,").append(
                                            columnNames_[14]).append(" VARBINARY(").append(VARBINARY_MAX_LENGTH).append(")").append(") ENGINE=InnoDB")
                                          .toString();
  }

  /**
   * Returns the insert statement used for inserting
   * <p>
   * For MySQL, this is as follows:<pre>
   * INSERT INTO revcert_crldown(
   *   url,
   *   version,
   *   crlissuer,
   *   thisupdate,
   *   nextupdate,
   *   crlidhash
   * ) VALUES (?, ?, ?, ?, ?, ?)
   * ON DUPLICATE KEY UPDATE url=VALUES(url), ..., nextupdate=VALUES(nextupdate),
   *   verificationdate=NULL, ..., distibutionpointextension=NULL
   * </pre>
   * @return                    the ready-made statement to use
   */
  protected String getStringInsert() {
    // An existing row with the same crlidhash is updated in place, so rows referencing it stay
    // valid; as with the other databases, the unlisted columns return to NULL until the update
    // runs again.
    return (insertString_ != null) ? insertString_
                                   : new StringBuffer("INSERT INTO ")
                                     .append(tableName_).append("(").append(columnNames_[0]).append(
                                       ",").append(columnNames_[1]).append(",").append(
                                       columnNames_[2]).append(",").append(columnNames_[3]).append(
                                       ",").append(columnNames_[4]).append(
                                       ",").append(columnNames_[8]).append(")")
                                     .append(" VALUES (?, ?, ?, ?, ?, ?)")
                                     .append(" ON DUPLICATE KEY UPDATE ")
                                     .append(columnNames_[0]).append("=VALUES(").append(columnNames_[0]).append("),")
                                     .append(columnNames_[1]).append("=VALUES(").append(columnNames_[1]).append("),")
                                     .append(columnNames_[2]).append("=VALUES(").append(columnNames_[2]).append("),")
                                     .append(columnNames_[3]).append("=VALUES(").append(columnNames_[3]).append("),")
                                     .append(columnNames_[4]).append("=VALUES(").append(columnNames_[4]).append("),")
                                     .append(columnNames_[5]).append("=NULL,").append(columnNames_[6]).append("=NULL,")
                                     .append(columnNames_[7]).append("=NULL,").append(columnNames_[9]).append("=NULL,")
                                     .append(columnNames_[10]).append("=NULL,").append(columnNames_[11]).append("=NULL,")
                                     .append(columnNames_[12]).append("=NULL,").append(columnNames_[13]).append("=NULL,")
                                     .append(columnNames_[14]).append("=NULL")
                                     .toString();
  }
}
