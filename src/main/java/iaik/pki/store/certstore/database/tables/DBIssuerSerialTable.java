/*
 * Indexes certificates by issuer name and serial number in pkim_issuerserial. Storing writes one
 * row with the issuer string, the serial, an index computed from both, and the cert_id. Lookups
 * bind that index and join to pkim_certs for the certificate bytes. The foreign key on cert_id
 * means the pkim_certs row must exist first, and deleting by cert_id removes that certificate's
 * row.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.sql.SQLException;

/**
 * DBIssuerSerialTable. 
 */
public class DBIssuerSerialTable extends DBAbstractCertTable {

  /**
   * Constructor.
   */
  public DBIssuerSerialTable() {
    super(
      "pkim_issuerserial", 
      "pis", 
      new String[] {
        "issuer", 
        "serial_number", 
        "issuer_serial_id", 
        "cert_id"
      }
    );
  }

  protected String getStringCreateTable() {
    // The primary key (issuer_serial_id, cert_id) is named pk_pis; the issuer and serial_number
    // columns are stored alongside it, but none of the queries here filter on them.
    return (createTableString_ != null) ? createTableString_ : 
      new StringBuffer("CREATE TABLE ")
        .append(tableName_)
        .append(" ( ")
        .append(columnNames_[0])
        .append(" VARCHAR NOT NULL, ") 
        .append(columnNames_[1])
        .append(" BIGINT NOT NULL, ") 
        .append(columnNames_[2])
        .append(" CHAR(40) NOT NULL, ") 
        .append(columnNames_[3])
        .append(" CHAR(40) NOT NULL, ") 
        .append("FOREIGN KEY (")
        .append(columnNames_[3])
        .append(") REFERENCES ")
        .append("pkim_certs")
        .append(" ( ")
        .append("cert_id")
        .append(" ), ")
        .append("CONSTRAINT pk_")
        .append(tableNameAlias_)
        .append(" PRIMARY KEY ( ")
        .append(columnNames_[2])
        .append(" , ")
        .append(columnNames_[3])
        .append(" ))")
        .toString();

  }  

  protected String getStringDelete() {
    // Deletes by cert_id, column 3, rather than by the index.
    return (deleteString_ != null) ? deleteString_ : 
      new StringBuffer("DELETE FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[3])
        .append(" = ?")
        .toString();
  }  

  protected String getStringInsert() {
    return (insertString_ != null) ? insertString_ : 
      new StringBuffer("INSERT INTO ")
        .append(tableName_)
        .append(" VALUES (?, ?, ?, ?)")
        .toString();
  }  

  protected String getStringSelect() {
    // Produces SELECT cert FROM pkim_issuerserial pis INNER JOIN pkim_certs pc ON pis.cert_id =
    // pc.cert_id WHERE pis.issuer_serial_id = ?.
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
        .append(columnNames_[3])
        .append(" = ")
        .append("pc")
        .append(".")
        .append("cert_id")
        .append(" WHERE ")
        .append(tableNameAlias_)
        .append(".")
        .append(columnNames_[2])
        .append(" = ?")
        .toString();
  }

  public void storeCertificate(
    X509Certificate cert,
    String certID,
    TransactionId tid
  ) throws DBStoreException {
    BigInteger certNumber = cert.getSerialNumber();
    // The cast requires getIssuerDN to return an iaik Name, which IssuerSerialIndexer takes as a
    // Name and not as its string form.
    Name  issuer = (Name) cert.getIssuerDN(); 
    log_.debug(
      tid,
      "inserting certificate into " + getTableName() + " table: " 
        + issuer
        + ", "
        + certNumber
        + ".", 
      null
    ); 
    
    try {
      insertStmt_.setString(1, issuer.getName());
      insertStmt_.setLong(2, certNumber.longValue());
      // Indexing runs after the first two parameters are bound; if it throws a CertStoreException,
      // nothing is executed and the error is wrapped in a DBStoreException.
      String indexNumber = IssuerSerialIndexer.getInstance().
        getIssuerSerialIndex(issuer, certNumber);
      
      insertStmt_.setString(3, indexNumber);
      insertStmt_.setString(4, certID);
      // Parameters follow the column order issuer, serial_number, issuer_serial_id, cert_id,
      // because the insert gives no column list.
      insertStmt_.execute();
    } catch (SQLException e) {
      throw new DBStoreException(
        "Error adding certificate to " + getTableName() + " table.", 
        e, 
        this.getClass().getName() + ":2"
      );
    } catch (CertStoreException e) {
      throw new DBStoreException(
        "Error creating index.", 
        e, 
        this.getClass().getName() + ":3"
      );
    }
  }
}
