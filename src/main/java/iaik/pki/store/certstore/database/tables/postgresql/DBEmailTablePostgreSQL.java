/*
 * Builds the PostgreSQL statement that creates the email table. Unlike the Derby and MySQL forms,
 * it declares the foreign key inline on the third column with REFERENCES pkim_certs ( cert_id ).
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBEmailTable;

/**
 * The implementation of {@link DBEmailTable} for PostgreSQL databases.
 */
public class DBEmailTablePostgreSQL extends DBEmailTable implements DBTablePostgreSQL
{

	@Override
	protected String getStringCreateTable() {
		// A preset createTableString_ wins. In PostgreSQL a VARCHAR without a length is unbounded,
		// so column 0 has no size cap. Without IF NOT EXISTS, a second run fails because the table
		// exists. The primary key is on columns 1 and 2.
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
