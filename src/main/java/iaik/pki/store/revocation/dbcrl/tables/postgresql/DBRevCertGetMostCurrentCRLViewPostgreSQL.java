package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;

/**
 * DBRevCertGetMostCurrentCRLView for PostgreSQL; the SQL of DBRevCertGetMostCurrentCRLView suits it unchanged.
 */
public class DBRevCertGetMostCurrentCRLViewPostgreSQL extends DBRevCertGetMostCurrentCRLView {
}
