package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;

/**
 * DBRevCertGetCRLLifeCycleView for PostgreSQL; the SQL of DBRevCertGetCRLLifeCycleView suits it unchanged.
 */
public class DBRevCertGetCRLLifeCycleViewPostgreSQL extends DBRevCertGetCRLLifeCycleView implements DBTablePostgreSQL {
}
