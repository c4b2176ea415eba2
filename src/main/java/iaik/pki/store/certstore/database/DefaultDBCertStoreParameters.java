/*
 * Holds the JDBC URL and the map of tables a database certificate store should use, keyed by table
 * name. The constructor seeds DBDummyTable placeholders for pkim_certs, pkim_trust and
 * pkim_subjectdn. addDBTable adds either a caller-built table or a placeholder for a named
 * built-in type, and getDBTables returns that same map.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.SupportedStores;
import iaik.pki.store.certstore.database.tables.DBCertTable;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;

import java.util.HashMap;
import java.util.Map;

public class DefaultDBCertStoreParameters extends GenericCertStoreParameters 
    implements DBCertStoreParameters {
    
    protected static Log log_ = LogFactory.getLog("pki");
    
    private static DBTable certTable = new DBCertTable();
    
    /*
     * the tables to be used.
     */
    protected HashMap tablesToUse_ = new HashMap();    

    protected String jdbcUrl_;
    
    public DefaultDBCertStoreParameters(String jdbcUrl) {
        this(jdbcUrl, false);
    }
    
    public DefaultDBCertStoreParameters(String jdbcUrl, boolean trusted) {
        super(jdbcUrl, trusted, "database");
        // add the default tables autoamtically.
        addDefaultTables();
        jdbcUrl_ = jdbcUrl;
    }

    public void addDBTable(DBTable table, TransactionId id) {
        if (table == null) {
            log_.error(id, "Cannot add \"null\" to the database tables.", null);
            return;
        }
        String tableName = table.getTableName();
        // A name without the pkim_ prefix is only logged as an error, and the table is still
        // added. DefaultDBCertStoreHandler drops only pkim_ tables, so it never deletes such a
        // table.
        if (tableName != null && !(tableName.startsWith("pkim_"))) {
            log_.error(id, "The tables within the pkimodule must have following table prefix: pkim_", null);
        }
        log_.info(id, new StringBuffer("Adding table: ").append(tableName).toString(), null);
        
        // An entry with the same name replaces the earlier one. For example, adding a custom table
        // named pkim_certs replaces the default placeholder.
        tablesToUse_.put(tableName, table);
    }

    public void addDBTable(String type, TransactionId id) {
        if (type == null) {
            throw new NullPointerException("Argument \"type\" must not be null.");
        }
        // The type must be listed in SupportedStores.ALL. A listed type that matches none of the
        // branches below adds nothing and raises no error.
        if (!SupportedStores.ALL.contains(type)) {
            throw new IllegalArgumentException(new StringBuffer(
                "No built in db table of type \"").append(type).append("\" available.").toString());
        }
        
        // pkim_subjectdn is already seeded by addDefaultTables, so this type only produces a log
        // entry.
        if (type.equals("subjectdn")) {
            log_.info(id, new StringBuffer().append(type)
                .append(" table has already been added per default.").toString(), null);
        } else if (type.equals("mail")) {
            tablesToUse_.put("pkim_mail", new DBDummyTable("pkim_mail"));
        } else if (type.equals("issuerserial")) {
            tablesToUse_.put("pkim_issuerserial", new DBDummyTable("pkim_issuerserial"));
        } else if (type.equals("keyvalue")) {
            tablesToUse_.put("pkim_keyvalue", new DBDummyTable("pkim_keyvalue"));
        } else if (type.equals("subjectkeyid")) {
            tablesToUse_.put("pkim_subjectkeyid", new DBDummyTable("pkim_subjectkeyid"));
        }
    }
    
    /*
     * Adds always used tables to the tables to use.
     */
    protected void addDefaultTables() {
        tablesToUse_.put("pkim_certs", new DBDummyTable("pkim_certs"));
        tablesToUse_.put("pkim_trust", new DBDummyTable("pkim_trust"));
        tablesToUse_.put("pkim_subjectdn", new DBDummyTable("pkim_subjectdn"));
    }        

    /* (non-Javadoc)
     * @see iaik.pki.store.certstore.database.DBCertStoreParameters#getDBTables()
     */
    @Override
    public Map getDBTables() {
        // The internal map itself is returned, not a copy, so later addDBTable calls are visible
        // to anyone already holding it.
        return tablesToUse_;
    }

    /* (non-Javadoc)
     * @see iaik.pki.store.certstore.database.DBCertStoreParameters#getJDBCUrl()
     */
    @Override
    public String getJDBCUrl() {
        return jdbcUrl_;
    }

}
