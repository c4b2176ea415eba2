/*
 * Builds the Derby statement that creates a four-column table: a VARCHAR limited to
 * DBTable.VARCHAR_MAX_LENGTH, a BIGINT and two CHAR(40) columns, all NOT NULL. The last column is
 * a foreign key to cert_id in pkim_certs.
 */
package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBIssuerSerialTable;
import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * The implementation of {@link DBIssuerSerialTable} for Apache Derby database.
 */
public class DBIssuerSerialTableDerby extends DBIssuerSerialTable implements DBTableDerby
{

	@Override
	protected String getStringCreateTable() {
		// A non-null createTableString_ skips the build. columnNames_ needs at least four entries,
		// or indexing throws ArrayIndexOutOfBoundsException. The primary key covers only columns 2
		// and 3, so two rows that match there but differ in the VARCHAR or BIGINT column conflict.
		// Derby rejects the statement if the table already exists.
		return (createTableString_ != null) ? createTableString_ : new StringBuffer(  // Derby doesn't support "IF NOT EXISTS".
				  "CREATE TABLE ").append(tableName_).append(" ( ")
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
