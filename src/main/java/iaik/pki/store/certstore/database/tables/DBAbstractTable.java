package iaik.pki.store.certstore.database.tables;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.utils.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DBAbstractTable. 
 */
public abstract class DBAbstractTable implements DBTable {

  /**
   * Log. 
   */
  protected static Log log_ = LogFactory.getLog("pki"); 

  /**
   * Database connection. 
   */
  protected Connection dbConnection_ = null;

  /**
   * Table name. 
   */
  protected String tableName_  = null;

  /**
   * Table name alias. 
   */
  protected String tableNameAlias_  = null;

  /**
   * Table column names. 
   */
  protected String[] columnNames_  = null;

  /**
   * Select string. 
   */
  protected String selectString_ = null;

  /**
   * Insert string. 
   */
  protected String insertString_ = null;

  /**
   * Delete string. 
   */
  protected String deleteString_ = null;

  /**
   * Table creation string. 
   */
  protected String createTableString_ = null;

  /**
   * Insert prepared statement. 
   */
  protected PreparedStatement insertStmt_ = null;

  /**
  * Select prepared statement. 
  */
  protected PreparedStatement selectStmt_ = null;

  /**
  * Delete prepared statement. 
  */
  protected PreparedStatement deleteStmt_ = null;

  /**
   * Constructor, manually specifies struct info.
   * @param tableName The table name. 
   * @param tableNameAlias An alias for the table name. 
   * @param columnNames Table column names. 
   */
  public DBAbstractTable(
    String tableName, 
    String tableNameAlias, 
    String[] columnNames
  ) {
    this.tableName_ = tableName;
    this.tableNameAlias_ = tableNameAlias;
    this.columnNames_ = columnNames;

    // These calls run before any subclass constructor body, so the subclass getters see the cached
    // SQL fields still null and build fresh strings from tableName_, tableNameAlias_ and
    // columnNames_. The three assignments above must therefore stay first.
    this.createTableString_ = getStringCreateTable();
    this.insertString_ = getStringInsert();
    this.deleteString_ = getStringDelete();
    this.selectString_ = getStringSelect();
  }


  /**
   * Creates the database table. 
   * @throws DBStoreException If the given table cannot be created. 
   * 
   */
  public synchronized void createTable() throws DBStoreException {
    Statement stmt = null;
    try {
      // Uses the cached create string. Running it against an existing table normally fails in the
      // database and surfaces as DBStoreException.
      stmt = dbConnection_.createStatement();
      stmt.execute(getStringCreateTable());
    } catch (SQLException e) {
      throw new DBStoreException(
        "Error creating " + tableName_ + " database table.", 
        e, 
        this.getClass().getName() + ":3"
      );
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          // ignore
        }
      }
    }
  }

  protected abstract String getStringCreateTable(); 

  protected abstract String getStringDelete(); 

  protected abstract String getStringInsert(); 

  protected abstract String getStringSelect(); 

  /**
   * Method getTableColumnNames.
   * @return the table column names. 
   */
  public String[] getTableColumnNames() {
    return columnNames_; 
  }

  /**
   * Method getTableName.
   * @return the table name. 
   */
  public String getTableName() {
    return tableName_; 
  }

  /**
   * Method getTableNameAlias.
   * @return String the table name alias. 
   */
  public String getTableNameAlias() {
    return tableNameAlias_; 
  }


  /**
   * Prepares the insert, select and delete statements. A connection has to 
   * be set before. 
   * @throws DBStoreException If initialization fails. 
   * 
   */
  public synchronized void initialize() throws DBStoreException {
    // setDBConnection must have been called first. Calling this again replaces all three prepared
    // statements.
    if (dbConnection_ == null) {
      throw new DBStoreException(
        "Cannot initialize prepared statements. Not connected to database.", 
        null, 
        this.getClass().getName() + ":1"
      );
    } else {
      try {
        insertStmt_ = dbConnection_.prepareStatement(getStringInsert());
        selectStmt_ = dbConnection_.prepareStatement(getStringSelect());
        deleteStmt_ = dbConnection_.prepareStatement(getStringDelete());
      } catch (SQLException e) {
        // Only the SQL error message is kept; no cause is attached.
        throw new DBStoreException(
          "Error creating prepared statements: " + e.getMessage(), 
          null, 
          this.getClass().getName() + ":2"
        );
      }
    }
  }

  /**
   * Method setDBConnection.
   * @param conn The Connection to set. 
   * @param tid The transaction id to attach to this operation. 
   */
  public synchronized void setDBConnection(
    Connection conn,
    TransactionId tid
  ) {
    // The first connection set stays for good: later calls are only logged and ignored. A null
    // argument is rejected only while no connection is set.
    if (dbConnection_ != null) {
      log_.debug(tid, "Table already connected.", null); 
    } else {                
      if (conn == null) {
        throw new NullPointerException(
          "Argument \"conn\" must not be null."
        );
      } else {
        this.dbConnection_ = conn;
      }
    }
  }

  /**
   * Gives the table name, then the create, insert, delete and select SQL, each on its own line.
   */
  public String toString() {
    return new StringBuffer(getTableName())
      .append(":")
      .append(Constants.LINE_SEPARATOR)
      .append(getStringCreateTable())
      .append(Constants.LINE_SEPARATOR)
      .append(getStringInsert())
      .append(Constants.LINE_SEPARATOR)
      .append(getStringDelete())
      .append(Constants.LINE_SEPARATOR)
      .append(getStringSelect())
      .toString();
  }
}
