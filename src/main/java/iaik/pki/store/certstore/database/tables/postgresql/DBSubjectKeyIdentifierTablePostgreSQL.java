/*
 * Builds the PostgreSQL statement that creates the subject key identifier table: two CHAR(40)
 * columns. The second references pkim_certs ( cert_id ), and the pair is the primary key.
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBSubjectKeyIdentifierTable;

/**
 * The implementation of {@link DBSubjectKeyIdentifierTable} for PostgreSQL databases.
 */
public class DBSubjectKeyIdentifierTablePostgreSQL extends DBSubjectKeyIdentifierTable implements DBTablePostgreSQL 
{

	@Override
	protected String getStringCreateTable() {
		// Returns createTableString_ when set. With names {a,c}, table t and alias x, the result
		// is CREATE TABLE t ( a CHAR(40) NOT NULL, c CHAR(40) NOT NULL REFERENCES pkim_certs (
		// cert_id ), CONSTRAINT pk_x PRIMARY KEY ( a , c )).
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(
				  "CREATE TABLE ").append(tableName_).append(" ( ")
				                  .append(columnNames_[0]).append(" CHAR(40) NOT NULL, ")
				                  .append(columnNames_[1]).append(" CHAR(40) NOT NULL REFERENCES ").append("pkim_certs").append(" ( ").append("cert_id")
				                	 .append(" ), CONSTRAINT pk_").append(tableNameAlias_)
				                  .append(" PRIMARY KEY ")
				                  .append("( ").append(columnNames_[0]).append(" , ").append(columnNames_[1]).append(" ))").toString();
	}

}
