package iaik.pki.store.revocation.j15;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.dbcrl.concurrent.ConcurrentTaskManager;
import iaik.pki.revocation.dbcrl.concurrent.impl.DatabaseInitializeTask;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;

import java.util.Iterator;
import java.util.Set;

/**
 * Revocation factory with database CRL support: the CRLs named in the database
 * CRL configuration are downloaded into a database in the background and kept
 * up to date, and "crldb" revocation sources read them from there.
 */
public class RevocationFactory15 extends RevocationFactory {

  /** Period in seconds used when a CRL gives no hint when to update it. */
  private static final long DEFAULT_PERIOD = 3 * 3600;

  public RevocationFactory15() {
  }

  /**
   * Configures the factory like <code>RevocationFactory</code> and starts one
   * task per database CRL entry that loads the CRL into the database.
   */
  public synchronized void configure(RevocationConfiguration config, Archive archive, int connectTimeout,
      int readTimeout, TransactionId transactionId) throws RevocationStoreException {
    super.configure(config, archive, connectTimeout, readTimeout, transactionId);
    DBCrlConfig dbCrlConfig = config.getDataBaseCRLConfig();
    if (dbCrlConfig == null) {
      return;
    }
    RevCertDBStore store;
    try {
      String dbUrl = dbCrlConfig.getDBUrl();
      store = (RevCertDBStore) RevCertDBStoreFactory.getInstance(dbUrl,
        new DBRevCertStoreParameters(dbUrl).getDBTables(), transactionId);
    } catch (DBStoreException e) {
      throw new RevocationStoreException("Cannot open CRL database.", e, getClass().getName() + ":1");
    }
    ConcurrentTaskManager taskManager = ConcurrentTaskManager.getInstance(transactionId);
    Iterator it = dbCrlConfig.getAllEntries().values().iterator();
    while (it.hasNext()) {
      DBCrlConfigEntry entry = (DBCrlConfigEntry) it.next();
      taskManager.addTask(new DatabaseInitializeTask(store, entry, entry.getIssuerCertificate(), 0, 0,
        dbCrlConfig.getCrlRootDirectory(), transactionId), transactionId);
    }
    taskManager.startTasks();
  }

  /**
   * Creates the revocation source of the given type; "crldb" gives a source
   * reading the CRL database at the given JDBC URL.
   */
  public RevocationSource createRevocationSource(String uri, String type) throws RevocationStoreException {
    if ("crldb".equals(type)) {
      if (uri == null) {
        throw new NullPointerException("uri mustn't be null");
      }
      return new DBCrlRevocationSource(uri);
    }
    return super.createRevocationSource(uri, type);
  }

  /**
   * Computes when to update a CRL held in the database.
   *
   * @param maxRevocationAge the maximum age of revocation information in
   *        milliseconds, 0 for none
   * @param lifecycle the lifecycle values of the stored CRL as given by
   *        <code>RevCertDBStore.getCRLLifecycle</code>: thisUpdate, nextUpdate
   *        (0 if none), verification time, and the length of its validity
   *        (-1 if it has no nextUpdate)
   * @return the delay of the first update and the period of the following ones, in seconds
   */
  public static long[] getDelays(long maxRevocationAge, Set<Long> lifecycle) {
    long max = Long.MIN_VALUE;
    for (Long value : lifecycle) {
      max = Math.max(max, value.longValue());
    }
    boolean hasNextUpdate = !lifecycle.contains(Long.valueOf(-1));
    long period;
    long initialDelay;
    if (hasNextUpdate) {
      // the validity length is the only value far below the timestamps
      long validity = max;
      for (Long value : lifecycle) {
        if (value.longValue() > 0 && value.longValue() < max / 2) {
          validity = Math.min(validity, value.longValue());
        }
      }
      period = validity / 1000;
      initialDelay = (max - System.currentTimeMillis()) / 1000;
    } else {
      period = DEFAULT_PERIOD;
      initialDelay = DEFAULT_PERIOD;
    }
    if (maxRevocationAge > 0) {
      period = Math.min(period, maxRevocationAge / 1000);
      initialDelay = Math.min(initialDelay, maxRevocationAge / 1000);
    }
    return new long[] { Math.max(initialDelay, 1), Math.max(period, 1) };
  }
}
