/*
 * Builds the MySQL statement that creates a four-column table: a bounded VARCHAR, a BIGINT and two
 * CHAR(40) columns. The fourth column references cert_id in pkim_certs, and the primary key spans
 * columns 2 and 3.
 */
package iaik.pki.store.certstore.database.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBIssuerSerialTable;
import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * The implementation of {@link DBIssuerSerialTable} for mySQL database.
 */
public class DBIssuerSerialTableMySQL extends DBIssuerSerialTable implements DBTableMySQL
{

	@Override
	protected String getStringCreateTable() {
		// Falls back to createTableString_ when it is non-null. Because of IF NOT EXISTS, repeated
		// runs do not fail, yet they never alter an existing table. columnNames_ must hold at
		// least four names. The VARCHAR and BIGINT columns are not in the key, so they need not be
		// unique.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(
				  "CREATE TABLE IF NOT EXISTS ").append(tableName_).append(" ( ")
				                  .append(columnNames_[0]).append(" VARCHAR(").append(DBTable.VARCHAR_MAX_LENGTH).append(") NOT NULL, ")
				                  .append(columnNames_[1]).append(" BIGINT NOT NULL, ")
				                  .append(columnNames_[2]).append(" CHAR(40) NOT NULL, ")
				                  .append(columnNames_[3]).append(" CHAR(40) NOT NULL, ")
				                  .append("FOREIGN KEY (").append(columnNames_[3]).append(") ")
				                	 .append("REFERENCES ").append("pkim_certs").append(" ( ").append("cert_id")
				                	 .append(" ), CONSTRAINT pk_").append(tableNameAlias_)
				                  .append(" PRIMARY KEY ")
				                  .append("( ").append(columnNames_[2]).append(" , ").append(columnNames_[3]).append(" ))").toString();
	}

}
