/*
 * Builds the PostgreSQL statement that creates a four-column table: an unbounded VARCHAR, a BIGINT
 * and two CHAR(40) columns. The last column carries an inline reference to pkim_certs ( cert_id ).
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBIssuerSerialTable;

/**
 * The implementation of {@link DBIssuerSerialTable} for postgreSQL databases.
 */
public class DBIssuerSerialTablePostgreSQL extends DBIssuerSerialTable implements DBTablePostgreSQL
{

	@Override
	protected String getStringCreateTable() {
		// A non-null createTableString_ skips the build. columnNames_ needs four entries. The key
		// ( columnNames_[2] , columnNames_[3] ) leaves the VARCHAR and BIGINT columns out of
		// uniqueness. The statement errors if the table already exists.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(
				  "CREATE TABLE ").append(tableName_).append(" ( ")
				                  .append(columnNames_[0]).append(" VARCHAR NOT NULL, ")
				                  .append(columnNames_[1]).append(" BIGINT NOT NULL, ")
				                  .append(columnNames_[2]).append(" CHAR(40) NOT NULL, ")
				                  .append(columnNames_[3]).append(" CHAR(40) NOT NULL REFERENCES ").append("pkim_certs").append(" ( ").append("cert_id")
				                	 .append(" ), CONSTRAINT pk_").append(tableNameAlias_)
				                  .append(" PRIMARY KEY ")
				                  .append("( ").append(columnNames_[2]).append(" , ").append(columnNames_[3]).append(" ))").toString();
	}

}
