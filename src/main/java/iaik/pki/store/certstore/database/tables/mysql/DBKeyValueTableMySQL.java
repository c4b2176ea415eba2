package iaik.pki.store.certstore.database.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBKeyValueTable;

/**
 * DBKeyValueTable for MySQL and MariaDB.
 */
public class DBKeyValueTableMySQL extends DBKeyValueTable implements DBTableMySQL
{
	@Override
	protected String getStringCreateTable() {
		// The statement of DBKeyValueTable, made to leave an existing table alone like the other MySQL tables.
		return (createTableString_ != null) ? createTableString_ :
				super.getStringCreateTable().replaceFirst("^CREATE TABLE +", "CREATE TABLE IF NOT EXISTS ");
	}
}
