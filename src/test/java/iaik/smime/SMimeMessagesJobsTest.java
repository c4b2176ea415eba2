/*
 * Sends S/MIME content through a full MimeMessage round trip: the content object is set on a
 * message, applies its headers, the message is serialised and a new message parsed from the bytes,
 * whose getContent yields the S/MIME class again. Covers opaque and multipart signing, tampering
 * with signed text, RSA key transport and Diffie-Hellman key agreement for two recipients, all
 * resting on one RSA pair made before the tests. A last test checks that
 * PushbackLineInputStream.skip copes with a count beyond the int range.
 */
package iaik.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSSignatureException;
import iaik.cms.CmsContentTypesJobsTest;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.jcajce.spec.DHDomainParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S/MIME messages built into a MimeMessage, written out, read back and verified or decrypted,
 * with the content handlers registered by the package's mailcap.
 */
public class SMimeMessagesJobsTest {

  /**
   * Lines end in CRLF, the MIME line ending, and the content read back is compared with this
   * string exactly.
   */
  static final String TEXT = "Hello Bob,\r\nthe contract is attached.\r\n";

  static KeyPair keys;
  static X509Certificate cert;
  /**
   * Built from empty properties; it only creates and parses messages, nothing is sent.
   */
  static Session session = Session.getInstance(new Properties());

  @BeforeClass
  public static void makeKeyAndCertificate() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    keys = kpg.generateKeyPair();
    // Serial 7 from the shared CMS test helper; the E= attribute puts the sender's mail address
    // into the subject name.
    cert = CmsContentTypesJobsTest.makeCertificate(keys, "CN=Alice Smime,O=Test Org,C=AT,E=alice@example.org", 7);
  }

  static MimeMessage newMessage() throws Exception {
    MimeMessage msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress("alice@example.org"));
    msg.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@example.org"));
    msg.setSubject("S/MIME test");
    return msg;
  }

  /**
   * saveChanges must run before writeTo so the headers match the content; parsing the bytes into a
   * new message makes the reader see only what was written.
   */
  static MimeMessage writeAndRead(MimeMessage msg) throws Exception {
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
  }

  /**
   * setHeaders follows setContent so the S/MIME content sets its own headers on the message;
   * verify returns the signer certificate, which must be the one added.
   */
  private void signedMessageVerifies(boolean opaque) throws Exception {
    MimeMessage msg = newMessage();
    SignedContent signed = new SignedContent(opaque);
    signed.setText(TEXT);
    signed.setCertificates(new Certificate[] { cert });
    signed.addSigner(keys.getPrivate(), cert);
    msg.setContent(signed, signed.getContentType());
    signed.setHeaders(msg);

    MimeMessage read = writeAndRead(msg);
    // Opaque signing wraps the text as application/pkcs7-mime, while the other form is
    // multipart/signed.
    assertTrue(read.getContentType(), read.getContentType().startsWith(opaque ? "application/pkcs7-mime" : "multipart/signed"));
    SignedContent readSigned = (SignedContent) read.getContent();
    assertEquals(cert, readSigned.verify());
    assertEquals(TEXT, readSigned.getContent());
  }

  @Test
  public void opaqueSignedMessageIsReadAndVerified() throws Exception {
    signedMessageVerifies(true);
  }

  @Test
  public void multipartSignedMessageIsReadAndVerified() throws Exception {
    signedMessageVerifies(false);
  }

  @Test
  public void changedMultipartSignedTextFailsVerification() throws Exception {
    MimeMessage msg = newMessage();
    SignedContent signed = new SignedContent(false);
    signed.setText(TEXT);
    signed.setCertificates(new Certificate[] { cert });
    signed.addSigner(keys.getPrivate(), cert);
    msg.setContent(signed, signed.getContentType());
    signed.setHeaders(msg);
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    // The multipart form keeps the text readable in the written mail, so this string replacement
    // changes the signed content and leaves the signature part untouched.
    String mail = out.toString("US-ASCII").replace("contract is attached", "contract is rejected");

    MimeMessage read = new MimeMessage(session, new ByteArrayInputStream(mail.getBytes("US-ASCII")));
    SignedContent readSigned = (SignedContent) read.getContent();
    try {
      readSigned.verify();
      fail("changed text verified");
    } catch (CMSSignatureException expected) {
      // the content digest no longer matches the signed MessageDigest attribute
    }
  }

  @Test
  public void encryptedMessageIsReadAndDecrypted() throws Exception {
    MimeMessage msg = newMessage();
    EncryptedContent encrypted = new EncryptedContent();
    encrypted.setText(TEXT);
    // RSA key transport for the one recipient, then AES-128 in CBC mode for the content; the
    // algorithm constants are passed as clones.
    encrypted.addRecipient(cert, (AlgorithmID) AlgorithmID.rsaEncryption.clone());
    encrypted.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.aes128_CBC.clone(), 128);
    msg.setContent(encrypted, encrypted.getContentType());
    encrypted.setHeaders(msg);

    MimeMessage read = writeAndRead(msg);
    EncryptedContent readEncrypted = (EncryptedContent) read.getContent();
    // The symmetric key must be decrypted with the recipient's private key and certificate before
    // getContent can return the text.
    readEncrypted.decryptSymmetricKey(keys.getPrivate(), cert);
    assertEquals(TEXT, readEncrypted.getContent());
  }

  @Test
  public void keyAgreementRecipientsWithTheSameAlgorithmsShareOneRecipientInfo() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", new BouncyCastleProvider());
    // Both recipients draw keys from the same 2048-bit finite-field group, since key agreement
    // needs a shared group.
    kpg.initialize(new DHDomainParameterSpec(DHStandardGroups.rfc7919_ffdhe2048));
    KeyPair bobKeys = kpg.generateKeyPair();
    X509Certificate bobCert = dhCertificate(bobKeys, 21);
    EncryptedContent encrypted = new EncryptedContent();
    encrypted.setText(TEXT);
    // Two recipients with the same agreement and key wrap algorithms; only Bob's key pair is kept,
    // the other recipient's private key is dropped.
    for (X509Certificate recipient : new X509Certificate[] { dhCertificate(kpg.generateKeyPair(), 20), bobCert }) {
      encrypted.addRecipient(recipient, (AlgorithmID) AlgorithmID.esdhKeyAgreement.clone(),
          (AlgorithmID) AlgorithmID.cms_aes128_wrap.clone(), 128);
    }
    encrypted.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.aes128_CBC.clone(), 128);
    MimeMessage msg = newMessage();
    msg.setContent(encrypted, encrypted.getContentType());
    encrypted.setHeaders(msg);

    EncryptedContent readEncrypted = (EncryptedContent) writeAndRead(msg).getContent();
    // Recipients using the same key agreement and wrap algorithms end up in one RecipientInfo,
    // from which Bob can still unwrap the key.
    assertEquals(1, readEncrypted.getRecipientInfos().length);
    readEncrypted.decryptSymmetricKey(bobKeys.getPrivate(), bobCert);
    assertEquals(TEXT, readEncrypted.getContent());
  }

  /** A certificate for a Diffie-Hellman key, issued with the RSA key. */
  static X509Certificate dhCertificate(KeyPair dhKeys, long serial) throws Exception {
    // Issued under Alice's name and signed with the RSA key from makeKeyAndCertificate, so that
    // setup must have run; the subject is always Bob, so the two recipients differ only in serial
    // and key.
    long now = System.currentTimeMillis();
    return new X509Certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Alice Smime,O=Test Org,C=AT"),
        BigInteger.valueOf(serial), new Date(now - 3600000L), new Date(now + 86400000L),
        new X500Name("CN=Bob Smime,O=Test Org,C=AT"), dhKeys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
  }

  @Test
  public void skipBeyondTheIntRangeSkipsToTheEnd() throws Exception {
    // TEXT is 39 ASCII bytes; after one read, skip(Long.MAX_VALUE) must report exactly the
    // remaining 38, and the next read finds end of stream.
    PushbackLineInputStream in = new PushbackLineInputStream(new ByteArrayInputStream(TEXT.getBytes("US-ASCII")), 64);
    in.read();
    assertEquals(TEXT.length() - 1, in.skip(Long.MAX_VALUE));
    assertEquals(-1, in.read());
  }

}
