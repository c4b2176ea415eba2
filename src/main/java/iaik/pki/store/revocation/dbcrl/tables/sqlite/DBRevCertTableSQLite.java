package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * DBRevCertificateTable for SQLite; the SQL of DBRevCertificateTable suits it unchanged.
 */
public class DBRevCertTableSQLite extends DBRevCertificateTable implements DBTableSQLite {
}
