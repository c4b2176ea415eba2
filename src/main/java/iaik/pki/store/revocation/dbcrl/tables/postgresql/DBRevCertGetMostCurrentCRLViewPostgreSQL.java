package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;

/**
 * DBRevCertGetMostCurrentCRLView for PostgreSQL; the SQL of DBRevCertGetMostCurrentCRLView suits it unchanged.
 */
public class DBRevCertGetMostCurrentCRLViewPostgreSQL extends DBRevCertGetMostCurrentCRLView implements DBTablePostgreSQL {
}
