/*
 * Builds each CMS content type with the project's classes, encodes it, parses the bytes back and
 * checks that the content comes out unchanged and that signatures, MACs and digests are checked.
 * The @BeforeClass method registers the IAIK provider and makes one RSA key and self-signed
 * certificate in static fields, which signer() and most tests share; tests needing another key
 * make their own with makeCertificate. Several tests flip one bit of the content inside an
 * encoding, found with indexOf, and expect the check to fail, while an indexOf result of -1 shows
 * that encrypted or detached output holds no plaintext. CmsRecipientKindsJobsTest reuses CONTENT,
 * makeCertificate, readAll and indexOf.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CMS content types, each encoded and parsed back through the project's own classes, with
 * an RSA key and certificate made here.
 */
public class CmsContentTypesJobsTest {

  /**
   * 37 ASCII bytes with CRLF line ends; stream tests split it into 10 and 27 bytes, and indexOf
   * looks for this exact run inside implicit encodings.
   */
  static final byte[] CONTENT = "Quarterly report, draft 3\r\nline two\r\n".getBytes(StandardCharsets.US_ASCII);

  /**
   * Set once in makeKeyAndCertificate before any test runs; the tests only read them.
   */
  static KeyPair rsaKeys;
  static X509Certificate rsaCert;

  @BeforeClass
  public static void makeKeyAndCertificate() throws Exception {
    IAIK.addAsProvider(); // as a user of the library does first: SecurityProvider asks "IAIK" for RawECDSA
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    rsaKeys = kpg.generateKeyPair();
    rsaCert = makeCertificate(rsaKeys, "CN=Alice Test,O=Test Org,C=AT", 1);
  }

  /** A self-signed certificate (with SubjectKeyIdentifier) as the project's X509Certificate. */
  public static X509Certificate makeCertificate(KeyPair keys, String dn, long serial) throws Exception {
    X500Name name = new X500Name(dn);
    // Validity runs from one hour (3600000 ms) before creation to one day (86400000 ms) after, so
    // the certificate is already valid while the tests run.
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial),
        new Date(now - 3600000L), new Date(now + 86400000L), name, keys.getPublic());
    // Non-critical SubjectKeyIdentifier derived from the public key.
    builder.addExtension(Extension.subjectKeyIdentifier, false,
        new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
    // Self-signed: the same name is issuer and subject and the key's own private half signs; an
    // "EC" key gets SHA256withECDSA, any other SHA256withRSA.
    byte[] der = builder.build(new JcaContentSignerBuilder(keys.getPublic().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA").build(keys.getPrivate())).getEncoded();
    // The BouncyCastle certificate is carried over as DER and parsed into the project's
    // X509Certificate, the type the CMS classes take.
    return new X509Certificate(der);
  }

  public static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int n;
    // Copies in 1024-byte chunks until read gives no more bytes; for the stream classes this full
    // read is also what runs the digest or decryption over the content.
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Makes a new SignerInfo per call, naming the signer by issuer and serial number, with a SHA-256
   * digest and RSA signature; the static AlgorithmID constants are cloned so each SignerInfo holds
   * its own instance.
   */
  static SignerInfo signer() {
    return new SignerInfo(new IssuerAndSerialNumber(rsaCert), (AlgorithmID) AlgorithmID.sha256.clone(),
        (AlgorithmID) AlgorithmID.rsaEncryption.clone(), rsaKeys.getPrivate());
  }

  @Test
  public void signedDataIsEncodedAndVerified() throws Exception {
    // IMPLICIT puts the content inside the encoding, which is what lets indexOf find it below.
    SignedData signedData = new SignedData(CONTENT, SignedData.IMPLICIT);
    signedData.setCertificates(new Certificate[] { rsaCert });
    signedData.addSignerInfo(signer());
    byte[] encoding = signedData.getEncoded();

    SignedData parsed = new SignedData(new ByteArrayInputStream(encoding));
    // verify(0) checks signer 0 and returns the signer's certificate, here equal to rsaCert.
    assertEquals(rsaCert, parsed.verify(0));
    assertArrayEquals(CONTENT, parsed.getContent());

    // a changed content byte no longer verifies
    int pos = indexOf(encoding, CONTENT);
    // Flipping the low bit of the first content byte changes the content digest; the catch takes
    // any CMSSignatureException, whichever check fails.
    encoding[pos] ^= 1;
    SignedData tampered = new SignedData(new ByteArrayInputStream(encoding));
    try {
      tampered.verify(0);
      fail("tampered content verified");
    } catch (CMSSignatureException expected) {
      // InvalidContentHashException or InvalidSignatureValueException
    }
  }

  @Test
  public void signedAttributeAddedAfterEncodingIsSignedAgain() throws Exception {
    SignedData signedData = new SignedData(CONTENT, SignedData.IMPLICIT);
    signedData.setCertificates(new Certificate[] { rsaCert });
    SignerInfo signer = signer();
    signer.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.cms_data)));
    signedData.addSignerInfo(signer);
    // This first getEncoded signs with only the content type attribute; the signing time added
    // next has to be covered by a new signature on the second getEncoded, or the verify below
    // fails.
    signedData.getEncoded();
    signer.addSignedAttribute(new Attribute(new SigningTime(new Date(1700000000000L))));

    SignedData parsed = new SignedData(new ByteArrayInputStream(signedData.getEncoded()));
    assertEquals(rsaCert, parsed.verify(0));
  }

  @Test
  public void ecdsaSignerWithoutSignedAttributesIsVerified() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
    // A 256-bit EC key with ecdsa_With_SHA256 and no signed attributes added; the parsed signer
    // reports an empty attribute array, not null.
    kpg.initialize(256);
    KeyPair ecKeys = kpg.generateKeyPair();
    X509Certificate ecCert = makeCertificate(ecKeys, "CN=Erin Test,O=Test Org,C=AT", 5);
    SignedData signedData = new SignedData(CONTENT, SignedData.IMPLICIT);
    signedData.setCertificates(new Certificate[] { ecCert });
    signedData.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(ecCert), (AlgorithmID) AlgorithmID.sha256.clone(),
        (AlgorithmID) AlgorithmID.ecdsa_With_SHA256.clone(), ecKeys.getPrivate()));
    byte[] encoding = signedData.getEncoded();

    SignedData parsed = new SignedData(new ByteArrayInputStream(encoding));
    assertEquals(0, parsed.getSignerInfos()[0].getSignedAttributes().length);
    assertEquals(ecCert, parsed.verify(0));
  }

  @Test
  public void signedDataStreamIsWrittenAndVerifiedWhileReading() throws Exception {
    // The content comes from an input stream, and IMPLICIT writes it into the output.
    SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream(CONTENT), SignedDataStream.IMPLICIT);
    signedData.setCertificates(new Certificate[] { rsaCert });
    signedData.addSignerInfo(signer());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    signedData.writeTo(out, 16);

    SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The content is read to its end before verify, because the stream form computes the digest
    // while the content is read.
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
    assertEquals(rsaCert, parsed.verify(0));
  }

  @Test
  public void detachedSignedDataStreamMadeWithDigestAlgorithmsIsVerified() throws Exception {
    // Passing only digest algorithms leaves the content out of the encoding, as the -1 from
    // indexOf below confirms.
    SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream(CONTENT),
        new AlgorithmID[] { (AlgorithmID) AlgorithmID.sha256.clone() });
    signedData.setCertificates(new Certificate[] { rsaCert });
    readAll(signedData.getInputStream()); // the digest is computed while the content is read
    // The signer is added only after the content was read, when its digest exists.
    signedData.addSignerInfo(signer());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    signedData.writeTo(out);
    assertEquals(-1, indexOf(out.toByteArray(), CONTENT));

    SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(ObjectID.cms_data, parsed.getEncapsulatedContentType());
    // The receiver supplies the detached content and reads it through so the digest exists before
    // verify.
    parsed.setInputStream(new ByteArrayInputStream(CONTENT));
    readAll(parsed.getInputStream());
    assertEquals(rsaCert, parsed.verify(0));
  }

  @Test
  public void signedDataOutputStreamInContentInfoIsVerified() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Wrapping the output in a ContentInfoOutputStream of the signed-data type makes the result a
    // ContentInfo, which SignedDataStream parses as well.
    SignedDataOutputStream signedOut = new SignedDataOutputStream(
        new ContentInfoOutputStream(ObjectID.cms_signedData, out), SignedDataOutputStream.IMPLICIT);
    signedOut.setCertificates(new Certificate[] { rsaCert });
    signedOut.addSignerInfo(signer());
    // Two writes of 10 and 27 bytes check that the signature covers content given in pieces.
    signedOut.write(CONTENT, 0, 10);
    signedOut.write(CONTENT, 10, CONTENT.length - 10);
    // out is parsed only after close, which ends the structure.
    signedOut.close();

    SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
    assertEquals(rsaCert, parsed.verify(0));
  }

  @Test
  public void envelopedDataForRsaRecipientIsDecrypted() throws Exception {
    // AES-128-CBC encrypts the content; the key transport recipient gets the content key encrypted
    // with the certificate's RSA public key.
    EnvelopedData enveloped = new EnvelopedData(CONTENT, (AlgorithmID) AlgorithmID.aes128_CBC.clone());
    enveloped.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
    byte[] encoding = enveloped.getEncoded();
    // The encrypted output holds no copy of the plaintext.
    assertEquals(-1, indexOf(encoding, CONTENT));

    EnvelopedData parsed = new EnvelopedData(new ByteArrayInputStream(encoding));
    // setupCipher finds the recipient entry for the certificate and decrypts the content key with
    // the private key, after which getContent returns plaintext.
    parsed.setupCipher(rsaKeys.getPrivate(), rsaCert);
    assertArrayEquals(CONTENT, parsed.getContent());
  }

  @Test
  public void envelopedDataIsOnlyOpenedByItsRecipients() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair bobKeys = kpg.generateKeyPair();
    X509Certificate bobCert = makeCertificate(bobKeys, "CN=Bob Test,O=Test Org,C=AT", 2);
    X509Certificate eveCert = makeCertificate(kpg.generateKeyPair(), "CN=Eve Test,O=Test Org,C=AT", 3);
    // Two key transport recipients share one AES-192 content key, each with its own encrypted
    // copy.
    EnvelopedData enveloped = new EnvelopedData(CONTENT, (AlgorithmID) AlgorithmID.aes192_CBC.clone());
    enveloped.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
    enveloped.addRecipientInfo(new KeyTransRecipientInfo(bobCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
    byte[] encoding = enveloped.getEncoded();

    EnvelopedData forBob = new EnvelopedData(new ByteArrayInputStream(encoding));
    forBob.setupCipher(bobKeys.getPrivate(), bobCert);
    assertArrayEquals(CONTENT, forBob.getContent());

    EnvelopedData forEve = new EnvelopedData(new ByteArrayInputStream(encoding));
    try {
      // This certificate was never added as a recipient, so lookup by certificate fails with this
      // message even though a real recipient's private key is passed.
      forEve.setupCipher(bobKeys.getPrivate(), eveCert);
      fail("opened for a certificate that is no recipient");
    } catch (CMSException expected) {
      assertEquals("No recipient for the given certificate included!", expected.getMessage());
    }
  }

  @Test
  public void envelopedDataOutputStreamIsReadByEnvelopedDataStream() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EnvelopedDataOutputStream enveloped = new EnvelopedDataOutputStream(out, (AlgorithmID) AlgorithmID.aes256_CBC.clone());
    enveloped.setRecipientInfos(new RecipientInfo[] {
        new KeyTransRecipientInfo(rsaCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()) });
    enveloped.write(CONTENT);
    enveloped.close();

    EnvelopedDataStream parsed = new EnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The recipient is read back and matched by issuer and serial number rather than by the
    // certificate object.
    KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) parsed.getRecipientInfos()[0];
    assertEquals(new IssuerAndSerialNumber(rsaCert), recipient.getRecipientIdentifiers()[0]);
    parsed.setupCipher(rsaKeys.getPrivate(), new IssuerAndSerialNumber(rsaCert));
    // The decrypted content is read from the stream after setupCipher has supplied the key.
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
  }

  @Test
  public void envelopedDataForKekRecipient() throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    SecretKey kek = kg.generateKey();
    // Four arbitrary bytes name the key encryption key; the same identifier selects the recipient
    // when opening.
    RecipientKeyIdentifier kekId = new RecipientKeyIdentifier(new SubjectKeyID(new byte[] { 1, 2, 3, 4 }));
    EnvelopedData enveloped = new EnvelopedData(CONTENT, (AlgorithmID) AlgorithmID.aes128_CBC.clone());
    // The AES-128 key wrap protects the content key with a shared secret key instead of a
    // certificate.
    enveloped.addRecipientInfo(new KEKRecipientInfo(kekId, (AlgorithmID) AlgorithmID.cms_aes128_wrap.clone(), kek));
    byte[] encoding = enveloped.getEncoded();

    EnvelopedData parsed = new EnvelopedData(new ByteArrayInputStream(encoding));
    RecipientInfo recipient = parsed.getRecipientInfos()[0];
    assertTrue(recipient instanceof KEKRecipientInfo);
    parsed.setupCipher(kek, kekId);
    assertArrayEquals(CONTENT, parsed.getContent());

    // a wrong key encryption key does not unwrap the content encryption key
    EnvelopedData again = new EnvelopedData(new ByteArrayInputStream(encoding));
    try {
      // A newly generated AES key differs from kek, so the wrapped content key cannot be
      // recovered.
      again.setupCipher(kg.generateKey(), kekId);
      fail("wrong KEK accepted");
    } catch (java.security.InvalidKeyException expected) {
      // unwrap fails the integrity check of the AES key wrap
    }
  }

  @Test
  public void authenticatedDataMacIsVerified() throws Exception {
    // HMAC-SHA256 over the content, kept inside the encoding (IMPLICIT); the MAC key reaches the
    // recipient by RSA key transport.
    AuthenticatedData authData = new AuthenticatedData(ObjectID.cms_data, CONTENT,
        (AlgorithmID) AlgorithmID.hmacWithSHA256.clone(), 256, null, AuthenticatedDataStream.IMPLICIT);
    authData.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
    byte[] encoding = authData.getEncoded();

    AuthenticatedData parsed = new AuthenticatedData(new ByteArrayInputStream(encoding));
    parsed.setupMac(rsaKeys.getPrivate(), rsaCert);
    // setupMac recovers the MAC key; verifyMac then reports the result as a boolean rather than by
    // throwing.
    assertTrue(parsed.verifyMac());
    assertArrayEquals(CONTENT, parsed.getContent());

    // One flipped content bit makes verifyMac return false.
    encoding[indexOf(encoding, CONTENT)] ^= 1;
    AuthenticatedData tampered = new AuthenticatedData(new ByteArrayInputStream(encoding));
    tampered.setupMac(rsaKeys.getPrivate(), rsaCert);
    assertFalse(tampered.verifyMac());
  }

  @Test
  public void digestedDataIsVerified() throws Exception {
    // Only a SHA-256 digest protects the content, with no key; IMPLICIT keeps the content in the
    // encoding.
    DigestedData digested = new DigestedData(ObjectID.cms_data, CONTENT, (AlgorithmID) AlgorithmID.sha256.clone(),
        DigestedDataStream.IMPLICIT);
    byte[] encoding = digested.getEncoded();
    DigestedData parsed = new DigestedData(new ByteArrayInputStream(encoding));
    assertTrue(parsed.verify());
    assertArrayEquals(CONTENT, parsed.getContent());

    encoding[indexOf(encoding, CONTENT)] ^= 1;
    assertFalse(new DigestedData(new ByteArrayInputStream(encoding)).verify());
  }

  @Test
  public void shortFormDigestedDataEncodesAndVerifies() throws Exception {
    // stream, explicit: the digest is written, the content goes by other means
    DigestedDataStream stream = new DigestedDataStream(new ByteArrayInputStream(CONTENT),
        (AlgorithmID) AlgorithmID.sha256.clone());
    // The content is read through before writeTo so the digest is computed; the encoding then
    // holds the digest but not the content.
    readAll(stream.getInputStream());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    stream.writeTo(out);
    byte[] encoding = out.toByteArray();

    // the receiver of explicit content gives it with the algorithm, then parses the encoding
    DigestedData received = new DigestedData(CONTENT, (AlgorithmID) AlgorithmID.sha256.clone());
    received.decode(new ByteArrayInputStream(encoding));
    assertTrue(received.verify());

    byte[] other = CONTENT.clone();
    // One changed bit in the supplied content gives another digest, so verify returns false.
    other[0] ^= 1;
    DigestedData forged = new DigestedData(other, (AlgorithmID) AlgorithmID.sha256.clone());
    forged.decode(new ByteArrayInputStream(encoding));
    assertFalse(forged.verify());
  }

  @Test
  public void encryptedDataIsDecryptedWithKey() throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    SecretKey key = kg.generateKey();
    EncryptedData encrypted = new EncryptedData(CONTENT);
    // The content key is given directly, with no recipient info; the parsed side needs only the
    // key, taking the algorithm from the encoding.
    encrypted.setupCipher((AlgorithmID) AlgorithmID.aes128_CBC.clone(), key, null);
    byte[] encoding = encrypted.getEncoded();
    assertEquals(-1, indexOf(encoding, CONTENT));

    EncryptedData parsed = new EncryptedData(new ByteArrayInputStream(encoding));
    parsed.setupCipher(key);
    assertArrayEquals(CONTENT, parsed.getContent());
  }

  @Test
  public void compressedDataIsDecompressed() throws Exception {
    // 4000 bytes repeating the 37-byte content (108 full copies plus 4 bytes), redundant enough
    // for zlib to bring it under a quarter, 1000 bytes, as asserted.
    byte[] big = new byte[4000];
    for (int i = 0; i < big.length; i++) {
      big[i] = CONTENT[i % CONTENT.length];
    }
    CompressedData compressed = new CompressedData(ObjectID.cms_data, big,
        (AlgorithmID) CMSAlgorithmID.zlib_compress.clone(), CompressedDataStream.IMPLICIT);
    byte[] encoding = compressed.getEncoded();
    assertTrue(encoding.length < big.length / 4);

    CompressedData parsed = new CompressedData(new ByteArrayInputStream(encoding));
    assertArrayEquals(big, parsed.getContent());
  }

  @Test
  public void compressedDataCompressesWithTheCallersProvider() throws Exception {
    // A one-element array lets the anonymous subclass set a flag the test reads, since it can
    // capture only final locals.
    final boolean[] used = new boolean[1];
    SecurityProvider provider = new IaikProvider() {
      @Override
      public byte[] compress(AlgorithmID algorithmId, byte[] data, int operation) throws IOException, NoSuchAlgorithmException {
        used[0] = true;
        return super.compress(algorithmId, data, operation);
      }
    };
    // The result is unused: the flag shows compression already runs in the constructor through the
    // provider passed.
    new CompressedData(ObjectID.cms_data, CONTENT, (AlgorithmID) CMSAlgorithmID.zlib_compress.clone(),
        CompressedDataStream.IMPLICIT, provider);
    assertTrue(used[0]);
  }

  @Test
  public void contentInfoIsEncodedAndParsed() throws Exception {
    // Data wraps the raw bytes under the data content type.
    ContentInfo contentInfo = new ContentInfo(new Data(CONTENT));
    byte[] encoding = contentInfo.getEncoded();

    ContentInfo parsed = new ContentInfo(new ByteArrayInputStream(encoding));
    assertEquals(ObjectID.cms_data, parsed.getContentType());
    assertArrayEquals(CONTENT, ((Data) parsed.getContent()).getData());

    // The same bytes read in stream form yield a DataStream whose content comes from its input
    // stream.
    ContentInfoStream stream = new ContentInfoStream(new ByteArrayInputStream(encoding));
    assertEquals(ObjectID.cms_data, stream.getContentType());
    assertArrayEquals(CONTENT, readAll(((DataStream) stream.getContent()).getInputStream()));
  }

  /**
   * Returns the first offset where part occurs in data, or -1; the bound i + part.length <=
   * data.length keeps every compare in range, so a 37-byte part in 100 bytes tries starts 0 to 63.
   * An empty part matches at 0.
   */
  static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = 0; i + part.length <= data.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (data[i + j] != part[j]) {
          // A mismatch moves straight to the next start offset.
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

}
