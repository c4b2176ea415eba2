/*
 * Indexes certificates by public key in pkim_keyvalue. Storing writes a single row that pairs an
 * index computed from the key with the cert_id. A lookup binds that index and joins to pkim_certs
 * to fetch the certificate bytes. Because cert_id references pkim_certs, the certificate must be
 * stored there first.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.sql.SQLException;

/**
 * DBKeyValueTable. 
 */
public class DBKeyValueTable extends DBAbstractCertTable {

  /**
   * Constructor. 
   */
  public DBKeyValueTable() {
    super(
      "pkim_keyvalue", 
      "pk", 
      new String[] {
        "keyvalue_id", 
        "cert_id"
      }
    );
  }

  protected String getStringCreateTable() {
    // With the primary key over both columns, several certificates with the same index each get
    // their own row, and a lookup returns all of them before the selector filters them.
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

  protected String getStringDelete() {
    // Deletes by cert_id, column 1, not by the key index.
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

  protected String getStringSelect() {
    // Produces SELECT cert FROM pkim_keyvalue pk INNER JOIN pkim_certs pc ON pk.cert_id =
    // pc.cert_id WHERE pk.keyvalue_id = ?.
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
    PublicKey keyValue = cert.getPublicKey();
    log_.debug(
      tid,
      "inserting certificate into " + getTableName() + " table.", 
      null
    ); 
    
    try {
      // The index is computed from the public key alone; certID plays no part in it.
      insertStmt_.setString(
        1, 
        KeyValueIndexer.getInstance().
        getKeyValueIndex(keyValue)
      );
      
      insertStmt_.setString(2, certID);
      // Storing the same certificate twice violates the composite primary key and surfaces as a
      // DBStoreException.
      insertStmt_.execute();
    } catch (SQLException e) {
      throw new DBStoreException(
        "Error adding certificate to " + getTableName() + " table.", 
        e, 
        this.getClass().getName() + ":1"
      );
      
    }
  }
}
