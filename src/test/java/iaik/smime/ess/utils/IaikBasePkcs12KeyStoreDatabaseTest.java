/*
 * Packs a freshly issued RSA key and its two-certificate chain into an in-memory PKCS #12
 * keystore, then hands those bytes to KeyStoreDatabase.addKey twice. The wrong password must fail
 * with exactly KeyStoreDatabaseException and add nothing. The right one must give a single entry
 * whose key and chain, leaf first, match what was stored.
 */
package iaik.smime.ess.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.utils.KeyAndCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * A signing key comes into the KeyStoreDatabase from a PKCS #12 file: the MAC is checked with the
 * password, the key and its certificates are taken out and ordered into a chain. The IAIK base
 * stand-in (PKCS12, CertificateBag, Util.arrangeCertificateChain) reads the file.
 */
public class IaikBasePkcs12KeyStoreDatabaseTest {

  /**
   * Issues a certificate for subjectKeys' public key, signed SHA256withRSA with issuerKeys'
   * private key; giving the same pair and name for subject and issuer makes a self-signed root, as
   * done for the CA.
   */
  private static java.security.cert.X509Certificate certificate(String subject, String issuer, KeyPair subjectKeys,
      KeyPair issuerKeys, long serial) throws Exception {
    long now = System.currentTimeMillis();
    // The start lies 60000 ms (one minute) before now, so the certificate is already valid when
    // the test reads it; the end is 86400000 ms (one day) after now.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
        new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic());
    // The converter turns the Bouncy Castle holder into a JCA certificate, the type
    // KeyStore.setKeyEntry takes.
    return new JcaX509CertificateConverter()
        .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
  }

  @Test
  public void pkcs12KeyIsAddedWithItsChainAndAWrongPasswordIsRefused() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair caKeys = g.generateKeyPair();
    KeyPair userKeys = g.generateKeyPair();
    java.security.cert.X509Certificate ca = certificate("CN=P12 CA,O=Test", "CN=P12 CA,O=Test", caKeys, caKeys, 1);
    java.security.cert.X509Certificate user = certificate("CN=P12 User,O=Test", "CN=P12 CA,O=Test", userKeys, caKeys, 2);

    // load(null, null) makes an empty keystore; a KeyStore that was never loaded throws on
    // setKeyEntry.
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    p12.load(null, null);
    // The entry is protected with the same password as the store below, since addKey is given just
    // one password.
    p12.setKeyEntry("signer", userKeys.getPrivate(), "secret".toCharArray(), new Certificate[] {user, ca});
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    p12.store(file, "secret".toCharArray());

    KeyStoreDatabase db = new KeyStoreDatabase();
    try {
      // Each attempt reads a new stream over the same bytes, so the failed attempt cannot leave
      // the second one starting partway through the data.
      db.addKey(new ByteArrayInputStream(file.toByteArray()), "wrong".toCharArray(), null);
      fail("a wrong password must not open the PKCS#12 file");
    } catch (Exception expected) {
      // addKey(InputStream, ...) passes its KeyStoreDatabaseException on undeclared
      assertEquals(KeyStoreDatabaseException.class, expected.getClass());
      // The refused file must leave the database as it was, with no entries.
      assertEquals(0, db.getNumberOfKeyEntries());
    }

    db.addKey(new ByteArrayInputStream(file.toByteArray()), "secret".toCharArray(), null);
    KeyAndCertificate[] keys = db.getAllKeys();
    assertEquals(1, keys.length);
    // Keys and certificates are compared by their encodings, since objects from different
    // providers need not be equal.
    assertArrayEquals(userKeys.getPrivate().getEncoded(), keys[0].getPrivateKey().getEncoded());
    assertEquals(2, keys[0].getCertificateChain().length);
    // The chain keeps the order given to setKeyEntry: the user certificate at index 0, the CA at
    // index 1.
    assertArrayEquals(user.getEncoded(), keys[0].getCertificateChain()[0].getEncoded());
    assertArrayEquals(ca.getEncoded(), keys[0].getCertificateChain()[1].getEncoded());
  }
}
