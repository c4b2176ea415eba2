package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBTrustTable;

/**
 * DBTrustTable for SQLite; the SQL of DBTrustTable suits it unchanged.
 */
public class DBTrustTableSQLite extends DBTrustTable implements DBTableSQLite
{
}
