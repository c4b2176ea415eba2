package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * Shared factory that keeps one DBStore per JDBC URL string and picks each store's handler from
 * the database type parsed out of that URL.
 */
public class DBStoreFactory {
    
    /**
     * Order matters: getDBStore checks entries 0 to 3 and pairs them with the PostgreSQL, MySQL,
     * SQLite and Derby handlers in that order. Reordering would give a type the wrong handler.
     */
    public static final String[] DEFAULT_DB_TYPES_IMPLEMENTED = new String[]{"postgresql", "mysql", "sqlite", "derby"};
    
    protected static Log log_ = LogFactory.getLog("pki");
    
    /**
     * Maps a lower-cased database type to a handler class name. It is static, so it is shared by
     * every factory instance and takes precedence over the built-in handlers.
     */
    protected static Hashtable dbStoreHandlers_ = new Hashtable();
    
    protected static volatile DBStoreFactory instance_;
    /**
     * Keyed by the exact jdbcUrl string, so URLs that differ only in spelling get separate stores.
     */
    protected Hashtable dbStores_ = new Hashtable();
    
    protected DBStoreFactory() {}
    
    /**
     * Adds a DBStoreHandler implementing class to use to handle the database type specified,
     * specifying, for example, "mysql" or postgresql". To override already existing DBStoreHandlers
     * (e.g. postgresql) simply register the new DBStoreHandler under the specified name.
     */
    public static void addDBStoreHandler(final String dbType, final String dbStoreHandler, final TransactionId id) {
        if (dbType == null) {
            throw new NullPointerException("Argument \"dbType\" must not be null.");
        }
        if (dbStoreHandler == null) {
            throw new NullPointerException("Argument \"dbStoreHandler\" must not be null.");
        }
        log_.info(id, new StringBuffer("Registering \"").append(dbStoreHandler)
            .append("\" as handler for ").append(dbType).append(" database.").toString(),
            null);
        // Keys are stored lower-cased, so "MySQL" and "mysql" replace the same entry. Lookup uses
        // the parser's result unchanged.
        dbStoreHandlers_.put(dbType.toLowerCase(), dbStoreHandler);
    }
    
    /**
     * Returns DBStore for the JDBCUrl specified within the DBCertStoreParameters. <br>
     * Needed database driver must be provided by the user (or its parent classloader).
     * 
     * @param params parameters as specified in the DBCertStoreParameters.
     * @param id id for the transaction. May be used for debugging/logging purposes.
     * @throws DBStoreException
     */
    public static DBStore getInstance(String jdbcUrl, final Map params, final TransactionId id) 
        throws DBStoreException {
        if (jdbcUrl == null) {
            throw new NullPointerException("Argument \"params\" must not be null.");
        }
        // The inner check runs under the class lock, so two racing threads do not both create a
        // factory.
        if (instance_ == null) {
            synchronized(DBStoreFactory.class) {
                if (instance_ == null) {
                    instance_ = new DBStoreFactory();
                }
            }
        }
        return instance_.getDBStore(jdbcUrl, params, id);
    }

    /**
     * Returns DBStore for the JDBCUrl specified within the DBCertStoreParameters. <br>
     * Needed database driver must be provided by the user (or its parent classloader).
     * If a DBStore already has been initialized for the given jdbcUrl, the already existing
     * instance is returned and the driver settings are not set new.
     * 
     * @param params parameters as specified in the DBCertStoreParameters.
     * @param id id for the transaction. May be used for debugging/logging purposes.
     * @throws DBStoreException
     */
    protected synchronized DBStore getDBStore(String jdbcUrl, final Map params, final TransactionId id) 
        throws DBStoreException {
        // A cached store is returned without reading params, so different params for the same URL
        // have no effect.
        if (dbStores_.containsKey(jdbcUrl)) {
            log_.debug(id, new StringBuffer("Returning already created database store for: ")
                .append(jdbcUrl).toString(), null);
            return (DBStore)dbStores_.get(jdbcUrl);
        }
        log_.info(id, new StringBuffer("Creating new database store for: ").append(jdbcUrl).toString(), null);
        
        DBStoreHandler handler = null;
        DBStore store;

        String dbType = DBTypeParser.parseJDBCUrl(jdbcUrl);

        // Registered handlers are checked before the built-in types, so registering "postgresql"
        // overrides the default.
        if (dbStoreHandlers_.containsKey(dbType)) {
            String handlerClassName = (String)dbStoreHandlers_.get(dbType);
            try {
                // The class needs a public no-argument constructor. Any failure while loading,
                // initializing or wrapping it is reported as DBStoreException and nothing is
                // cached, so the next call tries again.
                handler = (DBStoreHandler)Class.forName(handlerClassName).newInstance();
                handler.intialize(jdbcUrl, params, id);
                store = new DBStore(handler, id);
                dbStores_.put(jdbcUrl, store);
            } catch (Exception e) {
                throw new DBStoreException(new StringBuffer(
                    "Could not instantiate DBStoreHandler implementing calss \"")
                    .append(handlerClassName).append("\".").toString(), e, 
                    new StringBuffer().append(getClass().getName()).append(":1").toString());
            }
        } else {
            if (DEFAULT_DB_TYPES_IMPLEMENTED[0].equals(dbType)) {
                log_.info(id, "Found postgresql database url", null);
                handler = new PostgreSQLDBStoreHandler();
                handler.intialize(jdbcUrl, params, id);
            } else if (DEFAULT_DB_TYPES_IMPLEMENTED[1].equals(dbType)) {
                log_.info(id, "Found mysql database url", null);
                handler = new MySQLDBStoreHandler();
                handler.intialize(jdbcUrl, params, id);
            } else if (DEFAULT_DB_TYPES_IMPLEMENTED[2].equals(dbType)) {
                log_.info(id, "Found sqlite database url", null);
                handler = new SQLiteDBStoreHandler();
                handler.intialize(jdbcUrl, params, id);
            } else if (DEFAULT_DB_TYPES_IMPLEMENTED[3].equals(dbType)) {
                log_.info(id, "Found derby database url", null);
                handler = new DerbyDBStoreHandler();
                handler.intialize(jdbcUrl, params, id);
            } else {
                // Unknown types are not cached; every call for such a URL fails again.
                throw new DBStoreException(new StringBuffer("No handler registered for: ")
                    .append(dbType).append(".").toString(), null, 
                    new StringBuffer().append(getClass().getName()).append(":2").toString());
            }
            store = new DBStore(handler, id);
            dbStores_.put(jdbcUrl, store);
        }
        return store;
    }

    /**
     * Replaces the instance used by getInstance; stores cached by the previous instance are no
     * longer returned.
     */
    public void setDBStoreFactory(DBStoreFactory instance) {
        if (instance == null) {
            throw new NullPointerException("factory must not be set to null");
        }
        synchronized(DBStoreFactory.class) {
            instance_ = instance;
        }
    }
    
}
