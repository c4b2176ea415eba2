package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBSubjectKeyIdentifierTable;

/**
 * DBSubjectKeyIdentifierTable for SQLite; the SQL of DBSubjectKeyIdentifierTable suits it unchanged.
 */
public class DBSubjectKeyIdentifierTableSQLite extends DBSubjectKeyIdentifierTable implements DBTableSQLite
{
}
