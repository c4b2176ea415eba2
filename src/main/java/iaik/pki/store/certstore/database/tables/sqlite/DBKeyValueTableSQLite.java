package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBKeyValueTable;

/**
 * DBKeyValueTable for SQLite; the SQL of DBKeyValueTable suits it unchanged.
 */
public class DBKeyValueTableSQLite extends DBKeyValueTable implements DBTableSQLite
{
}
