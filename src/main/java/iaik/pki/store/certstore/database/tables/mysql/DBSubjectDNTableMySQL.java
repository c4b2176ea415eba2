/*
 * Builds the MySQL statement that creates the subject DN table: a VARCHAR limited to
 * DBTable.VARCHAR_MAX_LENGTH plus two CHAR(40) columns. The third column links to
 * pkim_certs.cert_id.
 */
package iaik.pki.store.certstore.database.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBSubjectDNTable;
import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * The implementation of {@link DBSubjectDNTable} for mySQL database.
 */
public class DBSubjectDNTableMySQL extends DBSubjectDNTable implements DBTableMySQL
{

	@Override
	protected String getStringCreateTable() {
		// Returns createTableString_ if it is set, otherwise text such as CREATE TABLE IF NOT
		// EXISTS t ( a VARCHAR(L) NOT NULL, b CHAR(40) NOT NULL, c CHAR(40) NOT NULL, FOREIGN KEY
		// (c) ... PRIMARY KEY ( b , c )). An existing table is left untouched.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(
				  "CREATE TABLE IF NOT EXISTS ").append(tableName_).append(" ( ")
				                  .append(columnNames_[0]).append(" VARCHAR(").append(DBTable.VARCHAR_MAX_LENGTH).append(") NOT NULL, ")
				                  .append(columnNames_[1]).append(" CHAR(40) NOT NULL, ")
				                  .append(columnNames_[2]).append(" CHAR(40) NOT NULL, ")
				                  .append("FOREIGN KEY (").append(columnNames_[2]).append(") ")
				                	 .append("REFERENCES ").append("pkim_certs").append(" ( ").append("cert_id")
				                	 .append(" ), CONSTRAINT pk_").append(tableNameAlias_)
				                  .append(" PRIMARY KEY ")
				                  .append("( ").append(columnNames_[1]).append(" , ").append(columnNames_[2]).append(" ))").toString();
	}
	
}
