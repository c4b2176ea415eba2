/*
 * Adapts the revoked-certificate schema to Derby, keeping the column layout, primary key and
 * foreign key of DBRevCertificateTable while using types Derby accepts. Every other statement is
 * inherited unchanged.
 */
package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.derby.DBTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * Solves the differences of SQL syntaxes between Derby and open source versions of MySQL
 **/
public class DBRevCertTableDerby extends DBRevCertificateTable implements DBTableDerby {
  /**
   * Derby's CREATE TABLE has no IF NOT EXISTS, so running this against an existing table raises an
   * SQL error the caller has to expect.
   */
  protected String getStringCreateTable() {
    // The BIT flag becomes SMALLINT. crlidhash gets an explicit length,
    // DBTable.VARCHAR_MAX_LENGTH, because Derby requires a length for VARCHAR.
    return (createTableString_ != null) ? createTableString_
                                        : new StringBuffer(
                                              "CREATE TABLE ")
                                          .append(tableName_).append(" (")
                                          .append(columnNames_[0]).append(
                                            " CHAR(64) NOT NULL PRIMARY KEY, ")
                                          .append(columnNames_[1]).append(
                                            " TIMESTAMP NOT NULL, ").append(
                                            columnNames_[2]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[3]).append(
                                            " SMALLINT NOT NULL, ").append(
                                            columnNames_[4]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[5]).append(
                                            " INT NOT NULL, ").append(
                                            columnNames_[6]).append(
                                            " VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(
                                            ") NOT NULL,")
                                          .append("FOREIGN KEY ").append("(")
                                          .append(columnNames_[6])
                                          .append(")").append(" REFERENCES ")
                                          .append("revcert_crldown")
                                          .append("(").append("crlidhash")
                                          .append(")").append(")")
                                          .toString();
  }
}
