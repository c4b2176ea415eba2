package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * Marks the tables whose SQL suits SQLite.
 */
public interface DBTableSQLite extends DBTable {
}
