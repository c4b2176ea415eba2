package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * DBRevCrlTable for SQLite; the SQL of DBRevCrlTable suits it unchanged.
 */
public class DBRevCrlTableSQLite extends DBRevCrlTable implements DBTableSQLite {
}
