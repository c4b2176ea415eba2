package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.util.Map;

/**
 * Interface for database specific implementations of creating a database connection.
 */
public interface DBStoreHandler {
    
    /**
     * Returns the {@link java.sql.Connection} to the database.<br>
     * If connection is not established, a new connection is established.
     * This method should always be called before doing DBOperations and should 
     * be checked for <code>null</code>.
     * 
     * @param id id for the transaction. May be used for debugging/logging purposes.
     */
    public Connection getDBConnection(TransactionId id);
    
    /**
     * Returns a map containing the database tables to be used for the connected store.
     * 
     * @return a Map containing the database tables.
     */
    public Map getDBTables();
    
    /**
     * Initializes this handler for the given JDBC URL and store parameters.
     * 
     * @throws DBStoreException
     */
    void intialize(String jdbcURL, Map storeparams, TransactionId id) 
        throws DBStoreException;
    
    /**
     * Connects to the specified database and initializes tables.
     * 
     * @param id id for the transaction. May be used for debugging/logging purposes.
     * @throws DBStoreException
     */
    void initDatabase(TransactionId id) throws DBStoreException;
    
}
