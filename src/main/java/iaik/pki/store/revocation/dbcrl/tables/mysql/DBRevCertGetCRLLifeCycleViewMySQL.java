package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;

/**
 * DBRevCertGetCRLLifeCycleView for MySQL and MariaDB; the SQL of DBRevCertGetCRLLifeCycleView suits it unchanged.
 */
public class DBRevCertGetCRLLifeCycleViewMySQL extends DBRevCertGetCRLLifeCycleView implements DBTableMySQL {
}
