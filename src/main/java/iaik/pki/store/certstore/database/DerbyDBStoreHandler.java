/*
 * Adapts the generic store handler to Apache Derby: it turns the caller's table map into Derby
 * table objects and creates any missing tables. getFinalTables swaps placeholder tables for the
 * matching Derby classes, accepts only Derby tables otherwise, and always adds the certificate,
 * subject DN and trust tables. createTables runs on the connection from getDBConnection, checks
 * whether each table exists and creates it if absent, starting with pkim_certs. Derby stores
 * unquoted table names in upper case, so lookups here upper-case the names and listings lower-case
 * them back.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.derby.DBCertTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBEmailTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBIssuerSerialTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBKeyValueTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBSubjectDNTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBSubjectKeyIdentifierTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBTrustTableDerby;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DerbyDBStoreHandler extends DefaultDBCertStoreHandler
{
  /**
   * Query against Derby's system catalog. The table name and a closing ') are appended, so
   * pkim_trust gives ... t.tablename = upper('pkim_trust'), and upper() makes the lowercase key
   * match the uppercase stored name.
   */
  protected static final String SELECT_TABLE_BASE_QUERY = 
    "select t.tablename from sys.systables t where t.tabletype = 'T' and t.tablename = upper('";
    
  /**
   * Evaluates to PKIM_%, because Derby metadata matches names as stored, which is upper case.
   */
  protected static final String DERBY_TABLE_NAME_PATTERN = ("pkim_").toUpperCase () + "%";

  public DerbyDBStoreHandler ()
  {
    super ();
  }
  
  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.database.DefaultDBStoreHandler#createTables(iaik.logging.TransactionId)
   */
  @Override
  protected void createTables (TransactionId transId) throws DBStoreException
  {
    log_.debug (transId, "Creating database tables.", null);
    getDBConnection (transId);
    // If no connection can be opened, this only logs and returns, with nothing created and no
    // exception thrown.
    if (dbConnection_ == null) {
      log_.error (transId, "Cannot establish database connection to: " + jdbcUrl_, null);
    }
    else {
      Statement statement = null;
      ResultSet result = null;
      try {
        // getFinalTables always puts pkim_certs into the map, so this lookup is not null after
        // intialize. That table is checked through metadata with the upper-cased name and created
        // before any other table.
        DBTable table = (DBTable)tables_.get ("pkim_certs");
        
        statement = dbConnection_.createStatement ();
        DatabaseMetaData metaData = dbConnection_.getMetaData ();

        result = metaData.getTables (null, null, "pkim_certs".toUpperCase (), new String[] { "TABLE" });
        // No matching row means the table does not exist yet.
        if (!result.next ()) {
          table.createTable ();
        }
        result.close ();
        Iterator tablesIt = tables_.values ().iterator ();
        DBTable current;
        while (tablesIt.hasNext ()) {
          current = (DBTable)tablesIt.next ();
          // Skips pkim_certs, which was handled above.
          if (!current.getTableName ().equals ("pkim_certs")) {
            StringBuffer queryBuffer = new StringBuffer (SELECT_TABLE_BASE_QUERY);
            queryBuffer.append (current.getTableName ());
            queryBuffer.append ("')");
            result = statement.executeQuery (queryBuffer.toString ());
            if (!result.next ()) {
              current.createTable ();
            }
            result.close ();
          }
        }
      } catch (SQLException e) {
        throw new DBStoreException ("Error creating data base table.", e, getClass ().getName () + ":3");
      } finally {
        // Closes the last result set and the statement even when a query fails. Close errors are
        // only logged, so they cannot replace the exception being thrown.
        if (result != null) {
          try {
            result.close ();
          } catch (SQLException e) {
            log_.debug (transId, "Error closing result set.", null);
          }
        }
        if (statement != null) {
          try {
            statement.close ();
          } catch (SQLException e) {
            log_.debug (transId, "Error closing statement.", null);
          }
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.database.DefaultDBStoreHandler#getFinalTables(java.util.Map, iaik.logging.TransactionId)
   */
  @Override
  protected Map getFinalTables(Map tables, TransactionId transId)
    throws DBStoreException
  {
    // Every value must be a DBTable. Placeholder types 0 to 6 become new Derby tables under fixed
    // names, and any other type throws. Other tables must already be Derby tables and keep their
    // own names. An entry with a key already present overwrites the earlier one. Example: a map
    // holding only a type-4 placeholder yields pkim_mail plus the three tables added below, four
    // entries in all.
    log_.debug (transId, "Initializing DerbyHandler.", null);
    
    DBTable current;
    Map finalTables = new HashMap (tables.size ());
    Iterator tablesIt = tables.values ().iterator ();
    while (tablesIt.hasNext ()) {
      try {
        current = (DBTable)tablesIt.next ();
      } catch (ClassCastException e) {
        throw new DBStoreException ("All tables in \"tables\" map must be of type DBTable.", null,  getClass ().getName () + ":1");
      }
      
      current.getTableName ();
      
      if (current instanceof DBDummyTable) {
        // Replace placeholder tables by their Derby implementations.
        switch (((DBDummyTable)current).getTableType ()) {
        
          case 0:
            finalTables.put ("pkim_certs", new DBCertTableDerby ());
            break;
            
          case 1:
            finalTables.put ("pkim_trust", new DBTrustTableDerby ());
            break;
            
          case 2:
            finalTables.put ("pkim_subjectdn", new DBSubjectDNTableDerby ());
            break;
            
          case 3:
            finalTables.put ("pkim_issuerserial", new DBIssuerSerialTableDerby ());
            break;
    
          case 4:
            finalTables.put ("pkim_mail", new DBEmailTableDerby ());
            break;
            
          case 5:
            finalTables.put ("pkim_keyvalue", new DBKeyValueTableDerby ());
            break;
            
          case 6:
            finalTables.put ("pkim_subjectkeyid", new DBSubjectKeyIdentifierTableDerby ());
            break;
            
          default:
            throw new DBStoreException ("Could not convert table to a Derby table. Unknown table name: "
                + current.getTableName () + ".", null, getClass ().getName () +  ":2");
        }
      } 
      else {
        if (!(current instanceof DBTableDerby)) {
          throw new DBStoreException ("Database table \"" + current.getTableName () + "\" is not a DBTableDerby.", null, getClass ().getName () + ":3");
        }
        finalTables.put (current.getTableName (), current);          
      } 
    }
    
    // These three tables are always in the result, whatever the caller passed.
    if (finalTables.get ("pkim_certs") == null) {
      finalTables.put ("pkim_certs", new DBCertTableDerby ());
    }
    if (finalTables.get ("pkim_subjectdn") == null) {
      finalTables.put ("pkim_subjectdn", new DBSubjectDNTableDerby ());
    }
    if (finalTables.get ("pkim_trust") == null) {
      finalTables.put ("pkim_trust", new DBTrustTableDerby ());
    }
    
    // Unmodifiable, so the tables_ map set by intialize cannot be changed through it.
    return (Collections.unmodifiableMap (finalTables));    
  }

  @Override
  protected List getTablesInDB (TransactionId transId) throws SQLException
  {
    // Same as the base listing but with the uppercase pattern; the names are lowercased again to
    // match the map keys.
    DatabaseMetaData md = dbConnection_.getMetaData ();
    ResultSet result = md.getTables (null, null, DERBY_TABLE_NAME_PATTERN, TABLE_TYPES);
    List tablesInDB = new ArrayList ();
    try {
      while (result.next()) {
        // Case sensitive table names
        tablesInDB.add (result.getString (3).toLowerCase ());
      }
    } finally {
      result.close ();
    }
    return (tablesInDB);
  }

}
