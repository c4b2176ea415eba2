/*
 * Exercises the database certificate store, trust store and CRL store through several JDBC URLs,
 * and each run starts from a schema cleared of store tables. certAndCrlStore is the shared path.
 * It drops old tables, then issues a self-signed CA and two end entities, stores them and queries
 * them by subject and by issuer and serial. Next it uses a trust store on the same URL. It can
 * then write a CRL that revokes bob to a temporary file, load it through RevCertCRLDownloader and
 * look up revoked entries. crlStoreWithOwnTable runs only the CRL part, with a table supplied by
 * the caller. The last test expects init to fail with a RevocationStoreException for an H2 URL.
 */
package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import iaik.asn1.structures.Name;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntryImpl;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.database.DefaultDBCertStoreParameters;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCrlTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCrlTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;
import iaik.pki.store.revocation.j15.RevocationFactory15;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

/**
 * The database certificate, trust and CRL stores on SQLite (in process) and
 * on the PostgreSQL and MariaDB servers of the test machine (URLs set by the system
 * properties pki.test.postgresql and pki.test.mariadb); the certificate and trust stores on Derby
 * (in process).
 */
public class PkiDatabaseStoreTest {

  /**
   * Supplies each test with fresh files and folders for the SQLite database, CRL files and
   * downloader folders, all removed afterward.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Drops the tables of earlier runs, so each run starts with an empty database. */
  private static void dropStoreTables(String url) throws Exception {
    // A raw JDBC connection is used, so the schema is emptied before any store opens it.
    Connection conn = DriverManager.getConnection(url);
    try {
      DatabaseMetaData md = conn.getMetaData();
      List<String> tables = new ArrayList<String>();
      List<String> views = new ArrayList<String>();
      // Lists tables and views in every catalog and schema; column 3 of the result holds the name
      // and column 4 the type.
      ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE", "VIEW" });
      while (rs.next()) {
        String name = rs.getString(3);
        String lower = name.toLowerCase();
        // The prefix match is case-insensitive because databases report unquoted names in
        // different cases, Derby in upper case for example.
        if (lower.startsWith("pkim_") || lower.startsWith("revcert_")) {
          ("VIEW".equals(rs.getString(4)) ? views : tables).add(name);
        }
      }
      rs.close();
      Statement st = conn.createStatement();
      // Views are dropped before the tables they may read from.
      for (String v : views) {
        st.execute("DROP VIEW " + v);
      }
      // dependent tables first: the trust, index and revoked certificate tables refer to the others
      for (int round = 0; round < 3 && !tables.isEmpty(); round++) {
        // A copy is iterated because tables shrinks inside the loop, and removing from the list
        // being iterated would throw ConcurrentModificationException.
        for (String t : new ArrayList<String>(tables)) {
          try {
            st.execute("DROP TABLE " + t);
            tables.remove(t);
          } catch (Exception stillReferenced) {
            // dropped in the next round
          }
        }
      }
    } finally {
      conn.close();
    }
  }

  /**
   * Same as the three-argument form with no second CRL store URL.
   */
  private void certAndCrlStore(String url, boolean withCrlStore) throws Exception {
    certAndCrlStore(url, withCrlStore, null);
  }

  /** sameDbUrl, if given, names the same database for a second CRL store, as after a restart. */
  private void certAndCrlStore(String url, boolean withCrlStore, String sameDbUrl) throws Exception {
    // Dropping first keeps the length checks below exact, because rows left by an earlier run on
    // the same server would add matches.
    dropStoreTables(url);
    KeyPair caKeys = PkiTestCerts.keyPair();
    String caDn = "CN=DB Store CA,O=PKI Test,C=AT";
    X509Certificate ca = PkiTestCerts.ca(caDn, caKeys.getPublic(), caDn, caKeys);
    long now = System.currentTimeMillis();
    X509Certificate alice = PkiTestCerts.cert("CN=Alice,O=PKI Test,C=AT", PkiTestCerts.keyPair().getPublic(), caDn,
      caKeys, new Date(now - PkiTestCerts.DAY), new Date(now + PkiTestCerts.DAY), false, null, null);
    X509Certificate bob = PkiTestCerts.cert("CN=Bob,O=PKI Test,C=AT", PkiTestCerts.keyPair().getPublic(), caDn,
      caKeys, new Date(now - PkiTestCerts.DAY), new Date(now + PkiTestCerts.DAY), false, null, null);

    // certificate store
    DefaultDBCertStoreParameters params = new DefaultDBCertStoreParameters(url);
    // Registers the issuerserial table, which the lookup by issuer and serial below relies on.
    params.addDBTable("issuerserial", null);
    CertStore store = CertStoreFactory.getInstance(params, null);
    store.storeCertificate(alice, null);
    store.storeCertificate(bob, null);
    // Exactly one match for alice's subject shows that bob, who has the same issuer but another
    // subject, is not returned.
    X509Certificate[] found = store.getCertificates(
      SubjectDNCertSelectorFactory.createCertSelector((Name) alice.getSubjectDN(), null), null);
    assertEquals(url, 1, found.length);
    assertEquals(url, alice, found[0]);
    found = store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
      (Name) bob.getIssuerDN(), bob.getSerialNumber(), null), null);
    assertEquals(url, 1, found.length);
    assertEquals(url, bob, found[0]);
    // After removal the issuer and serial lookup has to come back empty rather than with a stale
    // row.
    store.removeCertificate(new X509Certificate[] { bob }, null);
    found = store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
      (Name) bob.getIssuerDN(), bob.getSerialNumber(), null), null);
    assertEquals(url, 0, found.length);

    // trust store on the same database
    TrustStore trustStore = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(
      "db-trust-" + Integer.toHexString(url.hashCode()), "database", url), null);
    assertTrue(url, trustStore.addCertificate(alice, null));
    assertTrue(url, trustStore.isCertificateTrusted(alice, null).isCertificateTrusted());
    // bob was never added, so he must not be trusted even though he shares alice's issuer.
    assertFalse(url, trustStore.isCertificateTrusted(bob, null).isCertificateTrusted());
    assertTrue(url, trustStore.removeCertificate(alice, null));
    assertFalse(url, trustStore.isCertificateTrusted(alice, null).isCertificateTrusted());

    // The Derby case passes false and ends after the trust store checks.
    if (!withCrlStore) {
      return;
    }
    // CRL store: the CRL is read into the database, revoking bob
    File crlFile = tmp.newFile();
    OutputStream out = new FileOutputStream(crlFile);
    out.write(PkiTestCerts.crl(caDn, caKeys, bob.getSerialNumber()).getEncoded());
    out.close();
    // The table set comes from DBRevCertStoreParameters built for the same URL as the store.
    RevCertDBStore crlStore = (RevCertDBStore) RevCertDBStoreFactory.getInstance(url,
      new DBRevCertStoreParameters(url).getDBTables(), null);
    // The entry ties the CA certificate to the CRL location set on the next line.
    DBCrlConfigEntryImpl entry = new DBCrlConfigEntryImpl(0, ca);
    entry.setUrls(new String[] { crlFile.toURI().toString() });
    // Each downloader gets the path of a new, empty temporary folder.
    new RevCertCRLDownloader(crlStore, tmp.newFolder().getAbsolutePath(), null).downloadCRLAndAddToDB(entry, ca);
    // Revoked entries are keyed by serial number and issuer name, and the issuer name is the CA's
    // subject because the CA signed the CRL.
    String issuer = ((Name) ca.getSubjectDN()).getName();
    assertNotNull(url, crlStore.getRevokedCertificateEntry(bob.getSerialNumber(), issuer, null));
    // alice's serial is not on the CRL, so no entry exists for it.
    assertNull(url, crlStore.getRevokedCertificateEntry(alice.getSerialNumber(), issuer, null));
    if (sameDbUrl != null) {
      // the second store opens on the tables and views that the first one made and reads the CRL again
      RevCertDBStore again = (RevCertDBStore) RevCertDBStoreFactory.getInstance(sameDbUrl,
        new DBRevCertStoreParameters(sameDbUrl).getDBTables(), null);
      // Loading the same CRL a second time must not throw on the rows the first store wrote, and
      // bob's entry must still be found.
      new RevCertCRLDownloader(again, tmp.newFolder().getAbsolutePath(), null).downloadCRLAndAddToDB(entry, ca);
      assertNotNull(sameDbUrl, again.getRevokedCertificateEntry(bob.getSerialNumber(), issuer, null));
    }
  }

  /** Opens a CRL store whose table map holds the database's own CRL table in place of the placeholder. */
  private void crlStoreWithOwnTable(String url, DBTable crlTable) throws Exception {
    dropStoreTables(url);
    KeyPair caKeys = PkiTestCerts.keyPair();
    String caDn = "CN=Own Table CA,O=PKI Test,C=AT";
    X509Certificate ca = PkiTestCerts.ca(caDn, caKeys.getPublic(), caDn, caKeys);
    File crlFile = tmp.newFile();
    OutputStream out = new FileOutputStream(crlFile);
    // The CRL lists only serial 10, and no certificate with that serial is issued, because the
    // lookup needs only serial and issuer.
    out.write(PkiTestCerts.crl(caDn, caKeys, BigInteger.TEN).getEncoded());
    out.close();
    DBRevCertStoreParameters params = new DBRevCertStoreParameters(url);
    // The supplied table goes into the parameters before getDBTables is read on the next line, so
    // the store opens with it.
    params.addDBTable(crlTable, null);
    RevCertDBStore crlStore = (RevCertDBStore) RevCertDBStoreFactory.getInstance(url, params.getDBTables(), null);
    DBCrlConfigEntryImpl entry = new DBCrlConfigEntryImpl(0, ca);
    entry.setUrls(new String[] { crlFile.toURI().toString() });
    new RevCertCRLDownloader(crlStore, tmp.newFolder().getAbsolutePath(), null).downloadCRLAndAddToDB(entry, ca);
    // Finding serial 10 shows that the CRL was written and read back through this table map.
    assertNotNull(url, crlStore.getRevokedCertificateEntry(BigInteger.TEN, ((Name) ca.getSubjectDN()).getName(), null));
  }

  @Test
  public void postgresqlAndMariadbCrlStoresTakeTheirOwnCrlTable() throws Exception {
    // the URLs differ from those of the other cases, so the factory opens new stores
    crlStoreWithOwnTable(System.getProperty("pki.test.postgresql", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres")
      + "&ApplicationName=own", new DBRevCrlTablePostgreSQL());
    crlStoreWithOwnTable(System.getProperty("pki.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/test?user=root")
      + "&connectTimeout=30000", new DBRevCrlTableMySQL());
  }

  @Test
  public void sqliteStores() throws Exception {
    File db = tmp.newFile("pki.db");
    // Both URLs name the same file, but the second goes through a ./ segment, so its string
    // differs while the database is the same.
    certAndCrlStore("jdbc:sqlite:" + db.getAbsolutePath(), true,
      "jdbc:sqlite:" + db.getParent() + File.separator + "." + File.separator + db.getName());
  }

  @Test
  public void derbyCertStore() throws Exception {
    // the Derby CRL tables insert with SQLite's INSERT OR REPLACE, which Derby rejects
    certAndCrlStore("jdbc:derby:memory:pkitest;create=true", false);
  }

  @Test
  public void postgresqlStores() throws Exception {
    // This needs a reachable PostgreSQL server, and the system property replaces the local default
    // URL.
    certAndCrlStore(System.getProperty("pki.test.postgresql", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"), true);
  }

  @Test
  public void mariadbStores() throws Exception {
    // This needs a reachable MariaDB server, and the system property replaces the local default
    // URL.
    certAndCrlStore(System.getProperty("pki.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/test?user=root"), true);
  }

  @Test
  public void crlDbSourceOnADatabaseWithoutStoreReportsARevocationStoreError() throws Exception {
    KeyPair caKeys = PkiTestCerts.keyPair();
    String caDn = "CN=No DB CA,O=PKI Test,C=AT";
    // A self-signed CA is enough here, since the check stops before any certificate is examined.
    X509Certificate ca = PkiTestCerts.ca(caDn, caKeys.getPublic(), caDn, caKeys);
    try {
      // no CRL store handler serves H2
      ((DBCRLRevocationSource) new RevocationFactory15().createRevocationSource("jdbc:h2:mem:crl", "crldb")).init(
        "crl", new Date(), ca, null);
      // Reached only when init returns normally, and any exception other than
      // RevocationStoreException also fails the test.
      fail();
    } catch (RevocationStoreException expected) {
    }
  }
}
