/*
 * Base for the CRL views: it builds the SQL that creates and drops a view over the CRL table,
 * while each subclass supplies its own select query. A string preset in createTableString_ or
 * deleteString_ replaces the generated statement.
 */
package iaik.pki.store.revocation.dbcrl.tables;

import iaik.pki.store.revocation.dbcrl.RevCertTableConstants;

public abstract class AbstractDBCRLView extends DBAbstractRevCertTable {

  public AbstractDBCRLView(final String tableName, final String alias) {
    // Maps all fifteen CRL table columns, so a view exposing every CRL column needs only a name
    // and alias.
    this(
      tableName,
      alias,
      new String[] {
        RevCertTableConstants.CRL_TABLE_URL_COLUMN,
        RevCertTableConstants.CRL_TABLE_VERSION_COLUMN,
        RevCertTableConstants.CRL_TABLE_ISSUER_COLUMN,
        RevCertTableConstants.CRL_TABLE_THIS_UPDATE_COLUMN,
        RevCertTableConstants.CRL_TABLE_NEXT_UPDATE_COLUMN,
        RevCertTableConstants.CRL_TABLE_VERIFICATION_DATE_COLUMN,
        RevCertTableConstants.CRL_TABLE_SIG_COLUMN,
        RevCertTableConstants.CRL_TABLE_FILE_NAME_COLUMN,
        RevCertTableConstants.CRL_TABLE_ENTRY_ID_HASH_COLUMN,
        RevCertTableConstants.CRL_TABLE_ISSUER_CERT_COLUMN,
        RevCertTableConstants.CRL_TABLE_SIG_ALGO_COLUMN,
        RevCertTableConstants.CRL_TABLE_SIG_OK_COLUMN,
        RevCertTableConstants.CRL_TABLE_CRIT_CRL_EXT_COLUMN,
        RevCertTableConstants.CRL_TABLE_CRL_NUMBER_COLUMN,
        RevCertTableConstants.CRL_TABLE_ISSUING_DB_EXTENSION_COLUMN });

  }

  /**
   * Creates a new table with the name and alias set.
   * 
   * @param tableName
   *          the name of this table
   * @param alias
   *          alias name to use in joins or null if desired
   * @param columns
   *          the columns to map
   */
  public AbstractDBCRLView(final String tableName, final String alias,
    final String[] columns) {
    super(tableName, alias, columns);
  }

  @Override
  protected String getStringCreateTable() {
    // Without a preset, a name of revcert_crlintervalview yields "CREATE VIEW
    // revcert_crlintervalview AS SELECT * FROM revcert_crldown".
    return createTableString_ != null ? createTableString_ : new StringBuffer(
      "CREATE VIEW ").append(tableName_).append(" AS SELECT ").append(
      "*").append(" FROM ").append(
      RevCertTableConstants.CRL_TABLE).toString();
  }

  @Override
  protected String getStringDelete() {
    // Dropping uses DROP VIEW rather than a table drop, since the object created is a view.
    return deleteString_ != null ? deleteString_ : new StringBuffer(
      "DROP VIEW ").append(tableName_).toString();
  }

  @Override
  protected String getStringInsert() {
    // Returns a select over the view, not an insert statement; the same holds for the update
    // string.
    return "SELECT * FROM " + tableName_;
  }

  @Override
  protected abstract String getStringSelect();

  @Override
  protected String getStringUpdate() {
    return "SELECT * FROM " + tableName_;
  }

}
