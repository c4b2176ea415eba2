/*
 * Builds the Derby statement that creates the email table: three NOT NULL columns, where the third
 * is a foreign key to cert_id in pkim_certs and the primary key spans the second and third
 * columns.
 */
package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBEmailTable;
import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * The implementation of {@link DBEmailTable} for Apache Derby database.
 */
public class DBEmailTableDerby extends DBEmailTable implements DBTableDerby
{

	@Override
	protected String getStringCreateTable() {
		// A preset createTableString_ is returned as is. Otherwise, with names {a,b,c}, table t
		// and alias x, the result is CREATE TABLE t ( a VARCHAR(L) NOT NULL, b CHAR(40) NOT NULL,
		// c CHAR(40) NOT NULL, FOREIGN KEY (c) REFERENCES pkim_certs ( cert_id ), CONSTRAINT pk_x
		// PRIMARY KEY ( b , c )). Running it on an existing table makes Derby raise an error.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(  // Derby doesn't support "IF NOT EXISTS".
				  "CREATE TABLE ").append(tableName_).append(" ( ")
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
