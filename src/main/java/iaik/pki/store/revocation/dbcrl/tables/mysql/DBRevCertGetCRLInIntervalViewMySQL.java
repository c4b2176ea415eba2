package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;

/**
 * DBRevCertGetCRLInIntervalView for MySQL and MariaDB; the SQL of DBRevCertGetCRLInIntervalView suits it unchanged.
 */
public class DBRevCertGetCRLInIntervalViewMySQL extends DBRevCertGetCRLInIntervalView implements DBTableMySQL {
}
