/*
 * Maintains the subject DN index of the database store. Each stored certificate gets a row holding
 * its subject DN text, the index string SubjectDNIndexer computes from that DN, and the cert_id of
 * its row in pkim_certs. The getString methods build the SQL for creating, filling, querying and
 * deleting, while storeCertificate binds and runs the inherited insert statement, so the
 * statements must have been prepared first. Lookups match on the computed index, not on the DN
 * text.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

import java.sql.SQLException;

/**
 * Table indexing the stored certificates by subject DN.
 */
public class DBSubjectDNTable extends DBAbstractCertTable {

  public DBSubjectDNTable() {
    // The primary key is (subject_dn_id, cert_id); the select filters on subject_dn_id.
    super(
      "pkim_subjectdn", 
      "psdn", 
      new String[] {
        "subject_dn", 
        "subject_dn_id", 
        "cert_id"
      }
    );
  }

  /**
   * Unless a string is already set, this builds CREATE TABLE pkim_subjectdn ( subject_dn VARCHAR
   * NOT NULL, subject_dn_id CHAR(40) NOT NULL, cert_id CHAR(40) NOT NULL, FOREIGN KEY (cert_id)
   * REFERENCES pkim_certs ( cert_id ), CONSTRAINT pk_psdn PRIMARY KEY ( subject_dn_id , cert_id
   * )). Because of the foreign key, the certificate's pkim_certs row must exist before its index
   * row is inserted.
   */
  protected String getStringCreateTable() {
    return (createTableString_ != null) ? createTableString_ : 
      new StringBuffer("CREATE TABLE ")
        .append(tableName_)
        .append(" ( ")
        .append(columnNames_[0])
        .append(" VARCHAR NOT NULL, ") 
        .append(columnNames_[1])
        .append(" CHAR(40) NOT NULL, ") 
        .append(columnNames_[2])
        .append(" CHAR(40) NOT NULL, ") 
        .append("FOREIGN KEY (")
        .append(columnNames_[2])
        .append(") REFERENCES ")
        .append("pkim_certs")
        .append(" ( ")
        .append("cert_id")
        .append(" ), ")
        .append("CONSTRAINT pk_")
        .append(tableNameAlias_)
        .append(" PRIMARY KEY ( ")
        .append(columnNames_[1])
        .append(" , ")
        .append(columnNames_[2])
        .append(" ))")
        .toString();
  }  

  /**
   * Deletes by cert_id, so every index row of one certificate goes at once, whatever its subject.
   */
  protected String getStringDelete() {
    return (deleteString_ != null) ? deleteString_ : 
      new StringBuffer("DELETE FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[2])
        .append(" = ?")
        .toString();
  }  

  /**
   * VALUES is positional, so the binds in storeCertificate must follow the column order
   * subject_dn, subject_dn_id, cert_id.
   */
  protected String getStringInsert() {
    return (insertString_ != null) ? insertString_ : 
      new StringBuffer("INSERT INTO ")
        .append(tableName_)
        .append(" VALUES (?, ?, ?)")
        .toString();
  }  

  /**
   * Yields SELECT cert FROM pkim_subjectdn psdn INNER JOIN pkim_certs pc ON psdn.cert_id =
   * pc.cert_id WHERE psdn.subject_dn_id = ?. The parameter is the index string, and one row comes
   * back for each certificate with that index.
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
        .append(columnNames_[2])
        .append(" = ")
        .append("pc")
        .append(".")
        .append("cert_id")
        .append(" WHERE ")
        .append(tableNameAlias_)
        .append(".")
        .append(columnNames_[1])
        .append(" = ?")
        .toString();
  }

  public void storeCertificate(
    X509Certificate cert,
    String certID,
    TransactionId tid
  ) throws DBStoreException {
    Name subject = (Name) cert.getSubjectDN();
    log_.debug(
      tid,
      "inserting certificate into " + getTableName() + " table: " + subject + ".", 
      null
    ); 
    try {
      insertStmt_.setString(1, subject.getName());
      insertStmt_.setString(2, SubjectDNIndexer.getInstance().getSubjectIndex(subject));
      insertStmt_.setString(3, certID);
      insertStmt_.execute();
    } catch (SQLException e) {
      // SQL errors and indexing errors both become a DBStoreException, told apart by the ":1" or
      // ":2" suffix of the id.
      throw new DBStoreException(
        "Error adding certificate to " + getTableName() + " table.", 
        e, 
        this.getClass().getName() + ":1"
      );
    } catch (CertStoreException e) {
      throw new DBStoreException(
        "Error creating index.", 
        e, 
        this.getClass().getName() + ":2"
      );
    }
  }
}
