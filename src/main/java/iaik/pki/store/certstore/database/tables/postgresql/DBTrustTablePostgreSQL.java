/*
 * Builds the PostgreSQL statement that creates the trust table. Its first column comes first and
 * references pkim_certs ( cert_id ), and its second is a VARCHAR(60).
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBTrustTable;

/**
 * The implementation of {@link DBTrustTable} for PostgreSQL databases.
 */
public class DBTrustTablePostgreSQL extends DBTrustTable implements DBTablePostgreSQL
{

	@Override
	protected String getStringCreateTable() {
		// A preset createTableString_ wins. Both columns form the primary key, so one certificate
		// can hold several different second-column values, but never the same value twice. A value
		// longer than 60 characters is rejected by PostgreSQL.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(
				  "CREATE TABLE ").append(tableName_).append(" ( ")
				                  .append(columnNames_[0]).append(" CHAR(40) NOT NULL REFERENCES ").append("pkim_certs").append(" ( ").append("cert_id")
				                	 .append(" ) , ").append(columnNames_[1]).append(" VARCHAR(").append(60).append(") NOT NULL, ").append(" CONSTRAINT pk_").append(tableNameAlias_)
				                  .append(" PRIMARY KEY ")
				                  .append("( ").append(columnNames_[0]).append(" , ").append(columnNames_[1]).append(" ))").toString();
	}

}
