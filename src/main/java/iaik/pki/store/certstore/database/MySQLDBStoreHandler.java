/*
 * Adapts the generic store handler to MySQL: it builds the MySQL table set and lists the store
 * tables already present. getFinalTables replaces placeholder tables with the matching MySQL
 * classes, accepts only MySQL tables otherwise, and always supplies the certificate, subject DN
 * and trust tables. getTablesInDB lists tables with a SHOW TABLES query on the current connection
 * instead of JDBC metadata.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.mysql.DBCertTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBEmailTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBIssuerSerialTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBKeyValueTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBSubjectDNTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBSubjectKeyIdentifierTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBTrustTableMySQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MySQLDBStoreHandler extends DefaultDBCertStoreHandler
{
  /**
   * Expands to SHOW TABLES LIKE 'pkim_%'. Each result row has one column holding a matching table
   * name.
   */
  private static final String showTablesQuery = 
    "SHOW TABLES LIKE '" + TABLE_NAME_PATTERN + "'";


  public MySQLDBStoreHandler ()
  {
    super ();
  }

  @Override
  protected Map getFinalTables(Map tables, TransactionId transId)
    throws DBStoreException
  {
    // Placeholder types 0 to 6 map to fixed names, and any other type throws. Other tables must
    // already be MySQL tables and keep their own names. An entry with a repeated key overwrites
    // the earlier one; for example, a type-0 placeholder and a MySQL table named pkim_certs leave
    // only the one met last.
    log_.debug (transId, "Initializing MySQLHandler.", null);
    
    Map finalTables = new HashMap (tables.size ());
    DBTable current;
    
    Iterator tablesIt = tables.values ().iterator ();
    while (tablesIt.hasNext ()) {
      try {
        current = (DBTable)tablesIt.next ();
      } catch (ClassCastException e) {
        throw new DBStoreException ("All tables in \"tables\" map must be of type DBTable.", 
            null, getClass ().getName () + ":1");
      }
           
      String tableNameStr = current.getTableName ();
      if (current instanceof DBDummyTable) {
        // Replace placeholder tables by their MySQL implementations.
        switch (((DBDummyTable)current).getTableType ()) {
        
          case 0:
            finalTables.put ("pkim_certs", new DBCertTableMySQL ());
            break;
          case 1:
            finalTables.put ("pkim_trust", new DBTrustTableMySQL ());
            break;
          case 2:
            finalTables.put ("pkim_subjectdn", new DBSubjectDNTableMySQL ());
            break;
          case 3:
            finalTables.put ("pkim_issuerserial", new DBIssuerSerialTableMySQL ());
            break;
          case 4:
            finalTables.put ("pkim_mail", new DBEmailTableMySQL ());
            break;
          case 5:
            finalTables.put ("pkim_keyvalue", new DBKeyValueTableMySQL ());
            break;
          case 6:
            finalTables.put ("pkim_subjectkeyid", new DBSubjectKeyIdentifierTableMySQL ());
            break;
          default:
            throw new DBStoreException ("Could not convert table to a MySQL table. Unknown table name: "
                + current.getTableName () + ".", null, getClass ().getName () +  ":2");
        }
      } 
      else {
        if (!(current instanceof DBTableMySQL)) {
          throw new DBStoreException ("Database table \"" + current.getTableName () + "\" is not a DBTableMySQL.", null, getClass ().getName () + ":3");
        }
        finalTables.put (tableNameStr, current);          
      } 
    }
    
    // Makes sure the three core tables are in the result even when the caller left them out.
    if (finalTables.get ("pkim_certs") == null) {
      finalTables.put ("pkim_certs", new DBCertTableMySQL ());
    }
    if (finalTables.get ("pkim_subjectdn") == null) {
      finalTables.put ("pkim_subjectdn", new DBSubjectDNTableMySQL ());
    }
    if (finalTables.get ("pkim_trust") == null) {
      finalTables.put ("pkim_trust", new DBTrustTableMySQL ());
    }
    
    // Unmodifiable, so the tables_ map set by intialize cannot be changed through it.
    return (Collections.unmodifiableMap (finalTables));    
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.database.DefaultDBStoreHandler#getTablesInDB(iaik.logging.TransactionId)
   */
  @Override
  protected List getTablesInDB (TransactionId transId) throws SQLException
  {
    // Needs an open connection. Names are lowercased to compare with the lowercase keys of
    // tables_, and the finally closes the statement even when the query fails.
    PreparedStatement statement = dbConnection_.prepareStatement (showTablesQuery);
    try {
      ResultSet result = statement.executeQuery ();
      List tablesInDB = new ArrayList ();
      while (result.next ()) {
        // Case sensitive names.
        tablesInDB.add (result.getString (1).toLowerCase ());
      }
      result.close ();
      return (tablesInDB);
    } finally {
      statement.close ();
    }
  }

}
