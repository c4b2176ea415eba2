package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.certstore.database.tables.derby.DBTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;

/**
 * DBRevCertGetUniqueURLsView for Apache Derby, which only allows grouped columns
 * in a grouped select: the newest CRL of each URL is found by URL and time alone.
 */
public class DBRevCertGetUniqueURLsViewDerby extends DBRevCertGetUniqueURLsView implements DBTableDerby {

  protected String getStringSelect() {
    return (selectString_ != null) ? selectString_ : new StringBuffer().append("SELECT ").append(
        tableName_ + ".*").append(" FROM ").append(tableName_).append(" INNER JOIN ").append("(")
        .append("SELECT ").append(columnNames_[0] + ", ").append(" MAX").append("(").append(
            columnNames_[3]).append(")").append(" AS NewestCRL ").append("FROM ").append(tableName_)
        .append(" GROUP BY ").append(columnNames_[0]).append(")").append(" prepCRL ON ")
        .append(tableName_ + "." + columnNames_[0]).append(" = prepCRL." + columnNames_[0])
        .append(" AND ").append(tableName_ + "." + columnNames_[3]).append(" = prepCRL.NewestCRL")
        .toString();
  }
}
