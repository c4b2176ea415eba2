/*
 * Keeps each certificate's encoded bytes under its id in pkim_certs, the table that the index
 * tables reference by cert_id. Lookups select the blob by id, and deletes remove it by id.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.sql.SQLException;

/**
 * DBCertTable. 
 */
public class DBCertTable extends DBAbstractCertTable {

  /**
   * Constructor.
   */
  public DBCertTable() {
    super(
      "pkim_certs", 
      "pc", 
      new String[] {
        "cert_id", 
        "cert" 
      }
    );
  }

  protected String getStringCreateTable() {
    // Each getString method builds its SQL only when its cached field is still null, which is the
    // case during the DBAbstractTable constructor, and later calls return the cached string; here
    // cert_id is a 40-character primary key and cert a non-null BLOB.
    return (createTableString_ != null) ? createTableString_ : 
      new StringBuffer("CREATE TABLE  ")
        .append(tableName_)
        .append(" (")
        .append(columnNames_[0])
        .append(" CHAR(40) NOT NULL PRIMARY KEY, ") 
        .append(columnNames_[1])
        .append(" BLOB NOT NULL)") 
        .toString();
  }  

  protected String getStringDelete() {
    return (deleteString_ != null) ? deleteString_ : 
      new StringBuffer("DELETE FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[0])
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

  protected String getStringSelect() {
    // Produces SELECT cert FROM pkim_certs WHERE cert_id = ?, so the certificate bytes come back
    // as column 1, as getCertificates reads them.
    return (selectString_ != null) ? selectString_ : 
    new StringBuffer("SELECT ")
      .append(columnNames_[1])
      .append(" FROM ")
      .append(tableName_)
      .append(" WHERE ")
      .append(columnNames_[0])
      .append(" = ?")
      .toString();
  }  

  public synchronized void storeCertificate(
    X509Certificate cert,
    String certID,
    TransactionId tid
  ) throws DBStoreException {
    try {
      insertStmt_.setString(1, certID);
      // Parameter order follows the column order cert_id, cert, because the insert lists no column
      // names.
      insertStmt_.setBytes(2, cert.getEncoded());
      // A second insert with the same id violates the primary key and arrives here as an
      // SQLException, which is logged and rethrown.
      insertStmt_.execute();
    } catch (SQLException e) {
      log_.error(
        tid,
        "Error during storing cert.", 
        e
      );
      throw new DBStoreException(
        "Error adding certificate to " + getTableName() + " table.", 
        e, 
        this.getClass().getName() + ":1"
      );
    } catch (CertificateEncodingException e) {
      log_.error(
        tid,
        "Error during encoding cert.", 
        e
      );
      throw new DBStoreException(
        "Error during encoding cert.", 
        e, 
        this.getClass().getName() + ":2"
      );
    }
  }
}
