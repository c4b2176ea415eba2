package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * Marks the tables whose SQL suits Apache Derby.
 */
public interface DBTableDerby extends DBTable {
}
