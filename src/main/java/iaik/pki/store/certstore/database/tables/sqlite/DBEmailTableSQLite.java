package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBEmailTable;

/**
 * DBEmailTable for SQLite; the SQL of DBEmailTable suits it unchanged.
 */
public class DBEmailTableSQLite extends DBEmailTable implements DBTableSQLite
{
}
