package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * Marks the tables whose SQL suits PostgreSQL.
 */
public interface DBTablePostgreSQL extends DBTable {
}
