/*
 * Holds a CRL store configuration that the caller supplies in full: named DBCrlConfigEntry
 * objects, the database URL and the CRL root directory. The constructor routes the directory
 * through setCrlRootDirectory, which creates a missing directory or throws
 * IllegalArgumentException.
 */
package iaik.pki.revocation.dbcrl.config;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Default Configuraitontion, if someone wants to pass all config in here them self.<br>
 * <p/>
 */
public class DefaultDBCrlConfig extends DBCrlConfig {
    private String dbUrl;
    private String dbName;
    private Map<String, DBCrlConfigEntry> entries = new Hashtable<String, DBCrlConfigEntry>();

    public DefaultDBCrlConfig(final Map<String, DBCrlConfigEntry> entries, final String dbUrl,
            final String crlDirectory) {
        super();
        // The caller's map replaces the Hashtable from the initializer. A null argument leaves
        // entries null until addDBCRLCOnfigEntry creates a HashMap.
        this.entries = entries;
        this.dbUrl = dbUrl;
        setCrlRootDirectory(crlDirectory);
    }

    /**
     * Adds to the caller's map in place, so the caller sees the new entry. A duplicate name
     * overwrites the earlier entry.
     */
    public void addDBCRLCOnfigEntry(final String configEntryName, final DBCrlConfigEntry entry) {
        if (entries == null) {
            entries = new HashMap<String, DBCrlConfigEntry>();
        }
        this.entries.put(configEntryName, entry);
    }

    /**
     * @return all entries in the config file.
     */
    public Map<String, DBCrlConfigEntry> getAllEntries() {
        return this.entries;
    }

    public String getDBUrl() {
        return dbUrl;
    }

    public void setDBUrl(final String dbUrl) {
        this.dbUrl = dbUrl;
    }

}
