package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;

/**
 * DBRevCertGetCRLInIntervalView for PostgreSQL; the SQL of DBRevCertGetCRLInIntervalView suits it unchanged.
 */
public class DBRevCertGetCRLInIntervalViewPostgreSQL extends DBRevCertGetCRLInIntervalView implements DBTablePostgreSQL {
}
