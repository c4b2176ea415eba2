package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;

/**
 * DBRevCertGetCRLInIntervalView for SQLite; the SQL of DBRevCertGetCRLInIntervalView suits it unchanged.
 */
public class DBRevCertGetCRLInIntervalViewSQLite extends DBRevCertGetCRLInIntervalView implements DBTableSQLite {
}
