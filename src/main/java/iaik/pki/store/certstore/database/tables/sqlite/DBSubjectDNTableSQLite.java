package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBSubjectDNTable;

/**
 * DBSubjectDNTable for SQLite; the SQL of DBSubjectDNTable suits it unchanged.
 */
public class DBSubjectDNTableSQLite extends DBSubjectDNTable implements DBTableSQLite
{
}
