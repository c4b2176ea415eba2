package iaik.pki.store.revocation.dbcrl;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreHandler;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * This revocation cert db store factory returns the RevCertDBStore
 * implementation according to the following scheme.
 * Checking if there is a proper handler registered with the
 * RevCertDBStoreFactory and if so it returns a RevCertDBStore with this handler,
 * if no handler is registered it tries to find a handler according to the
 * default implemented drivers in the following order:
 * <pre>
 * 1. postgresql - iaik.pki.store.revocation.dbcrl.PostgreSQLStoreHandler
 * 2. mysql - iaik.pki.store.revocation.dbcrl.MySQLStoreHandler
 * 3. sqlite - iaik.pki.store.revocation.dbcrl.SQLiteStoreHandler
 * 4. derby - iaik.pki.store.revocation.dbcrl.DerbyDBStoreHandler
 * </pre>
 */
public class RevCertDBStoreFactory {

  protected static volatile RevCertDBStoreFactory instance_;

  /**
   * DB types implemented
   */
  public static final String[] DEFAULT_DB_TYPES_IMPLEMENTED = new String[] {
    "postgresql", "mysql", "sqlite", "derby" };

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Shared by all factory instances and maps a lower-cased db type to a handler class name.
   */
  protected static Hashtable dbStoreHandlers_ = new Hashtable();

  /**
   * Each factory instance has its own cache, keyed by URL.
   */
  protected Hashtable dbStores_ = new Hashtable();

  /**
   * Adds a implementation of RevCertDBStore for a specific db type
   * 
   * 
   * 
   * @param dbType
   *          the type of db for which the handler should be registered
   * @param dbStoreHandler
   *          a full qualified class name that implements the DBStoreHandler
   *          interface
   * @param transactionId
   *          the transaction id to log messages to
   */
  public static void addDBStoreHandler(final String dbType,
    final String dbStoreHandler, final TransactionId transactionId) {
    if (dbType == null) {
      throw new NullPointerException("Argument \"dbType\" must not be null.");
    }
    if (dbStoreHandler == null) {
      throw new NullPointerException(
        "Argument \"dbStoreHandler\" must not be null.");
    }

    log_.info(transactionId, "Registering \"" + dbStoreHandler
      + "\" as handler for " + dbType + " database.", null);
    // Keys are stored lower-cased, so registering "MySQL" and "mysql" writes one entry and the
    // later call replaces the earlier handler.
    dbStoreHandlers_.put(dbType.toLowerCase(), dbStoreHandler);
  }

  /**
   * get an instance of a RevCertDBStore according to the parameters given
   * 
   * @param url
   *          url to the db
   * @param properties
   *          the connection parameters to drive the db
   * @param transactionId
   *          the transaction id to log messages to
   * @return a RevCertDBStore that uses handler classes to drive the db, if
   *         there is no handler registered the default handlers will be used
   * @throws DBStoreException
   *           if the driver specific handlers could not be instantiated
   */
  public static DBStore
    getInstance(final String url, final Map properties,
      final TransactionId transactionId) throws DBStoreException {
    if (url == null) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }

    // The factory is created on first use unless one was already set through setDBStoreFactory, in
    // which case that factory is used.
    if (instance_ == null) {
      synchronized (RevCertDBStoreFactory.class) {
        if (instance_ == null) {
          instance_ = new RevCertDBStoreFactory();
        }
      }
    }

    return instance_.getDBStore(url, properties, transactionId);
  }

  /**
   * Synchronized so that two callers with the same new URL cannot both create and cache a store.
   */
  protected synchronized DBStore getDBStore(final String url,
    final Map properties, final TransactionId transactionId)
    throws DBStoreException {

    DBStore result;
    // Stores are cached by the exact URL string, so later calls with that URL get the first store
    // even if the properties or handler registrations have changed.
    if (dbStores_.containsKey(url)) {
      log_.debug(transactionId, "Returning already created database store for: "
        + url, null);
      result = (DBStore) dbStores_.get(url);
    } else {
      log_.info(transactionId, "Creating new database store for: " + url, null);

      String dbtype = DBTypeParser.parseJDBCUrl(url);
      if (dbtype == null) {
        log_.error(transactionId,
          "could not parse JDBC url, maybe url is invalid " + url, null);
        throw new DBStoreException(
          "could not parse JDBC url, maybe url is invalid ", null, ":1");
      }
      // A registered handler takes precedence over the built-in one for the same type, so
      // registering "mysql" replaces MySQLStoreHandler for newly created stores.
      if (dbStoreHandlers_.containsKey(dbtype)) {
        // there is one registered
        String handlerClass = (String) dbStoreHandlers_.get(dbtype);
        try {
          // The handler class needs a public no-argument constructor. Any failure while loading,
          // creating, casting or initializing it is wrapped, and nothing is cached, so a later
          // call tries again.
          DBStoreHandler dbsh =
            (DBStoreHandler) Class.forName(handlerClass).newInstance();
          dbsh.intialize(url, properties, transactionId);
          result = new RevCertDBStore(dbsh, transactionId);
          dbStores_.put(url, result);
        } catch (Exception e) {
          throw new DBStoreException(
            "Could not instantiate DBStoreHandler implementing class \""
              + handlerClass + "\".", e, this.getClass().getName() + ":1");
        }
      } else {
        // check ordered list of default implementations available
        DBStoreHandler dbsh = null;

        if (DEFAULT_DB_TYPES_IMPLEMENTED[0].equals(dbtype)) {
          // is postgresql
          log_.info(transactionId, "Found postgresql database url", null);
          dbsh = new PostgreSQLStoreHandler();
          dbsh.intialize(url, properties, transactionId);

        } else if (DEFAULT_DB_TYPES_IMPLEMENTED[1].equals(dbtype)) {
          // is mysql
          log_.info(transactionId, "Found mysql database url", null);
          dbsh = new MySQLStoreHandler();
          dbsh.intialize(url, properties, transactionId);
        } else if (DEFAULT_DB_TYPES_IMPLEMENTED[2].equals(dbtype)) {
          // is sqlite
          log_.info(transactionId, "Found sqlite database url", null);
          dbsh = new SQLiteStoreHandler();
          dbsh.intialize(url, properties, transactionId);
        } else if (DEFAULT_DB_TYPES_IMPLEMENTED[3].equals(dbtype)) {
          // is derby
          log_.info(transactionId, "Found derby database url", null);
          dbsh = new DerbyDBStoreHandler();
          dbsh.intialize(url, properties, transactionId);
        } else {
          // An unknown type with no registered handler fails here without caching anything.
          throw new DBStoreException("No handler registered for: " + dbtype
            + ".", null, this.getClass().getName() + ":2");
        }
        result = new RevCertDBStore(dbsh, transactionId);
        dbStores_.put(url, result);
      }
    }
    return result;
  }

  /**
   * in case a different db store implementation is used, its factory can be set
   * here
   * 
   * 
   * @param factory
   *          the db store factory to use
   */
  public void setDBStoreFactory(
    final RevCertDBStoreFactory factory) {
    if (factory == null) {
      throw new NullPointerException("factory must not be set to null");
    }
    // Replaces the shared factory for all later getInstance calls. Stores cached by the previous
    // factory are not carried over.
    synchronized (RevCertDBStoreFactory.class) {
      instance_ = factory;
    }
  }

}
