package iaik.pki.store.certstore.database.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBSubjectKeyIdentifierTable;

/**
 * DBSubjectKeyIdentifierTable for MySQL and MariaDB.
 */
public class DBSubjectKeyIdentifierTableMySQL extends DBSubjectKeyIdentifierTable implements DBTableMySQL
{
	@Override
	protected String getStringCreateTable() {
		// The statement of DBSubjectKeyIdentifierTable, made to leave an existing table alone like the other MySQL tables.
		return (createTableString_ != null) ? createTableString_ :
				super.getStringCreateTable().replaceFirst("^CREATE TABLE +", "CREATE TABLE IF NOT EXISTS ");
	}
}
