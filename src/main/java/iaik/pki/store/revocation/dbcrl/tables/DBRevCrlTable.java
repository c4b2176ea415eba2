/*
 * Describes the table of downloaded CRLs, one row per CRL keyed by crlidhash, which is index 8 of
 * the fifteen columns and the target of the revoked-certificate table's foreign key.
 * getStringInsert writes only the download data: url, version, issuer, thisupdate, nextupdate and
 * the key. getStringUpdate sets the verification, signature and extension columns of the row with
 * a given key. Select and delete also address a row by crlidhash, and a non-null preset string
 * field replaces any generated statement.
 */
package iaik.pki.store.revocation.dbcrl.tables;

/**
 * This class represents the table used to store downloaded CRLs.
 */
public class DBRevCrlTable extends DBAbstractRevCertTable {

  /**
   * Creates a new instance.
   */
  public DBRevCrlTable() {
    // Statements refer to columns by position in this array, so reordering it changes every
    // statement. 'distibutionpointextension' is the actual column name and must be spelled the
    // same way in any SQL against this table.
    super(
      "revcert_crldown",
      "pcrl",
      new String[] {
        "url",
        "version",
        "crlissuer",
        "thisupdate",
        "nextupdate",
        "verificationdate",
        "signature",
        "filename",
        "crlidhash",
        "issuercertificate",
        "signaturealgorithm",
        "signatureok",
        "unsupcritcrlextensions",
        "crlnumber",
        "distibutionpointextension",
      });
  }

  /**
   * Only url, version, crlissuer and thisupdate are NOT NULL, so a row holding just the six
   * inserted values satisfies the schema. crlidhash is the primary key that
   * DBRevCertificateTable's foreign key points at.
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
                                            " VARBINARY,").append(
                                            columnNames_[7]).append(
                                            " VARCHAR,").append(
                                            columnNames_[8]).append(
                                            " VARCHAR PRIMARY KEY,")
                                          .append(columnNames_[9]).append(
                                            " VARBINARY,").append(
                                            columnNames_[10]).append(
                                            " VARCHAR,").append(
                                            columnNames_[11]).append(
                                            " BIT,").append(
                                            columnNames_[12]).append(
                                            " BIT,").append(
                                            columnNames_[13]).append(
                                            " INTEGER,").append(
                                            columnNames_[14]).append(
                                            " VARBINARY").append(")")
                                          .toString();
  }

  /**
   * Deletes one CRL by crlidhash. If entries in revcert_revcerts still reference it, a database
   * that enforces the foreign key refuses the delete.
   */
  protected String getStringDelete() {
    return (deleteString_ != null) ? deleteString_
                                   : new StringBuffer(
                                       "DELETE FROM ").append(tableName_)
                                     .append(" WHERE ").append(columnNames_[8])
                                     .append(" = ?").toString();
  }

  /**
   * The six named columns bind in the order url, version, crlissuer, thisupdate, nextupdate,
   * crlidhash, so the last placeholder is the key even though crlidhash is index 8. OR REPLACE
   * swaps in a whole new row, so re-inserting a known crlidhash leaves the other nine columns NULL
   * until getStringUpdate runs again.
   */
  protected String getStringInsert() {
    return (insertString_ != null) ? insertString_
                                   : new StringBuffer("INSERT OR REPLACE INTO ")
                                     .append(tableName_).append("(").append(
                                       columnNames_[0]).append(",").append(
                                       columnNames_[1]).append(",").append(
                                       columnNames_[2]).append(",").append(
                                       columnNames_[3]).append(",").append(
                                       columnNames_[4]).append(",").append(
                                       columnNames_[8]).append(")")
                                     .append(" VALUES (?, ?, ?, ?, ?, ?)")
                                     .toString();
  }

  /**
   * Selecting * returns columns in table definition order, so result column i+1 holds
   * columnNames_[i]. For example, crlidhash is result column 9.
   */
  protected String getStringSelect() {
    return (selectString_ != null) ? selectString_
                                   // We need all fields, so no substitution...
                                   : new StringBuffer("SELECT ").append("*")
                                     .append(" FROM ").append(tableName_)
                                     .append(" WHERE ").append(columnNames_[8])
                                     .append(" = ?").toString();
  }

  /**
   * Sets eleven columns and takes twelve parameters in this order: verificationdate, signature,
   * filename, signatureok, unsupcritcrlextensions, crlnumber, distibutionpointextension,
   * signaturealgorithm, issuercertificate, thisupdate, nextupdate, and crlidhash for WHERE. url,
   * version and crlissuer are never changed here, and a crlidhash with no row updates nothing.
   */
  protected String getStringUpdate() {
    return (updateString_ != null) ? updateString_
                                   : new StringBuffer("UPDATE ")
                                     .append(tableName_).append(" SET ")
                                     // First, cacheable information
                                     .append(columnNames_[5] + "=?, ").append(
                                       // Signature
                                       columnNames_[6] + "=?, ").append(
                                       columnNames_[7] + "=?, ").append(
                                       // All resulting information
                                       columnNames_[11] + "=?, ").append(
                                       columnNames_[12] + "=?, ").append(
                                       columnNames_[13] + "=?, ").append(
                                       columnNames_[14] + "=?, ").append(
                                       columnNames_[10] + "=?, ").append(
                                       columnNames_[9] + "=?, ").append(
                                       // ThisUpdate / NextUpdate
                                       columnNames_[3] + "=?, ").append(
                                       columnNames_[4] + "=? ")
                                     .append(" WHERE ").append(columnNames_[8])
                                     .append(" = ?").toString();
  }

}
