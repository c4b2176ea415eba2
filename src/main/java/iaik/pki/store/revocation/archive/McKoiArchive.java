/*
 * Provides the McKoi-specific connection setup, table creation and query preparation for the CRL
 * archive. initialize first connects with the JDBC URL as given. If that fails, it splits the URL
 * into a base URL plus user and password query values, keeps them in fields, and retries with the
 * three-argument getConnection. After connecting, it creates the table once, guarded by
 * createTables_, and then prepares six statements on dbConnection_. createTables relies on IF NOT
 * EXISTS rather than a metadata check, and on failure it closes and drops the connection.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Archive for McKoi databases.
 */
class McKoiArchive extends DataBaseArchive {

	final static String CRL_TABLE_NAME = "pkim_crls";

	private static String createTableSql = null;

	/**
	 * userName, password and baseUrl stay set after the first parse, so later initialize calls
	 * reuse them instead of parsing again.
	 */
	protected String userName;

	protected String password;

	protected String baseUrl;

	/**
	 * Re-read from params_ on every initialize call.
	 */
	protected String jdbcUrl;

	static {
		// IF NOT EXISTS makes repeated execution harmless when the table is already present.
		createTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS ").append(
				CRL_TABLE_NAME).append(" (").append("uri").append(" TEXT NOT NULL, ").append(
				"uri_hash").append(" CHAR(40) NOT NULL, ").append("crl_date").append(
				" TIMESTAMP NOT NULL, ").append("crl").append(
				" BLOB, PRIMARY KEY(").append("uri_hash").append(", ").append(
				"crl_date").append("))").toString();
	}

	/**
	 * Creates the needed table for McKoi if it does not exist yet
	 * 
	 * @param c
	 *            the connectin to use
	 * @param pTrans
	 *            the TransactionId under which this call occurs
	 * @throws DBArchiveException
	 */
	protected void createTables(Connection c, TransactionId pTrans) throws DBArchiveException {
		Statement create = null;

		try {
			create = c.createStatement();
			log_.debug(pTrans, "Creating crl database table.", null);
			create.execute(createTableSql);

		} catch (SQLException dbe) {
			log_.error(pTrans, "Error creating crl table.", dbe);
			// On failure the connection is closed and dbConnection_ is cleared, so the archive no
			// longer holds the failed connection.
			try {
				c.close();
			} catch (SQLException ce) {
				// ignored, the connection is discarded anyway
			}
			dbConnection_ = null;
			throw new DBArchiveException("Error creating " + CRL_TABLE_NAME + " database table.",
					dbe, getClass().getName() + ":16");
		} finally {
			if (create != null) {
				try {
					create.close();
				} catch (SQLException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Connects to the database, retrying with base url, user and password
	 * taken from the JDBC url if the first attempt fails, creates the tables
	 * if required and prepares the statements.
	 * 
	 */
	protected void initialize(TransactionId pTrans) throws DBArchiveException {
		jdbcUrl = params_.getJDBCUrl();
		// Already connected means no new connection is opened, but the statements below are still
		// prepared again.
		if (!isConnected()) {
			try {
				dbConnection_ = DriverManager.getConnection(jdbcUrl);

			} catch (SQLException e) {
				if (userName == null && password == null && baseUrl == null) {
					int index = jdbcUrl.indexOf('?');
					if (index > 0) {
						baseUrl = jdbcUrl.substring(0, index);
					}
					index = jdbcUrl.indexOf("user=");
					if (index > 0) {
						String rest = jdbcUrl.substring(index);
						int valueEnd = rest.indexOf('&');
						// A following '&' ends the value; without one, the value runs to the end
						// of the URL.
						if (valueEnd > 0) {
							userName = rest.substring(5, valueEnd);
						} else {
							userName = rest.substring(5);
						}
					}
					index = jdbcUrl.indexOf("password=");
					if (index > 0) {
						String rest = jdbcUrl.substring(index);
						int valueEnd = rest.indexOf('&');
						if (valueEnd > 0) {
							password = rest.substring(9, valueEnd);
						} else {
							password = rest.substring(9);
						}
					}
				}
				// A URL without '?', user= or password= leaves a field null, so no retry is
				// possible and initialize fails.
				if (userName == null || password == null || baseUrl == null) {
					log_.warn(pTrans, "Could not establish database connection",
							null);
					dbConnection_ = null;
					throw new DBArchiveException(
							"Error while initializing database archive.", null,
							getClass().getName() + ":6");
				}
				try {
					dbConnection_ = DriverManager.getConnection(baseUrl,
							userName, password);
				} catch (SQLException _e) {
					log_.warn(pTrans, "Could not establish database connection", _e);
					dbConnection_ = null;
					throw new DBArchiveException(
							"Error while initializing database archive.", _e,
							getClass().getName() + ":5");
				}
			}
		}
		// The flag is cleared only after createTables returns; because createTables throws on
		// failure, a failed attempt is retried on the next initialize.
		if (createTables_) {
			createTables(dbConnection_, pTrans);
			createTables_ = false;
		}

		// Statements are prepared only after the table has been created, and a failure in any of
		// them stops the remaining ones.
		prepareIsAlreadyInDBStatement(pTrans);
		prepareAddCrlStatement(pTrans);
		prepareGetCrlStatement(pTrans);
		prepareGetIssuedAfterStatement(pTrans);
		prepareDeleteOldCrlsStatement(pTrans);
		prepareGetDistributionPointStatement(pTrans);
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
			// Same query as in DerbyArchive: uri, lower and upper date bound, newest first, one
			// row, so the latest CRL inside the window is returned.
			StringBuffer sql = new StringBuffer("SELECT ").append("crl").append(
					" FROM ").append(CRL_TABLE_NAME).append(" WHERE ").append(
					"uri").append("= ? AND ").append("crl_date").append(">= ? AND ")
					.append("crl_date").append("<= ?").append(" ORDER BY ")
					.append("crl_date").append(" DESC");

			getCRL_ = dbConnection_.prepareStatement(sql.toString());

			getCRL_.setMaxRows(1);
		} catch (SQLException e) {
			log_.error(pTrans,
					"Error preparing statement for getting a crl.", e);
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
			// The placeholders are uri and lower date bound. Ascending order capped at one row
			// yields the earliest CRL at or after that bound.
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
