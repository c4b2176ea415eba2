package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;

/**
 * DBRevCertGetMostCurrentCRLView for SQLite; the SQL of DBRevCertGetMostCurrentCRLView suits it unchanged.
 */
public class DBRevCertGetMostCurrentCRLViewSQLite extends DBRevCertGetMostCurrentCRLView implements DBTableSQLite {
}
