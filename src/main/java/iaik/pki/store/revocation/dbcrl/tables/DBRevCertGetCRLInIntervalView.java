/*
 * Builds the select for a view that returns, for two bound column values, the single row with the
 * newest column 3 inside a closed range.
 */
package iaik.pki.store.revocation.dbcrl.tables;

/**
 * The get most current CRL in an interval view impl.
 */
public class DBRevCertGetCRLInIntervalView extends AbstractDBCRLView {

  /**
   * Constructor.
   * 
   */
  public DBRevCertGetCRLInIntervalView() {
    super("revcert_crlintervalview", "pcintervalview");
  }

  /** {@inheritDoc} */
  protected String getStringSelect() {
    // Placeholders bind by position: column 0, column 2, then the lower and upper column-3 bounds,
    // both inclusive. A non-null selectString_ is returned as is.
    return (selectString_ != null) ? selectString_ : new StringBuffer("SELECT ").append("*")
        .append(" FROM ").append(tableName_).append(" WHERE ").append("(").append(
            columnNames_[0]).append("= ? AND ").append(
            columnNames_[2]).append("= ? AND ").append(
            columnNames_[3]).append(">= ? AND ").append(
            columnNames_[3]).append("<= ?").append(")")
        .append(" ORDER BY ").append(columnNames_[3])
        .append(" DESC LIMIT 1").toString();
  }

}
