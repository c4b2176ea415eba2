/*
 * Builds the select for the row with the greatest column 3 among rows matching two bound values.
 */
package iaik.pki.store.revocation.dbcrl.tables;

/**
 * The get most recently updated CRL view impl.
 */
public class DBRevCertGetMostCurrentCRLView extends AbstractDBCRLView {

  /**
   * Constructor.
   * 
   */
  public DBRevCertGetMostCurrentCRLView() {
    super("revcert_mostrecentview", "pcmostrecentview");
  }

  /** {@inheritDoc} */
  protected String getStringSelect() {
    // The first placeholder filters column 2 and the second column 0, so callers must bind them in
    // that order. Descending order with LIMIT 1 keeps one row.
    return (selectString_ != null) ? selectString_ : new StringBuffer("SELECT ").append("*")
        .append(" FROM ").append(tableName_).append(" WHERE ").append(
            columnNames_[2]).append(" = ? ").append(
            "AND ").append(columnNames_[0]).append(" = ? ")
        .append(" ORDER BY ").append(columnNames_[3])
        .append(" DESC LIMIT 1").toString();
  }

}
