package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;

/**
 * DBRevCertGetUniqueURLsView for MySQL and MariaDB; the SQL of DBRevCertGetUniqueURLsView suits it unchanged.
 */
public class DBRevCertGetUniqueURLsViewMySQL extends DBRevCertGetUniqueURLsView implements DBTableMySQL {
}
