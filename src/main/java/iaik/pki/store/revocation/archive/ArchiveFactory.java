/*
 * Builds and caches database-backed CRL archives, one for each JDBC URL, and remembers which one
 * was configured last. A lazily created singleton holds the URL cache and the current archive,
 * while the table of registered archive classes is static and shared. Callers may register a class
 * per database type with addArchive. Then configure checks the configuration, reuses a cached
 * archive or builds one through getDBArchive, and makes it current. getArchive throws until
 * configure has succeeded at least once. getDBArchive prefers a registered class for the type
 * parsed from the URL and otherwise falls back to the built-in types or a generic DataBaseArchive.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * class ArchiveFactory
 * 
 * 
 */
public class ArchiveFactory
{

	/**
	 * Loaded on first use and used only as the lock object in getInstance.
	 */
	static Class archiveFactoryClass;

	/**
	 * Volatile so that the unlocked first check in getInstance never sees a half-constructed
	 * factory.
	 */
	protected static volatile ArchiveFactory instance_ = null;

	protected static Log log_ = LogFactory.getLog("pki");
	
	/**
	 * Maps a lowercased database type to a fully qualified DataBaseArchive subclass name; a later
	 * registration for the same type replaces the earlier one.
	 */
	protected static Hashtable archiveImplementations_ = new Hashtable();

	/**
	 * getDBArchive selects by position, index 0 to 4, so reordering this array changes which class
	 * each type gets.
	 */
	protected final static String[] IMPLEMENTED_DB_TYPES = { "mysql", "postgresql", "sqlite", "mckoi", "derby" };
	
	/**
	 * Keyed by JDBC URL, so a second configure with the same URL reuses the existing archive even
	 * if the other parameters differ.
	 */
	protected Map archives_ = new Hashtable();
	
	protected Archive currentArchive_ = null;
	
	protected ArchiveFactory()
	{
		//make the constructor protected
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an Error, so getInstance needs no checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);	
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}		
	}

	/**
	 * Get the only instance of this class
	 * 
	 * @return the single instance
	 */
	public static ArchiveFactory getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check stops two racing
		// threads from both constructing one.
		if (instance_ == null) {
			if (archiveFactoryClass == null) {	
				 archiveFactoryClass = classForName("iaik.pki.store.revocation.archive.ArchiveFactory");
			} 
			
			synchronized (archiveFactoryClass) {
				if (instance_ == null) {
					instance_ = new ArchiveFactory();
				}
			}
		}
		return instance_;
	}
	


	/**
	 * The key is lowercased before it is stored, so "MySQL" and "mysql" register the same entry.
	 */
	public void addArchive(String dbType, String archive, TransactionId pTrans) {
		if (dbType == null) {
			throw new NullPointerException("Argument \"dbType\" must not be null.");
		}
		if (archive == null) {
			throw new NullPointerException("Argument \"archive\" must not be null.");
		}
		log_.info(pTrans, new StringBuffer("Registering ").append("\"").append(archive).append("\"").append(" as archive for ").append(dbType).append(" database.").toString(), null);
		archiveImplementations_.put(dbType.toLowerCase(), archive);
	}
	
	/**
	 * Synchronized together with getArchive, so a reader never sees the current archive while it
	 * is being switched.
	 */
	public synchronized void configure(ArchiveConfiguration configuration, TransactionId pTrans) throws ArchiveException {
		if (configuration == null) {
			throw new NullPointerException("Configuration must not be null.");
		}
		if (!"database".equals(configuration.getType())) {
			throw new ArchiveException(new StringBuffer("Archive type ")
					.append(configuration.getType()).append(" not supported.").toString(), null, "iaik.pki.store.revocation.archive.ArchiveFactory:1");
		}
		if (!(configuration.getArchiveParameters() instanceof DataBaseArchiveParameters)) {
			throw new ArchiveException("Illegal Archive Parameter Type", null, "iaik.pki.store.revocation.archive.ArchiveFactory:0");
		}
		DataBaseArchiveParameters params =
			(DataBaseArchiveParameters)configuration.getArchiveParameters();
		String url = params.getJDBCUrl();
		if (url == null) {
			throw new NullPointerException("jdbc archive url must not be null.");
		}
		// If getDBArchive throws, nothing is cached and currentArchive_ keeps its previous value.
		Archive current = (Archive)archives_.get(url);
		if (current != null) {
			currentArchive_ = current;
		}
		else {
			currentArchive_ = getDBArchive(params, pTrans);
			archives_.put(url, currentArchive_);
		}
	}

	/**
	 * Returns the currently used archive.
	 * 
	 * @return current Archive instance to store to or receive data from
	 * @throws ArchiveException if the Archive is not yet configured
	 */
	public synchronized Archive getArchive() throws ArchiveException
	{
		if (currentArchive_ == null) {
			throw new ArchiveException("Archive not yet configured", null, getClass().getName() + ":" + 1);
		}
		return currentArchive_;
	}
	
	/**
	 * Get the DataBaseArchive instance for the given db typ
	 * 
	 * @param parameters the parameters
	 * @return Archive the current archive
	 * @throws DBArchiveException
	 */
	protected Archive getDBArchive(DataBaseArchiveParameters parameters, TransactionId pTrans)
			throws DBArchiveException
	{
		DataBaseArchive db_archive = null;
		
		String dbtype = iaik.pki.utils.DBTypeParser.parseJDBCUrl(parameters.getJDBCUrl());

		// A registered class takes precedence over the built-in types; for example, registering
		// "derby" replaces DerbyArchive for Derby URLs.
		if (archiveImplementations_.containsKey(dbtype)) {
			String archiveClassName = (String)archiveImplementations_.get(dbtype);
			// A missing class, a class that is not a DataBaseArchive, a missing no-argument
			// constructor, or a failure in setParameters all surface as one DBArchiveException.
			try {
				Class archiveClass = Class.forName(archiveClassName);
				db_archive = (DataBaseArchive)archiveClass.newInstance();
				db_archive.setParameters(parameters);
			} catch (Exception e) {
				throw new DBArchiveException(new StringBuffer("Could not instantiate DataBaseArchive implementing calss \"").append(archiveClassName).append("\".").toString(), e, getClass().getName() + ":1");
			}
			// Called outside the try, so an exception from initialize propagates as thrown instead
			// of being rewrapped.
			db_archive.initialize(pTrans);
		}
		else {
			// The built-in comparisons ignore case, unlike the exact-key lookup in
			// archiveImplementations_.
			if (dbtype.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[0])) {
				log_.info(pTrans, "Found MySQL database url.", null);
				db_archive = new MySqlArchive();
			}
			else if (dbtype.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[1])) {
				log_.info(pTrans, "Found PostgreSQL database url", null);
				db_archive = new PostgreSqlArchive();
			}
			else if (dbtype.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[2])) {
				log_.info(pTrans, "Found SQLite database url", null);
				db_archive = new SqliteDataBaseArchive();
			}
			else if (dbtype.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[3])) {
				log_.info(pTrans, "Found McKoi database url", null);
				db_archive = new McKoiArchive();
			}
			else if (dbtype.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[4])) {
				log_.info(pTrans, "Found Derby database url", null);
				db_archive = new DerbyArchive();
			}
			else {
				log_.warn(pTrans, new StringBuffer("Unsupported database type: ").append(
						dbtype)
						.append(" make sure the required tables already exist.").toString(), null);
				db_archive = new DataBaseArchive(false);
			}
			// Parameters are set before initialize on every path, since initialize works from
			// them.
			db_archive.setParameters(parameters);
			db_archive.initialize(pTrans);
		}
		return db_archive;
	}
	


}
