package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class provide support for the archiving of the CRLs fetches using the postgresql database.
 * 
 */
class PostgreSqlArchive extends DataBaseArchive
{

	final static String CRL_TABLE_NAME = "pkim_crls";

	static String createTableSql = null;

	static String checkTableSql = null;

	static {
		// pg_class lists every relation by name, so any row for pkim_crls counts as the table
		// being present.
		checkTableSql = new StringBuffer("select relname from pg_class where relname='").append(CRL_TABLE_NAME).append(
				"'").toString();
		// The key (uri_hash, crl_date) allows one CRL per URI hash and timestamp. uri_hash holds
		// the 40-character hex form of a 20-byte SHA-1 digest.
		createTableSql = new StringBuffer("CREATE TABLE ").
		append(CRL_TABLE_NAME).append(" ( ").
		append("uri").append(" TEXT NOT NULL, ").
		append("uri_hash").append(" CHAR(40) NOT NULL, ").
		append("crl_date").append(" TIMESTAMP NOT NULL, ").
		append("crl").append(" bytea, PRIMARY KEY(").
		append("uri_hash").append(", ").append("crl_date").append("))").toString();
	}

	/**
	 * Creates the needed tables if they do not exists yet.
	 * 
	 * @param c the Connection used for creating the tables.
	 * @param pTrans the transaction id under which the creation takes place.
	 * @throws DBArchiveException if an error occurs while creating the table.
	 */
	protected void createTables(Connection c, TransactionId pTrans) throws DBArchiveException
	{
		Statement create = null;
		try {

			create = c.createStatement();

			ResultSet res = create.executeQuery(checkTableSql);

			// No row from the catalog query means the table is missing, so it is created here.
			if (!res.next()) {
				log_.debug(pTrans, "Creating PostgreSQL pkim_crls database table.", null);
				log_.debug(pTrans, createTableSql, null);
				create.execute(createTableSql);
			}
			else {
				log_.debug(pTrans, "table " + CRL_TABLE_NAME, null);
			}
		}
		catch (SQLException dbe) {
			throw new DBArchiveException("Error creating PostgreSQL database table.", dbe, getClass().getName() + ":1");
		}
		finally {
			// closing the statement also closes its result set
			if (create != null) {
				try {
					create.close();
				}
				catch (SQLException e) {
					// nothing more can be done here
				}
			}
		}
	}

}
