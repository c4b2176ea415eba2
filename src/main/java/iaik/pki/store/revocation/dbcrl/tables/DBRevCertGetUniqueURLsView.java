/*
 * Builds a parameterless select that joins the table to a grouped subquery. For each distinct
 * column-0 value it returns the full rows holding that value's largest column 3.
 */
package iaik.pki.store.revocation.dbcrl.tables;

/**
 * The get unique CRL URLs view impl.
 */
public class DBRevCertGetUniqueURLsView extends AbstractDBCRLView {

  /**
   * Constructor.
   * 
   */
  public DBRevCertGetUniqueURLsView() {
    super("revcert_crluniqueurlview", "pcuniqueview");
  }

  /** {@inheritDoc} */
  protected String getStringSelect() {
    // Joining on column 0 and NewestCRL drops older rows: with column-3 values 5 and 9 under one
    // column-0 value, only the 9 row remains. Equal maxima yield several rows.
    return (selectString_ != null) ? selectString_ : new StringBuffer().append("SELECT ").append(
        tableName_ + ".*").append(" FROM ").append(tableName_).append(" INNER JOIN ").append("(")
        .append("SELECT ").append(
            columnNames_[0] + ", ").append(
            columnNames_[9] + ", ")
        .append(" MAX").append("(").append(
            columnNames_[3]).append(")").append(
            " AS NewestCRL ").append("FROM ").append(tableName_).append(" GROUP BY ").append(
            columnNames_[0]).append(")").append(" prepCRL ON ")
        .append(tableName_ + "." + columnNames_[0]).append(
            " = prepCRL." + columnNames_[0]).append(" AND ")
        .append(tableName_ + "." + columnNames_[3])
        .append(" = prepCRL.NewestCRL").toString();
  }
}
