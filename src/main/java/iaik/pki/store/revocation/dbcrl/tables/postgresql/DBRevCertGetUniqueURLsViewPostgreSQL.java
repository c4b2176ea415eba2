package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;

/**
 * DBRevCertGetUniqueURLsView for PostgreSQL; the SQL of DBRevCertGetUniqueURLsView suits it unchanged.
 */
public class DBRevCertGetUniqueURLsViewPostgreSQL extends DBRevCertGetUniqueURLsView implements DBTablePostgreSQL {
}
