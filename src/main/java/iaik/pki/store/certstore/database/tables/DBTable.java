package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;

import java.sql.Connection;

/**
 * A table (or view) of a database store: it knows its name and its SQL, and
 * creates itself and its prepared statements on a given connection.
 */
public interface DBTable {

  /**
   * The length of the VARCHAR columns for databases that need one.
   */
  public static final int VARCHAR_MAX_LENGTH = 255;

  /**
   * Creates this table in the database.
   */
  public void createTable() throws DBStoreException;

  /**
   * Returns the name of this table.
   */
  public String getTableName();

  /**
   * Prepares the statements of this table on its connection.
   */
  public void initialize() throws DBStoreException;

  /**
   * Sets the connection this table works on.
   */
  public void setDBConnection(Connection conn, TransactionId tid);
}
