/*
 * Builds the PostgreSQL statement that creates the certificate table: a CHAR(40) primary key
 * column and a NOT NULL BYTEA column for binary content.
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBCertTable;

/**
 * The implementation of {@link DBCertTable} for PostgreSQL databases.
 */
public class DBCertTablePostgreSQL extends DBCertTable implements DBTablePostgreSQL
{

	@Override
	protected String getStringCreateTable() {
		// Returns createTableString_ when set. Other tables reference pkim_certs ( cert_id ), so
		// they can be created only after a table by that name exists.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(
				  "CREATE TABLE ").append(tableName_).append(" (").append(columnNames_[0]).append(" CHAR(40) NOT NULL PRIMARY KEY, ")
				                  .append(columnNames_[1]).append(" BYTEA NOT NULL)").toString();
	}
	
}
