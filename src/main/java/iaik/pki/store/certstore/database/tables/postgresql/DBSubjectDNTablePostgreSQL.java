/*
 * Builds the PostgreSQL statement that creates the subject DN table: an unbounded VARCHAR and two
 * CHAR(40) columns. The third column references pkim_certs ( cert_id ) inline.
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBSubjectDNTable;

/**
 * The implementation of {@link DBSubjectDNTable} for PostgreSQL databases.
 */
public class DBSubjectDNTablePostgreSQL extends DBSubjectDNTable implements DBTablePostgreSQL
{

	@Override
	protected String getStringCreateTable() {
		// A preset createTableString_ is returned unchanged. The primary key ( columnNames_[1] ,
		// columnNames_[2] ) permits one row per pair, so a second row that differs only in the
		// VARCHAR column is rejected. No IF NOT EXISTS is used.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(
				  "CREATE TABLE ").append(tableName_).append(" ( ")
				                  .append(columnNames_[0]).append(" VARCHAR NOT NULL, ")
				                  .append(columnNames_[1]).append(" CHAR(40) NOT NULL, ")
				                  .append(columnNames_[2]).append(" CHAR(40) NOT NULL REFERENCES ").append("pkim_certs").append(" ( ").append("cert_id")
				                	 .append(" ), CONSTRAINT pk_").append(tableNameAlias_)
				                  .append(" PRIMARY KEY ")
				       			  .append("( ").append(columnNames_[1]).append(" , ").append(columnNames_[2]).append(" ))").toString();
	}

}
