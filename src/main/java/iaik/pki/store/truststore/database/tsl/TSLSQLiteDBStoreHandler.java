/*
 * Turns the table map requested for a store into the final set of SQLite tables. Placeholder
 * DBDummyTable entries are replaced by SQLite implementations chosen by their table type. Other
 * tables are kept only if they implement DBTableSQLite, and any missing certificate, subject-DN or
 * TSL trust table is then added. Output keys come from fixed names or from each table's own name,
 * never from the input map's keys. For example, a map holding just a TSLDBTrustTableSQLite, as
 * TSLDBTrustStore builds, keeps that table and gains a default certificate table and a default
 * subject-DN table.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DefaultDBStoreHandler;
import iaik.pki.store.certstore.database.SQLiteDBStoreHandler;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBCertTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBEmailTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBIssuerSerialTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBKeyValueTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectDNTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectKeyIdentifierTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SQLite DBStoreHandler.
 *
 */
public class TSLSQLiteDBStoreHandler extends SQLiteDBStoreHandler implements TSLDBStoreHandler {


    /**
     * @see SQLiteDBStoreHandler#getFinalTables(Map, TransactionId)
     */
    @Override
    protected Map getFinalTables(Map originalTables, TransactionId transactionId) throws DBStoreException {
        DefaultDBStoreHandler.log_.debug(transactionId, "Initializing SQLiteHandler.", null);

        // A fresh map is filled, and the caller's map is only read, never modified.
        Map resultTables = new HashMap(originalTables.size());

        DBTable dbTable;
        for (Iterator iterator = originalTables.values().iterator(); iterator.hasNext();) {
            dbTable = (DBTable) iterator.next();
            dbTable.getTableName();

            if (dbTable instanceof DBDummyTable) {
                DBDummyTable dbDummyTable =
                        (DBDummyTable) dbTable;
                // Replace the placeholder table by its SQLite implementation, chosen by table type.
                switch(dbDummyTable.getTableType()) {
                    // Each case stores its table under a fixed key, so two placeholders of the
                    // same type collapse into one entry.
                    case 0:
                        resultTables.put("pkim_certs",
                                new DBCertTableSQLite());
                        break;
                    case 1:
                        resultTables.put(TSLDBTrustTable.TABLE_NAME,
                                new TSLDBTrustTableSQLite());
                        break;
                    case 2:
                        resultTables.put("pkim_subjectdn",
                                new DBSubjectDNTableSQLite());
                        break;
                    case 3:
                        resultTables.put("pkim_issuerserial",
                                new DBIssuerSerialTableSQLite());
                        break;
                    case 4:
                        resultTables.put("pkim_mail",
                                new DBEmailTableSQLite());
                        break;
                    case 5:
                        resultTables.put("pkim_keyvalue",
                                new DBKeyValueTableSQLite());
                        break;
                    case 6:
                        resultTables.put("pkim_subjectkeyid",
                                new DBSubjectKeyIdentifierTableSQLite());
                        break;
                    default:
                        // An unrecognised type aborts the whole conversion, and the caller gets no
                        // partial map.
                        throw new DBStoreException(
                                "Could not convert table to a SQLite table. Unknown table name: " +
                                        dbTable.getTableName() + ".",
                                null, getClass().getName() + ":" +1);
                }
                // Placeholders skip the DBTableSQLite check below, which applies only to tables
                // passed in ready-made.
                continue;
            }

            // Check if table is a DBTableSQLite
            if (!(dbTable instanceof DBTableSQLite)) {
                // A table that does not implement DBTableSQLite is rejected with code suffix 2
                // rather than dropped silently.
                throw new DBStoreException(
                        "Database table \"" + dbTable.getTableName() +
                                "\" is not a DBTableSQLite.", null,getClass().getName() + ":" + 2);
            }
            // Ready-made tables are keyed by their own name. If one shares a key with a converted
            // placeholder, one entry overwrites the other, depending on iteration order.
            resultTables.put(dbTable.getTableName(), dbTable);
        }

        // We need at least the certificate and subject-DN tables.
        if (resultTables.get("pkim_certs") == null) {
            resultTables.put("pkim_certs", new DBCertTableSQLite());
        }
        if (resultTables.get("pkim_subjectdn") == null) {
            resultTables.put("pkim_subjectdn",
                    new DBSubjectDNTableSQLite());
        }
        // Besides the two tables named in the comment above, a TSL trust table is supplied
        // whenever no entry exists under pkim_trust_tsl.
        if (resultTables.get(TSLDBTrustTable.TABLE_NAME) == null) {
            resultTables.put(TSLDBTrustTable.TABLE_NAME,
                    new TSLDBTrustTableSQLite());
        }

        // The returned map is unmodifiable, so callers cannot add or replace tables afterwards;
        // any attempt throws UnsupportedOperationException.
        return (Collections.unmodifiableMap(resultTables));
    }
}
