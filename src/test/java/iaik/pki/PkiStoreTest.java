/*
 * Checks certificate and trust stores of several types against one behaviour: certificates that
 * are stored can be found by selector and are gone after removal. The store types are memory,
 * directory and indexed directory. makeCertificates fills the alice and bob fields with two
 * end-entity certificates from one CA, and every test calls it first. storeFindAndRemove and
 * addCheckAndRemove then run the same sequence on each store. Other tests cover two directory
 * stores side by side, removing one of two certificates that share a subject, and an indexed store
 * opened read-only while a certificate waits in toBeAdded.
 */
package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.indexed.DefaultIndexedDirectoryCertStoreParameters;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

/**
 * The memory, directory and indexed directory certificate stores, and the memory and
 * directory trust stores: certificates are stored, found by subject, issuer and serial
 * number and public key, and removed.
 */
public class PkiStoreTest {

  /**
   * Gives each store its own folder under a temporary root, removed afterward.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by makeCertificates and null until it has run.
   */
  private X509Certificate alice;
  private X509Certificate bob;

  private void makeCertificates() throws Exception {
    // Only the CA's DN and key pair are needed, and no CA certificate is issued.
    KeyPair caKeys = PkiTestCerts.keyPair();
    String caDn = "CN=Store CA,O=PKI Test,C=AT";
    long now = System.currentTimeMillis();
    // Each end entity gets a new key pair, so the key value lookup can tell alice and bob apart.
    alice = PkiTestCerts.cert("CN=Alice,O=PKI Test,C=AT", PkiTestCerts.keyPair().getPublic(), caDn, caKeys,
      new Date(now - PkiTestCerts.DAY), new Date(now + PkiTestCerts.DAY), false, null, null);
    bob = PkiTestCerts.cert("CN=Bob,O=PKI Test,C=AT", PkiTestCerts.keyPair().getPublic(), caDn, caKeys,
      new Date(now - PkiTestCerts.DAY), new Date(now + PkiTestCerts.DAY), false, null, null);
  }

  /**
   * indexed says whether the store is also expected to answer issuer and serial and public key
   * selectors.
   */
  private void storeFindAndRemove(CertStoreParameters params, boolean indexed) throws Exception {
    CertStore store = CertStoreFactory.getInstance(params, null);
    store.storeCertificate(alice, null);
    store.storeCertificate(bob, null);

    // alice and bob share the issuer, so only the subject separates them in this lookup.
    X509Certificate[] found = store.getCertificates(
      SubjectDNCertSelectorFactory.createCertSelector((Name) alice.getSubjectDN(), null), null);
    // The store type is the assertion message, which names the store that failed.
    assertEquals(params.getType(), 1, found.length);
    assertEquals(params.getType(), alice, found[0]);
    // the memory store finds by subject only; the directory stores keep indices for the rest
    if (indexed) {
      found = store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
        (Name) bob.getIssuerDN(), bob.getSerialNumber(), null), null);
      assertEquals(params.getType(), 1, found.length);
      assertEquals(params.getType(), bob, found[0]);
      found = store.getCertificates(KeyValueCertSelectorFactory.createCertSelector(bob.getPublicKey(), null), null);
      assertEquals(params.getType(), 1, found.length);
      assertEquals(params.getType(), bob, found[0]);
    }

    // Removal is checked through the subject lookup, which every store type passed here answers.
    store.removeCertificate(new X509Certificate[] { alice }, null);
    found = store.getCertificates(
      SubjectDNCertSelectorFactory.createCertSelector((Name) alice.getSubjectDN(), null), null);
    assertEquals(params.getType(), 0, found.length);
  }

  @Test
  public void certStoresStoreFindAndRemoveCertificates() throws Exception {
    makeCertificates();
    storeFindAndRemove(new GenericCertStoreParameters("store-test-memory", false, "memory"), false);

    DefaultDirectoryCertStoreParameters dir = new DefaultDirectoryCertStoreParameters("store-test-dir",
      tmp.newFolder("dir").getAbsolutePath(), true, false);
    // These virtual stores back the issuer and serial and key value lookups that run when indexed
    // is true.
    dir.addVirtualStore("issuerserial", null);
    dir.addVirtualStore("keyvalue", null);
    storeFindAndRemove(dir, true);

    DefaultIndexedDirectoryCertStoreParameters indexed = new DefaultIndexedDirectoryCertStoreParameters(
      "store-test-indexed", tmp.newFolder("indexed").getAbsolutePath(), true, false);
    // These index tables serve the same two lookups for the indexed directory store.
    indexed.addIndexTable("issuerserial", null);
    indexed.addIndexTable("keyvalue", null);
    storeFindAndRemove(indexed, true);
  }

  @Test
  public void directoryCertStoresInTwoRootsFindTheirOwnCertificates() throws Exception {
    makeCertificates();
    DefaultDirectoryCertStoreParameters first = new DefaultDirectoryCertStoreParameters("store-test-dir-1",
      tmp.newFolder("dir1").getAbsolutePath(), true, false);
    first.addVirtualStore("issuerserial", null);
    // Only the first store holds bob, and the second, over its own folder with the same virtual
    // store type, is opened after it.
    CertStore firstStore = CertStoreFactory.getInstance(first, null);
    firstStore.storeCertificate(bob, null);
    DefaultDirectoryCertStoreParameters second = new DefaultDirectoryCertStoreParameters("store-test-dir-2",
      tmp.newFolder("dir2").getAbsolutePath(), true, false);
    second.addVirtualStore("issuerserial", null);
    // Opening the second store is the step under test, and afterward the first store must still
    // find bob, exactly once.
    CertStoreFactory.getInstance(second, null);
    X509Certificate[] found = firstStore.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
      (Name) bob.getIssuerDN(), bob.getSerialNumber(), null), null);
    assertEquals(1, found.length);
    assertEquals(bob, found[0]);
  }

  private void addCheckAndRemove(TrustStore store) throws Exception {
    assertTrue(store.addCertificate(alice, null));
    assertTrue(store.isCertificateTrusted(alice, null).isCertificateTrusted());
    assertFalse(store.isCertificateTrusted(bob, null).isCertificateTrusted());
    // alice is the only certificate added, so the trusted set holds exactly one.
    assertEquals(1, store.getTrustedCertificates(null).size());
    assertTrue(store.removeCertificate(alice, null));
    // The overload with a check date is used after removal, so the untrusted result is checked at
    // the current time as well.
    assertFalse(store.isCertificateTrusted(alice, new Date(), null).isCertificateTrusted());
  }

  @Test
  public void trustStoresTrustAddedCertificatesOnly() throws Exception {
    makeCertificates();
    // A memory trust store takes no location, hence null.
    addCheckAndRemove(TrustStoreFactory.getInstance(
      new DefaultTrustStoreProfile("trust-test-memory", "memory", null), null));
    addCheckAndRemove(TrustStoreFactory.getInstance(
      new DefaultTrustStoreProfile("trust-test-dir", "directory", tmp.newFolder("trust").getAbsolutePath()), null));
  }

  @Test
  public void memoryCertStoreRemovesOnlyTheGivenCertificateOfASubject() throws Exception {
    makeCertificates();
    // a renewed certificate of Alice: same subject, other key
    X509Certificate alice2 = PkiTestCerts.cert("CN=Alice,O=PKI Test,C=AT", PkiTestCerts.keyPair().getPublic(),
      "CN=Store CA,O=PKI Test,C=AT", PkiTestCerts.keyPair(), new Date(System.currentTimeMillis() - PkiTestCerts.DAY),
      new Date(System.currentTimeMillis() + PkiTestCerts.DAY), false, null, null);
    CertStore memory = CertStoreFactory.getInstance(
      new GenericCertStoreParameters("store-test-memory-renewed", false, "memory"), null);
    memory.storeCertificate(alice, null);
    memory.storeCertificate(alice2, null);
    // Removing alice must leave alice2, which is found through the subject they share.
    memory.removeCertificate(new X509Certificate[] { alice }, null);
    X509Certificate[] found = memory.getCertificates(
      SubjectDNCertSelectorFactory.createCertSelector((Name) alice.getSubjectDN(), null), null);
    assertEquals(1, found.length);
    assertEquals(alice2, found[0]);
  }

  @Test
  public void readOnlyIndexedStoreOpensWhileCertificatesWaitToBeAdded() throws Exception {
    makeCertificates();
    String root = tmp.newFolder("indexed-ro").getAbsolutePath();
    // The root is opened writable first so that alice gets into the index.
    DefaultIndexedDirectoryCertStoreParameters writable = new DefaultIndexedDirectoryCertStoreParameters(
      "store-test-indexed-rw", root, true, false);
    writable.addIndexTable("issuerserial", null);
    CertStoreFactory.getInstance(writable, null).storeCertificate(alice, null);
    // bob is written as a DER file into toBeAdded under the same root, outside the index.
    File pending = new File(root, "toBeAdded");
    pending.mkdir();
    OutputStream out = new FileOutputStream(new File(pending, "bob.der"));
    bob.writeTo(out);
    out.close();
    // The same root is opened again with the boolean arguments swapped to false and true, and it
    // must open and find alice from the index while bob waits.
    DefaultIndexedDirectoryCertStoreParameters readOnly = new DefaultIndexedDirectoryCertStoreParameters(
      "store-test-indexed-ro", root, false, true);
    readOnly.addIndexTable("issuerserial", null);
    CertStore store = CertStoreFactory.getInstance(readOnly, null);
    assertEquals(1, store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
      (Name) alice.getIssuerDN(), alice.getSerialNumber(), null), null).length);
    // bob.der is still present, so opening this store left the pending file in place.
    assertTrue(new File(pending, "bob.der").exists());
  }
}
