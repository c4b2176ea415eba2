package iaik.pki.store.certstore.database.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * Marks the tables whose SQL suits MySQL and MariaDB.
 */
public interface DBTableMySQL extends DBTable {
}
