/*
 * Looks up and deletes certificates through the select and delete statements that DBAbstractTable
 * prepares from the SQL each subclass supplies. A subclass's select takes one parameter, the
 * lookup index, and returns the certificate encoding as its first column. Its delete takes one
 * parameter, the certificate id. setDBConnection and then initialize must run before either method
 * here, because both use the statements prepared there. The methods are synchronized because each
 * table instance shares one statement object among all callers.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreTable;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * DBAbstractCertTable.
 * 
 * Common select and delete handling for database tables that index 
 * certificates.
 */
public abstract class DBAbstractCertTable extends DBAbstractTable implements DBStoreTable {

  public DBAbstractCertTable(
    String tableName, 
    String tableNameAlias, 
    String[] columnNames
  ) {
    super(tableName, tableNameAlias, columnNames);
  }

  public synchronized X509Certificate[] getCertificates(
    DBCertSelector selector,
    TransactionId tid
  ) throws DBStoreException {
    
    try {
      selectStmt_.setString(1, selector.getIndex());
      ResultSet certs = selectStmt_.executeQuery();
      // A HashSet drops certificates that compare equal, so the array has no duplicates and its
      // order is unspecified; when no row is found the result is an empty array.
      Set resultSet = new HashSet();
      try {
      while (certs.next()) {
        X509Certificate key = new X509Certificate(certs.getBytes(1));
        try {
          // Rows found by index are filtered again by the selector, so only certificates it
          // accepts are returned.
          if (selector.matches(key, tid)) {
            resultSet.add(key);
          }
        } catch (CertStoreException e) {
          throw new DBStoreException(
            "Could not check if certificate matches selector.", 
            e, 
            this.getClass().getName() + ":5"
          );
        }
      }
      } finally {
        // Closing in finally releases the cursor even when parsing or matching throws.
        certs.close();
      }
      return (X509Certificate[]) resultSet.toArray(
        new X509Certificate[resultSet.size()]
      );
    } catch (CertificateException e) {
      throw new DBStoreException(
        "Result returned from database is not a certificate", 
        e, 
        this.getClass().getName() + ":6"
      );
    } catch (SQLException e1) {
      throw new DBStoreException(
        "Could not prepare/execute statement", 
        e1, 
        this.getClass().getName() + ":7"
      );
    }
  }

  protected abstract String getStringCreateTable(); 
  protected abstract String getStringDelete(); 
  protected abstract String getStringInsert(); 
  protected abstract String getStringSelect(); 

  public synchronized int removeCertificate(
    String certID,
    TransactionId tid
  ) throws DBStoreException {
    try {
      deleteStmt_.setString(1, certID);
      // Returns the number of rows deleted, 0 when no row carries that id.
      return deleteStmt_.executeUpdate(); 
    } catch (SQLException e) {
      throw new DBStoreException(
        "Error removing certificate (id = " + 
          certID + 
          ") from " + 
          tableName_ + 
          " table." , 
        e, 
        this.getClass().getName() + ":4"
      );
    }
  }

}
