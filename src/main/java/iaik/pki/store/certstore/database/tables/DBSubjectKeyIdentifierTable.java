/*
 * Maintains the subject key identifier index of the database store: each stored certificate that
 * has the extension gets a row holding the index string SubjectKeyIdentifierIndexer derives from
 * it and its cert_id in pkim_certs. The getString methods build the SQL. storeCertificate computes
 * the index first and only then uses the inherited insert statement, so a certificate without the
 * extension never reaches the database through this table.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;

import java.sql.SQLException;

/**
 * Table indexing the stored certificates by subject key identifier. A
 * certificate without that extension gets no row.
 */
public class DBSubjectKeyIdentifierTable extends DBAbstractCertTable {

  public DBSubjectKeyIdentifierTable() {
    super(
      "pkim_subjectkeyid", 
      "pski", 
      new String[] {
        "subjectkeyid_id", 
        "cert_id"
      }
    );
  }

  /**
   * Builds CREATE TABLE pkim_subjectkeyid ( subjectkeyid_id CHAR(40) NOT NULL, cert_id CHAR(40)
   * NOT NULL, FOREIGN KEY (cert_id) REFERENCES pkim_certs ( cert_id ), CONSTRAINT pk_pski PRIMARY
   * KEY ( subjectkeyid_id , cert_id )). The composite key lets several certificates share one key
   * identifier but rejects the same pair twice.
   */
  protected String getStringCreateTable() {
    return (createTableString_ != null) ? createTableString_ : 
      new StringBuffer("CREATE TABLE ")
        .append(tableName_)
        .append(" ( ")
        .append(columnNames_[0])
        .append(" CHAR(40) NOT NULL, ") 
        .append(columnNames_[1])
        .append(" CHAR(40) NOT NULL, ") 
        .append("FOREIGN KEY (")
        .append(columnNames_[1])
        .append(") REFERENCES ")
        .append("pkim_certs")
        .append(" ( ")
        .append("cert_id")
        .append(" ), ")
        .append("CONSTRAINT pk_")
        .append(tableNameAlias_)
        .append(" PRIMARY KEY ( ")
        .append(columnNames_[0])
        .append(" , ")
        .append(columnNames_[1])
        .append(" ))")
        .toString();
  }  

  /**
   * Removes by cert_id, which is column index 1 here. For a certificate that never got a row, the
   * delete still succeeds and removes nothing.
   */
  protected String getStringDelete() {
    return (deleteString_ != null) ? deleteString_ : 
      new StringBuffer("DELETE FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[1])
        .append(" = ?")
        .toString();
  }  

  protected String getStringInsert() {
    return (insertString_ != null) ? insertString_ : 
      new StringBuffer("INSERT INTO ")
        .append(tableName_)
        .append(" VALUES (? , ?)")
        .toString();
  }  

  /**
   * Yields SELECT cert FROM pkim_subjectkeyid pski INNER JOIN pkim_certs pc ON pski.cert_id =
   * pc.cert_id WHERE pski.subjectkeyid_id = ?, which filters on the index string.
   */
  protected String getStringSelect() {
    return (selectString_ != null) ? selectString_ : 
      new StringBuffer("SELECT ")
        .append("cert")
        .append(" FROM ")
        .append(tableName_)
        .append(" ")
        .append(tableNameAlias_)
        .append(" INNER JOIN ")
        .append("pkim_certs")
        .append(" ")
        .append("pc")
        .append(" ON ")
        .append(tableNameAlias_)
        .append(".")
        .append(columnNames_[1])
        .append(" = ")
        .append("pc")
        .append(".")
        .append("cert_id")
        .append(" WHERE ")
        .append(tableNameAlias_)
        .append(".")
        .append(columnNames_[0])
        .append(" = ?")
        .toString();
  }

  public void storeCertificate(
    X509Certificate cert,
    String certID,
    TransactionId tid
  ) throws DBStoreException {
    String index;
    try {
      index = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(cert);
    } catch (CertStoreException e) {
      throw new DBStoreException(
        "Error creating index.", 
        e, 
        this.getClass().getName() + ":2"
      );
    }
    // A null index means the certificate has no subject key identifier. Returning here leaves it
    // stored without a row in this table and is not treated as an error.
    if (index == null) {
      log_.debug(tid, "Certificate has no subject key identifier.", null);
      return;
    }
    log_.debug(
      tid,
      "inserting certificate into " + getTableName() + " table.", 
      null
    ); 
    try {
      insertStmt_.setString(1, index);
      insertStmt_.setString(2, certID);
      insertStmt_.execute();
    } catch (SQLException e) {
      // SQL errors carry the ":1" suffix and indexing errors ":2", the same split as in
      // DBSubjectDNTable.
      throw new DBStoreException(
        "Error adding certificate to " + getTableName() + " table.", 
        e, 
        this.getClass().getName() + ":1"
      );
    }
  }
}
