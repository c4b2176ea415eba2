/*
 * Supplies the Derby-specific CRL table creation and query preparation used by the database
 * archive. The table DDL is built once in a static block. createTables checks the database
 * metadata for the table and issues CREATE TABLE only when no match is found. The two prepare
 * methods compile SELECT statements on the shared dbConnection_ and store them in getCRL_ and
 * getIssuedAfterCRL_, each capped at one result row.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class DerbyArchive extends DataBaseArchive {

	final static String CRL_TABLE_NAME = "pkim_crls";

	private static String createTableSql = null;

	static {
		// The primary key is uri_hash plus crl_date, so one distribution point can hold several
		// CRLs as long as their dates differ.
		createTableSql = new StringBuffer("CREATE TABLE ").append(
				CRL_TABLE_NAME).append(" (").append("uri").append(" VARCHAR(300) NOT NULL, ").append(
				"uri_hash").append(" CHAR(40) NOT NULL, ").append("crl_date").append(
				" TIMESTAMP NOT NULL, ").append("crl").append(
				" BLOB, PRIMARY KEY(").append("uri_hash").append(", ").append(
				"crl_date").append("))").toString();
	}

	/**
	 * Creates the needed table for Derby if it does not exist yet
	 * 
	 * @param c
	 *            the connectin to use
	 * @param pTrans
	 *            the TransactionId under which this call occurs
	 * @throws DBArchiveException
	 */
	protected void createTables(Connection c, TransactionId pTrans) throws DBArchiveException {
		Statement create = null;
		ResultSet rs = null;

		try {
			DatabaseMetaData dm = c.getMetaData();
			// Derby stores unquoted identifiers in upper case, so the lookup must use PKIM_CRLS;
			// searching for the lowercase name would find nothing and lead to a second CREATE
			// TABLE that fails.
			rs = dm.getTables(null, null, CRL_TABLE_NAME
					.toUpperCase(), new String[] { "TABLE" });

			// Any matching row means the table already exists.
			if (!rs.next()) {
				create = c.createStatement();
				log_.debug(pTrans, "Creating Derby pkim_crls database table.",
						null);
				log_.debug(pTrans, createTableSql, null);
				create.execute(createTableSql);
			} else {
				log_.debug(pTrans, "table " + CRL_TABLE_NAME, null);
			}
		} catch (SQLException dbe) {
			throw new DBArchiveException("Error creating Derby database table.", dbe,
					getClass().getName() + ":1");
		} finally {
			// Each close has its own try, so a failure closing the result set still lets the
			// statement be closed; close errors are only logged.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log_.debug(pTrans, "Error closing metadata result set.", e);
			}
			try {
				if (create != null) {
					create.close();
				}
			} catch (SQLException e) {
				log_.debug(pTrans, "Error closing create statement.", e);
			}
		}
	}

	/**
	 * prepare the get crl statement
	 * 
	 * @param pTrans
	 *            the TransactionId under which this call occurs
	 * @throws DBArchiveException
	 */
	protected void prepareGetCrlStatement(TransactionId pTrans)
			throws DBArchiveException {
		try {
			// The three placeholders are uri, lower date bound and upper date bound, in that
			// order. Descending order together with setMaxRows(1) yields only the newest CRL
			// inside the window. For example, with dates t1<t2<t3 and bounds [t1, t2], the result
			// is t2.
			StringBuffer sql = new StringBuffer("SELECT ").append("crl").append(
					" FROM ")
					.append(CRL_TABLE_NAME).append(" WHERE ").append("uri")
					.append("= ? AND ").append("crl_date").append(">= ? AND ")
					.append("crl_date").append("<= ?").append(" ORDER BY ")
					.append("crl_date").append(" DESC");

			getCRL_ = dbConnection_.prepareStatement(sql.toString());
			getCRL_.setMaxRows(1);
		} catch (SQLException e) {
			log_.error(pTrans,
					"Error preparing statement for getting a crl.", e);
			// The connection is closed before the exception is thrown, so a failed prepare does
			// not leave the connection in use.
			closeConnection();
			throw new DBArchiveException(
					"Error preparing statement for getting a crl", e,
					getClass().getName() + ":9");
		}

	}

	/**
	 * prepare the get crl statement
	 * 
	 * @param pTrans
	 *            the TransactionId under which this call occurs
	 * @throws DBArchiveException
	 */
	protected void prepareGetIssuedAfterStatement(TransactionId pTrans)
			throws DBArchiveException {
		try {
			// The placeholders are uri and lower date bound. Ascending order with one row yields
			// the oldest CRL at or after the bound. For example, with t1<t2<t3 and lower bound t2,
			// the result is t2.
			StringBuffer sql = new StringBuffer("SELECT ").append("crl").append(
					" FROM ").append(CRL_TABLE_NAME).append(" WHERE ").append(
					"uri").append("= ? AND ").append("crl_date")
					.append(">= ?").append(" ORDER BY ").append("crl_date")
					.append(" ASC");

			getIssuedAfterCRL_ = dbConnection_.prepareStatement(sql.toString());
			getIssuedAfterCRL_.setMaxRows(1);
		} catch (SQLException e) {
			log_.error(pTrans,
					"Error preparing statement for getting a crl.", e);
			closeConnection();
			throw new DBArchiveException(
					"Error preparing statement for getting a crl", e,
					getClass().getName() + ":9");
		}

	}
}
