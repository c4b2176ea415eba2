package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBCertTable;

/**
 * DBCertTable for SQLite; the SQL of DBCertTable suits it unchanged.
 */
public class DBCertTableSQLite extends DBCertTable implements DBTableSQLite
{
}
