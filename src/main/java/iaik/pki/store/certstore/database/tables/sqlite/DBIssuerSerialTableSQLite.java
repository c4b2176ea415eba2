package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBIssuerSerialTable;

/**
 * DBIssuerSerialTable for SQLite; the SQL of DBIssuerSerialTable suits it unchanged.
 */
public class DBIssuerSerialTableSQLite extends DBIssuerSerialTable implements DBTableSQLite
{
}
