package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;

/**
 * DBRevCertGetMostCurrentCRLView for MySQL and MariaDB; the SQL of DBRevCertGetMostCurrentCRLView suits it unchanged.
 */
public class DBRevCertGetMostCurrentCRLViewMySQL extends DBRevCertGetMostCurrentCRLView implements DBTableMySQL {
}
