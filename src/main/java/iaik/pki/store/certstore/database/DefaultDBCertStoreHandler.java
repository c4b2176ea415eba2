/*
 * Sets up the certificate database for a store. Configured table descriptions become concrete
 * built-in table objects. Tables absent from the database are created, with pkim_certs first.
 * Tables that were just added are filled from the rows already held in pkim_certs. initDatabase
 * drives this in a fixed order: obtain the connection, call connectTables, list the tables in the
 * database, create the missing ones (falling back to creating all), call initTables, then
 * synchronize once, guarded by tablesCreated_. All steps share the connection, table map and flags
 * inherited from DefaultDBStoreHandler. Stale pkim_ tables that the configured map no longer names
 * are dropped during synchronization.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBAbstractCertTable;
import iaik.pki.store.certstore.database.tables.DBCertTable;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBEmailTable;
import iaik.pki.store.certstore.database.tables.DBIssuerSerialTable;
import iaik.pki.store.certstore.database.tables.DBKeyValueTable;
import iaik.pki.store.certstore.database.tables.DBSubjectDNTable;
import iaik.pki.store.certstore.database.tables.DBSubjectKeyIdentifierTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.DBTrustTable;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table keys and names handled here carry the pkim_ prefix. pkim_certs is the reference table:
 * synchronizeTables derives the content of newly added tables from it.
 */
public class DefaultDBCertStoreHandler extends DefaultDBStoreHandler {
    
    /**
     * Creates the pkim_certs table first, then all other tables.
     * 
     * @throws DBStoreException
     */
    protected void createTables(final TransactionId id) throws DBStoreException {
        log_.debug(id, "Creating database tables.", null);
        
        DBTable certTable;
        // The returned connection is discarded and the field dbConnection_ is tested instead. If
        // it is null, no table is created and only an error is logged, so the caller gets no
        // exception.
        getDBConnection(id);
        if (dbConnection_ == null) {
            log_.error(id, new StringBuffer("Cannot establish database connection to: ")
                .append(jdbcUrl_).toString(), null);
        } else {
            // pkim_certs is created before every other table, and the loop below skips it so it is
            // not created a second time.
            certTable = (DBTable)tables_.get("pkim_certs");
            certTable.createTable();
            
            // create the tables
            Iterator iter = tables_.values().iterator();
            while (iter.hasNext()) {
                DBTable table = (DBTable)iter.next();
                if (!table.getTableName().equals("pkim_certs")) {
                    table.createTable();
                }
            }
        }
    }
    
    /**
     * Creates all tables not contained in the given list of tables already present.
     * 
     * @throws DBStoreException
     */
    protected void createTables(final List list, final TransactionId id) 
        throws DBStoreException {
        log_.debug(id, "Creating database tables.", null);
        
        DBTable certTable;
        getDBConnection(id);
        if (dbConnection_ == null) {
            log_.error(id, new StringBuffer("Cannot establish database connection to: ")
                .append(jdbcUrl_).toString(), null);
        } else {
            // list holds the names already present in the database. Example: with list
            // [pkim_certs, pkim_trust] and tables_ keys pkim_certs, pkim_trust and pkim_mail, only
            // pkim_mail is created.
            if (!list.contains("pkim_certs")) {
                certTable = (DBTable)tables_.get("pkim_certs");
                certTable.createTable();
            }
            
            // create the tables
            Iterator iter = tables_.values().iterator();
            while (iter.hasNext()) {
                DBTable table = (DBTable)iter.next();
                if (!list.contains(table.getTableName()) && !table.getTableName().equals("pkim_certs")) {
                    table.createTable();
                }
            }
        }
    }
    
    @Override
    protected void deleteDBTable(final String tableName, final TransactionId id) throws SQLException {
        // Only names with the pkim_ prefix are dropped; a null or differently prefixed name is
        // ignored without error. Closing in finally releases the statement even when DROP fails,
        // and the SQLException still reaches the caller.
        if (tableName != null && tableName.startsWith("pkim_")) {
            final StringBuffer buff = new StringBuffer("DROP TABLE ").append(tableName);
            PreparedStatement ps = dbConnection_.prepareStatement(buff.toString());
            try {
                ps.execute();
            } finally {
                ps.close();
            }
        }
    }
    
    /**
     * Replaces the placeholder tables by the built-in table implementations and 
     * adds the pkim_certs, pkim_subjectdn and pkim_trust tables if missing.
     * 
     * @throws DBStoreException
     */
    @Override
    protected Map getFinalTables(final Map tables, final TransactionId id) 
        throws DBStoreException {
        
        // A new map is filled, so the caller's map is left unchanged. Placeholders are stored
        // under fixed keys, while other tables keep the key given by their own getTableName.
        Map finalTables = new HashMap(tables.size());
        Iterator tablesIter = tables.values().iterator();
        
        DBTable table;
        String tableName;
        while (tablesIter.hasNext()) {
            try {
                // A value that is not a DBTable is reported as a DBStoreException with code :1
                // rather than a ClassCastException.
                table = (DBTable)tablesIter.next();
            } catch (ClassCastException e) {
                throw new DBStoreException(
                    "All tables in \"tables\" map must be of type DBTable.", null,
                    new StringBuffer().append(getClass().getName()).append(":1").toString());
            }
            tableName = table.getTableName();
            if (table instanceof DBDummyTable) {
                // The placeholder's numeric type selects the concrete class. For example, a
                // DBDummyTable of type 4 becomes a DBEmailTable under pkim_mail. Any type outside
                // 0 to 6 aborts the whole mapping with code :2.
                switch (((DBDummyTable)table).getTableType()) {
                case 0:
                    finalTables.put("pkim_certs", new DBCertTable());
                    break;
                case 1:
                    finalTables.put("pkim_trust", new DBTrustTable());
                    break;
                case 2:
                    finalTables.put("pkim_subjectdn", new DBSubjectDNTable());
                    break;
                case 3:
                    finalTables.put("pkim_issuerserial", new DBIssuerSerialTable());
                    break;
                case 4:
                    finalTables.put("pkim_mail", new DBEmailTable());
                    break;
                case 5:
                    finalTables.put("pkim_keyvalue", new DBKeyValueTable());
                    break;
                case 6:
                    finalTables.put("pkim_subjectkeyid", new DBSubjectKeyIdentifierTable());
                    break;
                default:
                    throw new DBStoreException(
                        new StringBuffer("Could not handle db table. Unknown table name: ")
                        .append(table.getTableName()).append(".").toString(), null,
                        new StringBuffer().append(getClass().getName()).append(":2").toString());
                }
            } else {
                // A caller-built table is kept as given, so one named pkim_certs replaces the
                // built-in DBCertTable. When a placeholder and a real table map to the same key,
                // whichever the iteration reaches last wins.
                finalTables.put(table.getTableName(), table);
            }
        }
        // pkim_certs, pkim_subjectdn and pkim_trust are present in the result even when the input
        // map lacks them.
        if (finalTables.get("pkim_certs") == null) {
            finalTables.put("pkim_certs", 
                new DBCertTable()); 
        }
        if (finalTables.get("pkim_subjectdn") == null) {
            finalTables.put("pkim_subjectdn", 
                new DBSubjectDNTable()); 
        }
        if (finalTables.get("pkim_trust") == null) {
            finalTables.put("pkim_trust", new DBTrustTable());
        }
        // The result is read-only, so later code cannot add or remove tables from it.
        return Collections.unmodifiableMap(finalTables);
    }
    
    @Override
    public void initDatabase(TransactionId id) throws DBStoreException {
        try {
            // Nothing happens when a connection already exists. If connecting fails, the method
            // returns without an exception and without touching any table.
            if (!isConnected()) {
                log_.debug(id, new StringBuffer("Initializing DB at ")
                    .append(jdbcUrl_).append(".").toString(), null);
                dbConnection_ = getDBConnection(id);
                if (isConnected()) {
                    log_.debug(id, "Connected.", null);
                    
                    connectTables(id);

                    List tablesInDB = null;
                    if (!tablesCreated_) {
                        tablesInDB = getTablesInDB(id);
                        // pkim_crls is taken out of the listed names before use. Because this same
                        // list is later passed to synchronizeTables, that table is never a
                        // candidate for deletion there.
                        tablesInDB.remove("pkim_crls");
                        try {
                            // create the missing tables; on failure try creating all tables
                            createTables(tablesInDB, id);
                        } catch (DBStoreException e) {
                            log_.info(id, new StringBuffer(
                                "Error creating database tables: ").append(e.getMessage())
                                .append(" Trying again ...").toString(), null);
                            // The fallback tries to create every table. If this also throws, the
                            // DBStoreException leaves the method and tablesCreated_ stays false.
                            createTables(id);
                        }
                    }
                    
                    // initTables runs on every successful first connection, whether or not tables
                    // were just created.
                    initTables(id);
                    
                    // Synchronization runs at most once per handler because tablesCreated_ is set
                    // only after it returns. tablesInDB is non-null here because both blocks test
                    // the same unchanged flag.
                    if (!tablesCreated_) {
                        synchronizeTables(tablesInDB, id);
                        tablesCreated_ = true;
                    }
                }
            }
        } catch (SQLException e) {
            // The cached connection reference is cleared before the SQLException is wrapped with
            // code :3.
            dbConnection_ = null;
            throw new DBStoreException("Database init exception", e, 
                new StringBuffer().append(getClass().getName()).append(":3").toString());
        }
    }

    
    /*
     * Fills the tables missing in the database with the certificates of the
     * pkim_certs table and drops unknown pkim_ tables.
     * The pkim_certs table is assumed to always have got correct data;
     * all other tables are synced with this table.
     */
    protected synchronized void synchronizeTables(List existingTables, TransactionId id) 
        throws DBStoreException {
        // An empty list means the database held no tables before createTables ran, so there is
        // nothing to copy from and nothing stale to drop.
        if (existingTables.size() > 0) {
            if (existingTables.contains("pkim_certs")) {
                log_.debug(id, "Synchronizing tables.", null);
                
                // get the missing tables and the tables to be deleted
                Set allTables = tables_.keySet();
                List missingTables = new ArrayList();
                List tablesToDelete = new ArrayList();
                Iterator iter = allTables.iterator();
                String currTableName;
                while (iter.hasNext()) {
                    currTableName = (String)iter.next();
                    // A table is missing when tables_ names it but the database lacked it. Trust
                    // tables are never refilled from pkim_certs. Example: if the database had
                    // pkim_certs and pkim_trust, and tables_ also holds pkim_subjectdn and
                    // pkim_mail, then missingTables is [pkim_subjectdn, pkim_mail].
                    if (!existingTables.contains(currTableName) && 
                        //Skip the trust tables.
                        !currTableName.equals("pkim_trust") &&
                        !currTableName.equals("pkim_trust_tsl")) {
                        missingTables.add(currTableName);
                    }
                }
                // The core tables and pkim_crls are removed so the loop below can never schedule
                // them for dropping. This alters the caller's list, which is the same object
                // initDatabase passed in.
                existingTables.remove("pkim_certs");
                existingTables.remove("pkim_trust");
                existingTables.remove("pkim_trust_tsl");
                existingTables.remove("pkim_subjectdn");
                existingTables.remove("pkim_crls");
                iter = existingTables.iterator();
                while (iter.hasNext()) {
                    currTableName = (String)iter.next();
                    // Example: pkim_keyvalue exists in the database but is no longer configured,
                    // so it is dropped. Tables without the pkim_ prefix are never touched.
                    if (currTableName.startsWith("pkim_") && !allTables.contains(currTableName)) {
                        tablesToDelete.add(currTableName);
                    }
                }
                
                deleteTables(tablesToDelete, id);
                
                // Store every certificate of pkim_certs in each missing table.
                if (missingTables.size() > 0) {
                    ResultSet certSet;
                    try {
                        // Reads the cert column of every pkim_certs row; each row feeds all
                        // missing tables.
                        certSet = getEntriesInTable("pkim_certs", "cert", id);
                    } catch (SQLException e) {
                        throw new DBStoreException("Could not synchronize tables. Error reading certificates from pkim_certs table.", 
                            e, new StringBuffer().append(getClass().getName()).append(":5").toString());
                    }
                    
                    String certName;
                    int i;
                    try {
                        // synchronize!
                        dbConnection_.setAutoCommit(false);
                        while (certSet.next()) {
                            // Each stored byte array is parsed back into a certificate. A parse
                            // failure raises CertificateException, which the catch below logs
                            // separately.
                            X509Certificate cert = new X509Certificate(certSet.getBytes(1));
                            // The same identifier from DBStore.getCertificateId is used for every
                            // table, so entries for one certificate can be matched across tables.
                            certName = DBStore.getCertificateId(cert);
                            for (i = 0; i < missingTables.size(); i++) {
                                String tableName = (String)missingTables.get(i);
                                // Each missing table must be a DBAbstractCertTable; a different
                                // type raises ClassCastException, which the general catch below
                                // handles.
                                DBAbstractCertTable table = (DBAbstractCertTable)tables_.get(tableName);
                                if (table == null) {
                                    throw new SQLException("Table to be filled could not be found.");
                                }
                                table.storeCertificate(cert, certName, id);
                            }
                        }
                        dbConnection_.commit();
                        dbConnection_.setAutoCommit(true);
                    } catch (Exception e) {
                        log_.error(id, "Error synchronizing tables.", null);
                        if (e instanceof CertificateException) {
                            log_.error(id, "Data stored within the cert table is not a certificate.", null);
                        }
                        // The inserts are rolled back. The missing tables are then dropped so they
                        // are absent rather than half-filled, and the DBStoreException with code
                        // :6 leaves initDatabase before tablesCreated_ is set.
                        try {
                            dbConnection_.rollback();
                            dbConnection_.setAutoCommit(true);
                        } catch (SQLException e1) {
                            log_.error(id, "Cannot rollback transaction. Database maybe inconsistent.", e);
                        }
                        log_.error(id, "Trying to delete all tables that could not be synchronized successfully.", null);
                        deleteTables(missingTables, id);
                        throw new DBStoreException("Error synchronizing tables.", e,
                            new StringBuffer().append(getClass().getName()).append(":6").toString());
                    } finally {
                        try {
                            // The result set is closed whether synchronization succeeded or
                            // failed. A close error is only logged so it cannot hide the original
                            // exception.
                            certSet.close();
                        } catch (SQLException e) {
                            log_.debug(id, "Could not close result set of pkim_certs.", null);
                        }
                    }
                }
            } else {
                // Tables exist but pkim_certs does not, so there is no source to copy from. Tables
                // created earlier stay empty and only a warning is logged.
                log_.warn(id, "Could not synchronize tables. Some tables are already present in database, " +
                    "but no pkim_certs. Database maybe inconsistent.", null);
            }
        }
    }

}
