package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;

/**
 * DBRevCertGetCRLLifeCycleView for SQLite; the SQL of DBRevCertGetCRLLifeCycleView suits it unchanged.
 */
public class DBRevCertGetCRLLifeCycleViewSQLite extends DBRevCertGetCRLLifeCycleView implements DBTableSQLite {
}
