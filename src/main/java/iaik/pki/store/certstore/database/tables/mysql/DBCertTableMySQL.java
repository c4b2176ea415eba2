package iaik.pki.store.certstore.database.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBCertTable;

/**
 * DBCertTable for MySQL and MariaDB.
 */
public class DBCertTableMySQL extends DBCertTable implements DBTableMySQL
{
	@Override
	protected String getStringCreateTable() {
		// The statement of DBCertTable, made to leave an existing table alone like the other MySQL tables.
		return (createTableString_ != null) ? createTableString_ :
				super.getStringCreateTable().replaceFirst("^CREATE TABLE +", "CREATE TABLE IF NOT EXISTS ");
	}
}
