/*
 * Builds a one-parameter select returning three columns of the row with the greatest column 3
 * among rows whose column 0 is at most the bound value.
 */
package iaik.pki.store.revocation.dbcrl.tables;

/**
 * The get CRL lifecycle view impl.
 */
public class DBRevCertGetCRLLifeCycleView extends AbstractDBCRLView {

  /**
   * Constructor.
   * 
   */
  public DBRevCertGetCRLLifeCycleView() {
    super("revcert_crllifecycleview", "pcupdateview");
  }

  /** {@inheritDoc} */
  protected String getStringSelect() {
    // A non-null selectString_ is returned unchanged; otherwise the string is rebuilt on every
    // call.
    return (selectString_ != null) ? selectString_ : new StringBuffer("SELECT ").append(
        columnNames_[3] + ", ").append(
        columnNames_[4] + ", ").append(
        columnNames_[5]).append(" FROM ").append(
        tableName_).append(" WHERE ").append(
        columnNames_[0]).append(" <= ?").append(" ORDER BY ")
        .append(columnNames_[3]).append(" DESC LIMIT 1")
        .toString();
  }
}
