/*
 * Checks CertStreamParser.parseCertStream against a two-certificate chain built once with Bouncy
 * Castle: a self-signed root and a user certificate it issues. Each input form is fed as a byte
 * stream and the result is compared as a set of DER encodings, so neither order nor object
 * identity matters. A bare DER certificate must give exactly one element, and bytes that are no
 * certificate must raise CertificateException.
 */
package iaik.pki.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CertStreamParser reads certificate files in the formats it tells apart: PEM (a chain of several
 * blocks), a PKCS #7 certificate list and a PKI path. The IAIK base stand-in (ASN1InputStream,
 * Util, PKCS7CertList) does the decoding.
 */
public class IaikBaseCertStreamFormatsTest {

  /**
   * Set once in makeChain and shared by both tests; JDK certificate objects, so the JDK factory
   * can build the CertPath encodings from them.
   */
  private static java.security.cert.X509Certificate root;
  private static java.security.cert.X509Certificate user;

  @BeforeClass
  public static void makeChain() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair rootKeys = g.generateKeyPair();
    KeyPair userKeys = g.generateKeyPair();
    root = certificate("CN=Format Root,O=Test", rootKeys, rootKeys, 1);
    user = certificate("CN=Format User,O=Test", userKeys, rootKeys, 2);
  }

  private static java.security.cert.X509Certificate certificate(String subject, KeyPair subjectKeys, KeyPair issuerKeys,
      long serial) throws Exception {
    // The key pairs are compared by identity: the same pair means self-signed under the subject
    // name, any other pair gets the root's name as issuer, so only the root and certificates it
    // issues can come out.
    X500Name issuer = new X500Name(subjectKeys == issuerKeys ? subject : "CN=Format Root,O=Test");
    long now = System.currentTimeMillis();
    // Valid from a minute ago to one day ahead, with no extensions.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
        new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic());
    return new JcaX509CertificateConverter()
        .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
  }

  /**
   * Casts each parsed element to the IAIK certificate type, which fails the test if the parser
   * returns anything else, and turns its encoding into a string so equal bytes compare equal in a
   * set.
   */
  private static Set<String> encodings(Set parsed) throws Exception {
    Set<String> s = new HashSet<>();
    for (Object c : parsed) {
      s.add(Arrays.toString(((X509Certificate) c).getEncoded()));
    }
    return s;
  }

  private static Set<String> expected() throws Exception {
    return new HashSet<>(Arrays.asList(Arrays.toString(user.getEncoded()), Arrays.toString(root.getEncoded())));
  }

  @Test
  public void pemChainPkcs7ListAndPkiPathAllGiveBothCertificates() throws Exception {
    // Two PEM blocks, user first and root second, with the MIME encoder's line breaks inside each
    // block.
    String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(user.getEncoded())
        + "\n-----END CERTIFICATE-----\n-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder().encodeToString(root.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    // One CertPath encoded two ways, PKCS #7 and PkiPath, gives the other two inputs.
    CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(user, root));

    assertEquals(expected(), encodings(CertStreamParser.parseCertStream(
        new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)), null)));
    assertEquals(expected(), encodings(CertStreamParser.parseCertStream(
        new ByteArrayInputStream(path.getEncoded("PKCS7")), null)));
    assertEquals(expected(), encodings(CertStreamParser.parseCertStream(
        new ByteArrayInputStream(path.getEncoded("PkiPath")), null)));
  }

  @Test
  public void derSingleCertificateIsReadAndGarbageIsNotACertificate() throws Exception {
    Set parsed = CertStreamParser.parseCertStream(new ByteArrayInputStream(root.getEncoded()), null);
    assertEquals(1, parsed.size());
    assertEquals(Arrays.toString(root.getEncoded()), encodings(parsed).iterator().next());

    try {
      // Five bytes that are no certificate must raise CertificateException rather than yield an
      // empty set.
      CertStreamParser.parseCertStream(new ByteArrayInputStream(new byte[] {0x30, 0x03, 0x02, 0x01, 0x05}), null);
      fail("garbage parsed as certificates");
    } catch (CertificateException expected) {
    }
  }
}
