/*
 * Adapts the generic store handler to PostgreSQL: it builds the PostgreSQL table set, creates
 * missing tables and lists the existing ones. getFinalTables swaps placeholder tables for the
 * matching PostgreSQL classes, rejects other non-PostgreSQL tables, and always adds the
 * certificate, subject DN and trust tables. createTables runs on the connection from
 * getDBConnection, looks each table up by exact name in information_schema and creates it if
 * absent, pkim_certs first. PostgreSQL folds unquoted names to lower case, so the lowercase map
 * keys are used as they are.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.postgresql.DBCertTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBEmailTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBIssuerSerialTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBKeyValueTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBSubjectDNTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBSubjectKeyIdentifierTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBTrustTablePostgreSQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PostgreSQLDBStoreHandler extends DefaultDBCertStoreHandler
{
  /**
   * Prefix of an exact-name existence check. The name and a closing quote are appended, so
   * pkim_mail gives ... WHERE table_name = 'pkim_mail'. The comparison is case-sensitive and
   * depends on the names being stored in lower case.
   */
  protected static final String SELECT_TABLE_BASE_QUERY = 
    "SELECT table_name FROM information_schema.tables WHERE table_name = '";
    

  /**
   * Lists store tables from the pg_tables catalog view and expands to ... like 'pkim_%'.
   */
  private static final String pgTablesQuery =
    "select tablename from pg_tables where tablename like '" + TABLE_NAME_PATTERN + "'";

  public PostgreSQLDBStoreHandler ()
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
    // Without a connection this only logs and returns: nothing is created and no exception is
    // thrown.
    if (dbConnection_ == null) {
      log_.error (transId, "Cannot establish database connection to: " + jdbcUrl_, null);
    }
    else {
      Statement statement = null;
      try {
        // getFinalTables always adds pkim_certs, so this lookup is not null after intialize. This
        // table is checked and created before the rest.
        DBTable table = (DBTable)tables_.get ("pkim_certs");
        
        statement = dbConnection_.createStatement ();
        
        StringBuffer queryBuffer = new StringBuffer (SELECT_TABLE_BASE_QUERY);
        queryBuffer.append (table.getTableName ());
        queryBuffer.append ("'");
        ResultSet result = statement.executeQuery (queryBuffer.toString ());
        // An empty result means the table is missing.
        if (!result.next ()) {
          table.createTable ();
        }

        Iterator tablesIt = tables_.values ().iterator ();
        DBTable current;
        while (tablesIt.hasNext ()) {
          current = (DBTable)tablesIt.next ();
          // pkim_certs was handled above, so it is skipped here.
          if (!current.getTableName ().equals ("pkim_certs")) {
            queryBuffer = new StringBuffer (SELECT_TABLE_BASE_QUERY);
            queryBuffer.append (current.getTableName ());
            queryBuffer.append ("'");
            result = statement.executeQuery (queryBuffer.toString ());
            if (!result.next ()) {
              current.createTable ();
            }
          }
        }
      } catch (SQLException e) {
        // Any SQL failure ends the loop, so tables after the failing one stay uncreated.
        throw new DBStoreException ("Error creating data base table.", e, getClass ().getName () + ":3");
      } finally {
        // Closing the statement also closes its current result set. A close error is only logged,
        // so it cannot mask the exception above.
        if (statement != null) {
          try {
            statement.close ();
          } catch (SQLException e) {
            log_.debug (transId, "Could not close statement.", null);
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
    // Placeholder types 0 to 6 become new PostgreSQL tables under fixed names, and any other type
    // throws. Other tables must already be PostgreSQL tables and keep their own names. An entry
    // with a repeated key overwrites the earlier one. Example: placeholders of types 1 and 3 yield
    // pkim_trust and pkim_issuerserial, then pkim_certs and pkim_subjectdn are added below, four
    // entries.
    log_.debug (transId, "Initializing PostgreSQLHandler.", null);
        
    DBTable current;
    Map finalTables = new HashMap (tables.size ());
    Iterator tablesIt = tables.values ().iterator ();
    while (tablesIt.hasNext ()) {
      try {
        current =  (DBTable)tablesIt.next ();
      } catch (ClassCastException e) {
        throw new DBStoreException ("All tables in \"tables\" map must be of type DBTable.", 
            null, getClass ().getName () + ":1");
      }
     
      String tableNameStr = current.getTableName ();
      if (current instanceof DBDummyTable) {
        // Replace placeholder tables by their PostgreSQL implementations.
        switch (((DBDummyTable)current).getTableType ()) {
        
          case 0:
            finalTables.put ("pkim_certs", new DBCertTablePostgreSQL ());
            break;
          case 1:
            finalTables.put ("pkim_trust", new DBTrustTablePostgreSQL ());
            break;
          case 2:
            finalTables.put ("pkim_subjectdn", new DBSubjectDNTablePostgreSQL ());
            break;
          case 3:
            finalTables.put ("pkim_issuerserial", new DBIssuerSerialTablePostgreSQL ());
            break;
          case 4:
            finalTables.put ("pkim_mail", new DBEmailTablePostgreSQL ());
            break;
          case 5:
            finalTables.put ("pkim_keyvalue", new DBKeyValueTablePostgreSQL ());
            break;
          case 6:
            finalTables.put ("pkim_subjectkeyid", new DBSubjectKeyIdentifierTablePostgreSQL ());
            break;
          default:
            throw new DBStoreException ("Could not convert table to a PostgreSQL table. Unknown table name: "
                + current.getTableName () + ".", null, getClass ().getName () +  ":2");
        }
      } 
      else {
        if (!(current instanceof DBTablePostgreSQL)) {
          throw new DBStoreException ("Database table \"" + current.getTableName () + "\" is not a DBTablePostgreSQL.", null, getClass ().getName () + ":3");
        }
        finalTables.put (tableNameStr, current);          
      } 
    }
    
    // The three core tables are always in the result, whatever the caller passed.
    if (finalTables.get ("pkim_certs") == null) {
      finalTables.put ("pkim_certs", new DBCertTablePostgreSQL ());
    }
    if (finalTables.get ("pkim_subjectdn") == null) {
      finalTables.put ("pkim_subjectdn", new DBSubjectDNTablePostgreSQL ());
    }
    if (finalTables.get ("pkim_trust") == null) {
      finalTables.put ("pkim_trust", new DBTrustTablePostgreSQL ());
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
    // Names come back as stored in pg_tables, with no lowercasing. The finally closes the
    // statement even if the query fails.
    PreparedStatement statement = dbConnection_.prepareStatement (pgTablesQuery);
    try {
      ResultSet result = statement.executeQuery ();
      List tablesInDB = new LinkedList ();
      while (result.next ()) {
        tablesInDB.add (result.getString (1));
      }    
      return (tablesInDB);
    } finally {
      statement.close ();
    }
  }
}
