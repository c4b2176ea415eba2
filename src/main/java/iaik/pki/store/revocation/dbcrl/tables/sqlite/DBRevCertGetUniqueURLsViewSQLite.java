package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;

/**
 * DBRevCertGetUniqueURLsView for SQLite; the SQL of DBRevCertGetUniqueURLsView suits it unchanged.
 */
public class DBRevCertGetUniqueURLsViewSQLite extends DBRevCertGetUniqueURLsView implements DBTableSQLite {
}
