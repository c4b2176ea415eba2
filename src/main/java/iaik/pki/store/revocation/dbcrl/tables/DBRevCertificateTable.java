/*
 * Describes the table of revoked-certificate entries. Each row is keyed by a 64-character
 * issuerserialhash and records revocation date, reason code, an unsupported-critical-extension
 * flag, start position, binary length and the crlidhash of its CRL. The constructor passes the
 * table name and seven column names to DBAbstractRevCertTable, and each getString method builds
 * one SQL statement from tableName_ and columnNames_, so the indices used below must follow the
 * array order. A non-null preset string field always takes precedence over the generated text.
 */
package iaik.pki.store.revocation.dbcrl.tables;

/**
 * This class represents the table used to store references to the revoked
 * certificates currently valid. Their entries use their hash value as primary
 * key.
 */
public class DBRevCertificateTable extends DBAbstractRevCertTable {

  /**
   * Creates a new instance.
   */
  public DBRevCertificateTable() {
    // The array order is the storage order, because getStringInsert binds its seven placeholders
    // by position: the first value goes to issuerserialhash and the seventh to crlidhash. The
    // trailing comma in the initializer is legal Java and adds no element.
    super(
      "revcert_revcerts",
      "prc",
      new String[] {
        "issuerserialhash",
        "revdate",
        "reasoncode",
        "unsupcritext",
        "startpos",
        "binlength",
        "crlidhash",
      });
  }

  /**
   * issuerserialhash is the primary key, and the foreign key ties each entry's crlidhash to
   * revcert_crldown(crlidhash), the key column of the CRL table. IF NOT EXISTS lets this statement
   * run again without error.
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

  /**
   * Removes the one entry whose issuerserialhash equals the single bound parameter; a hash with no
   * row deletes nothing.
   */
  protected String getStringDelete() {
    return (deleteString_ != null) ? deleteString_
                                   : new StringBuffer("DELETE FROM ").append(
                                       tableName_).append(" WHERE ").append(
                                       columnNames_[0]).append(" = ?")
                                     .toString();
  }

  /**
   * No column list is given, so values must be bound in constructor order. With OR REPLACE, an
   * entry whose issuerserialhash already exists is replaced instead of failing on the key.
   */
  protected String getStringInsert() {
    return (insertString_ != null) ? insertString_
                                   : new StringBuffer("INSERT OR REPLACE INTO ")
                                     .append(tableName_)
                                     .append(" VALUES (?, ?, ?, ?, ?, ?, ?)")
                                     .toString();
  }

  /**
   * Returns the six non-key columns of one entry, so each result column is one below its array
   * index. For example, revdate is result column 1 and crlidhash is result column 6.
   */
  protected String getStringSelect() {
    return (selectString_ != null) ? selectString_
                                   : new StringBuffer("SELECT ").append(
                                       columnNames_[1]
                                       + ",").append(
                                       columnNames_[2] + ",").append(
                                       columnNames_[3]
                                       + ",").append(
                                       columnNames_[4] + ",").append(
                                       columnNames_[5] + ",").append(
                                       columnNames_[6]).append(" FROM ").append(
                                       tableName_).append(" WHERE ").append(
                                       columnNames_[0]).append(" = ?")
                                     .toString();
  }

  /**
   * Without a preset string this yields a parameterless query over every row of the table.
   */
  protected String getStringUpdate() {
    return (updateString_ != null) ? updateString_
                                   : "SELECT * FROM " + tableName_;
  }

}
