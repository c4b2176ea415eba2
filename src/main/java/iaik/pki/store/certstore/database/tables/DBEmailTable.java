/*
 * Indexes certificates by e-mail address in pkim_mail. Storing writes one row per address found in
 * the certificate, keyed by an index computed from that address. Lookups join back to pkim_certs
 * to fetch the certificate bytes. Rows reference pkim_certs by cert_id, so the certificate row
 * must be stored there before its addresses. Deleting by cert_id removes every address row of that
 * certificate at once.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.MailIndexer;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

/**
 * DBEmailTable. 
 */
public class DBEmailTable extends DBAbstractCertTable {

  /**
   * Constructor.
   */
  public DBEmailTable() {
    super(
      "pkim_mail", 
      "pe", 
      new String[] {
        "email", 
        "email_id", 
        "cert_id"
      }
    );
  }

  protected String getStringCreateTable() {
    // The composite primary key on (email_id, cert_id), named pk_pe, lets one address belong to
    // several certificates and one certificate have several addresses, but rejects the same pair
    // twice.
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

  protected String getStringDelete() {
    // Matches on cert_id, not on the address, so all rows of one certificate are removed together.
    return (deleteString_ != null) ? deleteString_ : 
      new StringBuffer("DELETE FROM ")
        .append(tableName_)
        .append(" WHERE ")
        .append(columnNames_[2])
        .append(" = ?")
        .toString();
  }  

  protected String getStringInsert() {
    // This getter also stores the built string in insertString_ itself; the constructor then
    // assigns the same value again.
    if (insertString_ != null) {
      return insertString_;
    } else {
      StringBuffer insertN 
        = new StringBuffer("INSERT INTO ");
      
      insertN.append(tableName_);
      insertN.append(" VALUES (?, ?, ?)");
      insertString_ = insertN.toString();
      return insertN.toString();
    }
  }  

  protected String getStringSelect() {
    // Produces SELECT cert FROM pkim_mail pe INNER JOIN pkim_certs pc ON pe.cert_id = pc.cert_id
    // WHERE pe.email_id = ?, so the bound parameter is the computed address index, not the raw
    // address.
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
    Collection cnames = CertUtil.getEmailAddresses(cert);
    Iterator iter = cnames.iterator();
    // A certificate without e-mail addresses inserts no rows and returns normally.
    while (iter.hasNext()) {
      String name = (String) iter.next();
      String nameID = MailIndexer.getInstance().getEmailIndex(name);
      log_.debug(
        tid,
        "inserting certificate into " + getTableName() + " table: " + 
          name + ".", 
        null
      ); 
      
      try {
        insertStmt_.setString(1, name);
        insertStmt_.setString(2, nameID);
        insertStmt_.setString(3, certID);
        // If one insert fails, the loop stops with a DBStoreException, and this method does not
        // undo rows already executed for earlier addresses.
        insertStmt_.execute();
      } catch (SQLException e) {
        throw new DBStoreException(
          "Error adding certificate to " + getTableName() + " table.", 
          e, 
          this.getClass().getName() + ":2"
        );
      }
    }
  }
}
