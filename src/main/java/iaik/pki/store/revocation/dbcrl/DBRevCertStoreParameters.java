package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DefaultDBCertStoreParameters;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * Connection parameters of the CRL database store; the constructor sets the type to TYPE.
 */
public class DBRevCertStoreParameters extends DefaultDBCertStoreParameters {

  /** 
   *  type identifier of this store 
   */
  public final static String TYPE = "crldbstore";


  public DBRevCertStoreParameters(final String connectionUrl_) {
    super(connectionUrl_);
    setType(TYPE);
  }


  /**
   * Adds a table to this store. Table names should start with the prefix "revcert_"; other names
   * are logged as an error but still added.
   * 
   * @param table_
   *          The new table to add.
   * @param transId_
   *          The transaction ID for logging.
   */
  @Override
  public void addDBTable(DBTable table_, TransactionId transId_) {
    // A null table is logged and ignored; no exception is thrown.
    if (table_ == null) {
      log_.error(transId_, "Cannot add \"null\" to the database tables.", null);
    } else {
      String tableName = table_.getTableName();
      // A wrong prefix is only logged, and a null name skips this check. An existing entry with
      // the same name is replaced.
      if (tableName != null && !tableName.startsWith("revcert_")) {
        log_.error(transId_, "The tables must have following table prefix: revcert_", null);
      }
      log_.info(transId_, "Adding table: " + tableName, null);
      tablesToUse_.put(tableName, table_);
    }
  }


  /**
   * Adds the first missing built in table of this store. These tables may then be cast to a table that is specific for a certain
   * database. <p/>
   * 
   * @param type_
   *          This must be {@link #TYPE}.
   * @param transId_ The transaction ID for logging.
   * @throws NullPointerException
   *           If <code>type_</code> is <code>null</code>.
   * @throws IllegalArgumentException
   *           If <code>type_</code> is not the above explained value.
   */
  @Override
  public void addDBTable(String type_, TransactionId transId_) {
    if (type_ == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    } else if (!TYPE.equals(type_)) {
      throw new IllegalArgumentException("No built in db table of type \"" + type_
              + "\" available.");
    } else {
      // Each call adds just one placeholder, the first one missing in this fixed order. For
      // example, with revcert_crldown and revcert_revcerts present, a call adds
      // revcert_crlintervalview. Six calls add all six, and further calls only log.
      if (!tablesToUse_.containsKey("revcert_crldown")) {
        tablesToUse_.put("revcert_crldown", new DBDummyTable("revcert_crldown"));
      } else if (!tablesToUse_.containsKey("revcert_revcerts")) {
        tablesToUse_.put("revcert_revcerts", new DBDummyTable("revcert_revcerts"));
      } else if (!tablesToUse_.containsKey("revcert_crlintervalview")) {
        tablesToUse_.put("revcert_crlintervalview", new DBDummyTable("revcert_crlintervalview"));
      } else if (!tablesToUse_.containsKey("revcert_crllifecycleview")) {
        tablesToUse_.put("revcert_crllifecycleview", new DBDummyTable("revcert_crllifecycleview"));
      } else if (!tablesToUse_.containsKey("revcert_crluniqueurlview")) {
        tablesToUse_.put("revcert_crluniqueurlview", new DBDummyTable("revcert_crluniqueurlview"));
      } else if (!tablesToUse_.containsKey("revcert_mostrecentview")) {
        tablesToUse_.put("revcert_mostrecentview", new DBDummyTable("revcert_mostrecentview"));
      } else {
        log_.info(transId_, "A table for revoked certificates/ CRLs / issuers has already been added per default.", null);
      }
    }
  }


  /**
   * Adds the placeholder tables of the revocation store.
   */
  @Override
  protected void addDefaultTables() {
    // Overwrites any entries with these names, including tables added earlier through
    // addDBTable(DBTable, TransactionId).
    tablesToUse_.put("revcert_crldown", new DBDummyTable("revcert_crldown"));
    tablesToUse_.put("revcert_revcerts", new DBDummyTable("revcert_revcerts"));
    tablesToUse_.put("revcert_crlintervalview", new DBDummyTable("revcert_crlintervalview"));
    tablesToUse_.put("revcert_crllifecycleview", new DBDummyTable("revcert_crllifecycleview"));
    tablesToUse_.put("revcert_crluniqueurlview", new DBDummyTable("revcert_crluniqueurlview"));
    tablesToUse_.put("revcert_mostrecentview", new DBDummyTable("revcert_mostrecentview"));
  }

}
