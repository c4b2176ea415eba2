/*
 * Manages one JDBC connection and a map of table objects for a certificate store database, and
 * leaves the vendor-specific steps to subclasses. intialize checks and stores the JDBC URL, then
 * passes the caller's table map through getFinalTables; the result becomes the shared tables_ map.
 * getDBConnection opens dbConnection_ from the stored URL whenever no open connection exists.
 * connectTables and initTables then hand that one connection to every table and let each table
 * initialize itself, so they need a prior intialize call and a live connection. When a failure
 * leaves the connection unusable, the code closes it and sets dbConnection_ to null, and the next
 * getDBConnection reconnects.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DefaultDBStoreHandler
  implements DBStoreHandler
{
  protected static Log log_ = LogFactory.getLog("pki");

  protected static final String[] TABLE_TYPES  = new String[] { "TABLE" };

  /**
   * LIKE pattern for the store's tables, where % matches any rest of the name (pkim_certs and
   * pkim_trust both match); the MySQL and PostgreSQL listing queries reuse it.
   */
  protected static String TABLE_NAME_PATTERN = "pkim_%";

  /**
   * Shared by this handler and every table. Null means not yet connected, or dropped after an
   * unrecoverable error.
   */
  protected Connection dbConnection_;
  protected String jdbcUrl_;
  /**
   * Table objects keyed by table name, as returned by getFinalTables; null until intialize
   * succeeds.
   */
  protected Map tables_ = null;
  protected boolean tablesCreated_ = false;

  public DefaultDBStoreHandler ()
  {
  }


  protected void connectTables (TransactionId transId)
  {
    // Does nothing without an open connection, so getDBConnection must come first.
    if (dbConnection_ != null) {
      // Hand the connection to every table.
      Iterator tablesIt = tables_.values ().iterator ();
      while (tablesIt.hasNext ()) {
        ((DBTable)tablesIt.next ()).setDBConnection (dbConnection_, transId);
      }
    }
  }
  

  /**
   * Called by deleteTables for each name while auto-commit is off, so its work falls inside that
   * transaction.
   */
  abstract protected void deleteDBTable (String tableName, TransactionId transId) throws SQLException;

  /**
   * Deletes all listed tables in a single transaction: either every deletion is committed, or the
   * first SQLException rolls them all back. A null or empty list does nothing.
   */
  protected synchronized void deleteTables (List tables, TransactionId transId) throws DBStoreException
  {
    if ((tables != null) && (tables.size () > 0)) {
      try {
        dbConnection_.setAutoCommit (false);
        Iterator tableNamesIt = tables.iterator ();
        while (tableNamesIt.hasNext ()) {
          String tableName = (String)tableNamesIt.next ();
          log_.info (transId, "Deleting table: " + tableName + ".", null);
          deleteDBTable (tableName, transId);
        }
        dbConnection_.commit ();
        // Auto-commit is turned back on so that later statements on the shared connection commit
        // on their own again.
        dbConnection_.setAutoCommit (true);
      } catch (SQLException e) {
        try {
          log_.error (transId, "Could not delete table.", null);
          dbConnection_.rollback ();
          dbConnection_.setAutoCommit (true);
        } catch (SQLException e1) {
          // If even the rollback fails, the connection state is unknown, so it is closed and
          // dropped; the next getDBConnection opens a fresh one.
          try {
            dbConnection_.close ();
          } catch (SQLException e2) {
            log_.error (transId, "Cannot close connection.", e2);
          }
          dbConnection_ = null;
          log_.error (transId, "Cannot rollback transaction. Database maybe inconsistent.", e);
        }
        throw new DBStoreException ("Error deleting tables.", e, getClass ().getName () + ":8");
      }
    }
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.database.DBStoreHandler#getDBConnection(iaik.logging.TransactionId)
   */
  @Override
  public Connection getDBConnection (TransactionId transId)
  {
    // Reuses the open connection or connects with the URL stored by intialize. On any failure it
    // returns null instead of throwing, so callers must check the result.
    try {
      if (!isConnected ()) {
        dbConnection_ = DriverManager.getConnection (jdbcUrl_);
      }         
    } catch (Exception e) {
      log_.warn (transId, "Could not establish database connection.", e);
      dbConnection_ = null;
    }
    return (dbConnection_);
  }
  
  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.database.DBStoreHandler#getDBTables()
   */
  @Override
  public Map getDBTables ()
  {
    return (tables_);
  }
  
  protected ResultSet getEntriesInTable (String tableName, String column, TransactionId transId)
    throws SQLException
  {
    // Builds "SELECT <column> FROM <table>"; for example, column * and table pkim_certs give
    // SELECT * FROM pkim_certs. The caller receives the open ResultSet and must close it.
    StringBuffer queryBuffer = new StringBuffer ("SELECT ");
    queryBuffer.append (column);
    queryBuffer.append (" FROM ");
    queryBuffer.append (tableName);
    PreparedStatement statement = dbConnection_.prepareStatement (queryBuffer.toString ());
    statement.setFetchSize (DBStore.FETCH_SIZE);
    ResultSet result = statement.executeQuery ();
    return (result);
  }

  /**
   * Called once from intialize with a non-null, non-empty map; its result becomes tables_.
   */
  abstract protected Map getFinalTables (Map tables, TransactionId transId) throws DBStoreException;


  protected List getTablesInDB (TransactionId transId) throws SQLException
  {
    DatabaseMetaData md = dbConnection_.getMetaData ();
    ResultSet result = md.getTables (null, null, TABLE_NAME_PATTERN, TABLE_TYPES);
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

  protected void initTables (TransactionId transId)
    throws DBStoreException
  {
    log_.debug (transId, "Initializing tables.", null);
    try {
      // Without a connection this only logs and returns, so a later call can retry. If any table
      // fails to initialize, the connection is closed and dropped and the error is rethrown.
      if (dbConnection_ != null) {
        // Initialize the tables.
        Iterator tablesIt = tables_.values ().iterator ();
        while (tablesIt.hasNext ()) {
          ((DBTable)tablesIt.next ()).initialize ();
        }    
      } 
      else {
        log_.error (transId, "Cannot establish database connection, trying again later.", null);
      }
    } catch (DBStoreException e) {
      log_.error (transId, "Cannot prepare statements.", null);
      try {
        dbConnection_.close ();
      } catch (SQLException e1) {
        log_.error (transId, "Cannot close connection.", e1);
      }
      dbConnection_ = null;
      throw new DBStoreException ("Error initializing database tables.", e, getClass ().getName () + ":7");
    }  
  }
 
  @Override
  public void intialize (String jdbcUrl, Map tables, TransactionId transId)
    throws DBStoreException
  {
    if (jdbcUrl == null) {
      throw new NullPointerException ("jdbc url must not be null");
    }
    // The URL is stored before the table checks, so it stays set even if those checks throw.
    jdbcUrl_ = jdbcUrl;
    if (tables == null) {
      throw new NullPointerException ("Argument \"tables\" must not be null.");
    }
    if (tables.isEmpty ()) {
      throw new IllegalArgumentException ("Map \"tables\" must not be empty.");
    }
    tables_ = getFinalTables (tables, transId);
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.database.DBStoreHandler#isConnected()
   */
  public boolean isConnected ()
  {
    boolean connected = false;
    if (dbConnection_ != null) {
      try {
        // An SQLException from isClosed counts as not connected.
        if (!dbConnection_.isClosed ()) {
          connected = true;
        }
      } catch (SQLException e) {
      }
    }
    return (connected);
  }


}
