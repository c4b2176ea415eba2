package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.derby.DBTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetCRLInIntervalViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetCRLLifeCycleViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetMostCurrentCRLViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetUniqueURLsViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCrlTableDerby;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database store handler of the revoked certificate store that creates the
 * tables and views and maps the store's tables to their Derby implementations.
 */
@SuppressWarnings("unchecked")
class DerbyDBStoreHandler extends DBCrlStoreHandler {
    /**
     * Query to check if some table exists in the database
     */
    protected final static String tableExistsQuery = "select t.tablename from sys.systables t where " +
            "t.tabletype = 'T' and t.tablename = upper('";

    /**
     * Query pattern which matches all database tables used by the certstore
     */
    protected final static String tablePattern = ("revcert_".toUpperCase()) + "%";


    /**
     * Default constructor
     */
    public DerbyDBStoreHandler() {
    }

    /**
     * Create database tables and views in an empty database
     *
     * @param transactionId TransactionId that can be used for logging and debugging
     * @throws DBStoreException Thrown in case of some error creating the tables or views
     */
    @Override
    protected void createTables(TransactionId transactionId) throws DBStoreException {
        // If no connection can be obtained, the failure is only logged; the method returns without
        // creating anything and without throwing.
        log_.debug(transactionId, "Creating database tables.", null);

        getDBConnection(transactionId);
        if (this.dbConnection_ == null) {
            log_.error(transactionId, "Cannot establish database connection to: " + jdbcUrl_, null);
        } else {
            // We have DB connection
            try {
                // These keys must match the names that getFinalTables puts into the table map.
                DBTable crlTable = (DBTable) super.tables_.get("revcert_crldown");
                DBTable revTable = (DBTable) super.tables_.get("revcert_revcerts");

                Statement st = dbConnection_.createStatement();
                try {

                // The CRL table and the revoked-certificate table are checked and created first,
                // so both exist before the loop below creates the remaining entries, which are
                // views.
                DatabaseMetaData dbmd = dbConnection_.getMetaData();
                // Derby stores unquoted identifiers in upper case, so the name is upper-cased for
                // the metadata lookup. An empty result set means the table is absent.
                ResultSet res = dbmd.getTables(null, null, "revcert_crldown".toUpperCase(), new String[]{"TABLE"});

                if (!res.next()) {
                    crlTable.createTable();
                }
                res.close();

                res = dbmd.getTables(null, null, "revcert_revcerts".toUpperCase(), new String[]{"TABLE"});

                if (!res.next()) {
                    revTable.createTable();
                }
                res.close();

                // Every other entry in the map is checked against the Derby system catalog and
                // created only when the query returns no row.
                for (DBTable table : (Collection<DBTable>) super.tables_.values()) {

                    // The two base tables were already handled above and are skipped here, so they
                    // are not checked or created twice.
                    if (!table.getTableName().equals("revcert_crldown") && !table.getTableName().equals("revcert_revcerts")) {
                        // tableExistsQuery ends with an open "upper('", so the name must be
                        // followed by the closing quote and parenthesis. The result is, for
                        // example, ...tablename = upper('revcert_crlintervalview').
                        String exQuery = tableExistsQuery + table.getTableName() + "')";
                        ResultSet rs = st.executeQuery(exQuery);
                        if (!rs.next()) {
                            table.createTable();
                        }
                    }

                }
                } finally {
                    st.close();
                }

            } catch (SQLException e) {
                // We got an exception creating some of the tables!
                throw new DBStoreException("Error creating data base table.", e, getClass().getName() + ":" + 3);
            }
        }
    }


    /**
     * Convert the incoming set of dummy tables to a new set that contains the real table implementations
     *
     * @param tables        A set of client implemented DBTable objects
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return Set of final DBTable tables. Tables that are not dummy tables MUST be a DBTableDerby
     * @throws DBStoreException Thrown in case some DBTable is not a DBTableDerby
     *                          or in case the table is a unknown table
     */
    @Override
    protected Map getFinalTables(Map tables, TransactionId transactionId) throws DBStoreException {
        // The result is keyed by fixed table names for dummy tables and by getTableName() for
        // supplied tables. If two inputs resolve to the same key, the later one replaces the
        // earlier one.
        log_.debug(transactionId, "Initializing SQLiteHandler.", null);

        Map result = new HashMap(tables.size());
        Iterator i = tables.values().iterator();
        while (i.hasNext()) {
            DBTable currentTable = (DBTable) i.next();

            // Each dummy type code maps to exactly one fixed key and implementation. Any code
            // outside the listed cases aborts the whole conversion.
            if (currentTable instanceof DBDummyTable) {
                // This is a dummy table (for which the using application has not provided its proper
                // implementation). We simply map the dummy tables to the Derby implementations
                switch (((DBDummyTable) currentTable).getTableType()) {

                    case 7:
                        result.put("revcert_revcerts", new DBRevCertTableDerby());
                        break;
                    case 8:
                        result.put("revcert_crldown", new DBRevCrlTableDerby());
                        break;

                    case 9:
                        result.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalViewDerby());
                        break;

                    case 10:
                        result.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleViewDerby());
                        break;


                    case 11:
                        result.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsViewDerby());
                        break;

                    case 12:
                        result.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLViewDerby());
                        break;

                    default:
                        throw new DBStoreException(
                                "Could not convert table to a SQLite table."
                                        + " Unknown table name: " + currentTable.getTableName() + ".",
                                null,
                                this.getClass().getName() + ":" + 1);
                }
            } else if (currentTable instanceof DBTableDerby) {
                // A supplied implementation is kept as it is under its own table name.
                result.put(currentTable.getTableName(), currentTable);
            } else {
                // Provided table is not a dummy table and is not a DBTableDerby.
                // The current database connection handler is not compatible with the current set of tables.
                throw new DBStoreException("Database table \"" + currentTable.getTableName() + "\" is not a DBTableDerby.",
                        null, this.getClass().getName() + ":" + 2);
            }
        }

        // An empty input gives an empty map. The map is read-only, so callers cannot swap tables
        // after initialization.
        return Collections.unmodifiableMap(result);
    }


    /**
     * Get a List with the names of all tables that are used by the certstore and which are in the database.
     *
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return A {@link List} with all tables currently in the database, which are used by the certstore.
     * Member of the {@link List} are {@link String} objects with the table names. The table names are converted to lower case.
     */
    @Override
    protected List getTablesInDB(TransactionId transactionId) throws SQLException {
        DatabaseMetaData metaDataContainer = dbConnection_.getMetaData();
        // The name pattern limits the result to the store's own tables.
        ResultSet tablesResultSet = metaDataContainer.getTables(null, null, tablePattern, TABLE_TYPES);

        ArrayList tabs = new ArrayList();

        try {
        while (tablesResultSet.next()) {
            // Column 3 of a JDBC getTables result is TABLE_NAME.
            String name = tablesResultSet.getString(3);

            // Names are lower-cased so they can be compared with the lower-case keys used in the
            // table map.
            tabs.add(name.toLowerCase());
        }
        } finally {
            tablesResultSet.close();
        }

        return tabs;
    }
}
