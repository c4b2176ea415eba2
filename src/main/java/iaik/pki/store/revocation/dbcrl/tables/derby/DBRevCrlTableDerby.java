/*
 * Adapts the CRL table schema to Derby while keeping the fifteen columns, their order and
 * crlidhash as primary key. Because of that, the inherited insert, select, update and delete
 * statements still address the same positions. Only the CREATE statement is overridden.
 */
package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.derby.DBTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * Solves the differences of SQL syntaxes between Derby and open source versions of MySQL
 **/
public class DBRevCrlTableDerby extends DBRevCrlTable implements DBTableDerby {

  /**
   * The statement is plain CREATE TABLE, since Derby lacks IF NOT EXISTS, so a second call on an
   * existing table fails.
   */
  protected String getStringCreateTable() {
    // Each VARCHAR gets the length DBTable.VARCHAR_MAX_LENGTH. The three binary columns
    // (signature, issuercertificate, distibutionpointextension) become
    // VARCHAR(VARBINARY_MAX_LENGTH) FOR BIT DATA, Derby's variable-length binary type, so values
    // longer than that limit do not fit. The two BIT flags become SMALLINT.
    return (createTableString_ != null) ? createTableString_
                                        : new StringBuffer(
                                              "CREATE TABLE ")
                                          .append(tableName_).append(" (")
                                          .append(columnNames_[0]).append(
                                            " VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(
                                            ") NOT NULL,")
                                          .append(columnNames_[1]).append(
                                            " INT NOT NULL,").append(
                                            columnNames_[2]).append(
                                            " VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(
                                            ") NOT NULL,").append(
                                            columnNames_[3]).append(
                                            " TIMESTAMP NOT NULL," ).append(
                                            columnNames_[4]).append(
                                            " TIMESTAMP,").append(
                                            columnNames_[5]).append(
                                            " TIMESTAMP,").append(
                                            columnNames_[6]).append(
                                            " VARCHAR(").append(VARBINARY_MAX_LENGTH).append(
                                            ") FOR BIT DATA,").append(
                                            columnNames_[7]).append(
                                            " VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(
                                            "),").append(
                                            columnNames_[8]).append(
                                            " VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(
                                            ") PRIMARY KEY,")
                                          .append(columnNames_[9]).append(
                                            " VARCHAR(").append(VARBINARY_MAX_LENGTH).append(
                                            ") FOR BIT DATA,").append(
                                            columnNames_[10]).append(
                                            " VARCHAR (").append(DBTable.VARCHAR_MAX_LENGTH).append(
                                            "),").append(
                                            columnNames_[11]).append(
                                            " SMALLINT,").append(
                                            columnNames_[12]).append(
                                            " SMALLINT,").append(
                                            columnNames_[13]).append(
                                            " INTEGER,").append(
                                            columnNames_[14]).append(
                                            " VARCHAR(").append(VARBINARY_MAX_LENGTH).append(
                                            ") FOR BIT DATA").append(")")
                                          .toString();
  }

}
