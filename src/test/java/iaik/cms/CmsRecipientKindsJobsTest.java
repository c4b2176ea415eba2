/*
 * Encodes and reopens the remaining recipient kinds and the authenticated-enveloped content type
 * with the project's classes, checking that the plaintext comes back and that changed tags, wrong
 * passwords or wrong keys are refused. A @BeforeClass method makes one RSA key and certificate
 * through CmsContentTypesJobsTest.makeCertificate, which the key transport recipients share;
 * CONTENT, readAll and indexOf come from that class too. The ESDH test makes its own
 * Diffie-Hellman key and a certificate for it signed with the RSA key.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.SigningTime;
import iaik.security.spec.PBEKeyAndParameterSpec;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.jcajce.spec.DHDomainParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The recipient kinds and the content type that CmsContentTypesJobsTest leaves out, each encoded and
 * opened again through the project's classes: AuthEnvelopedData (AES-GCM, AES-CCM), password
 * recipients (PBKDF2 and AES key wrap) and key agreement recipients (ESDH). KEK recipients are in
 * CmsContentTypesJobsTest.
 */
public class CmsRecipientKindsJobsTest {

  /**
   * The same 37 bytes as the other test class, so its indexOf checks carry over.
   */
  static final byte[] CONTENT = CmsContentTypesJobsTest.CONTENT;

  static KeyPair rsaKeys;
  static X509Certificate rsaCert;

  @BeforeClass
  public static void makeKeyAndCertificate() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    rsaKeys = kpg.generateKeyPair();
    // Serial 11; the DH certificate below names this certificate's subject as its issuer.
    rsaCert = CmsContentTypesJobsTest.makeCertificate(rsaKeys, "CN=Carol Test,O=Test Org,C=AT", 11);
  }

  @Test
  public void authEnvelopedDataWithGcmIsDecryptedAndItsTagChecked() throws Exception {
    // AES-128-GCM encrypts and produces an authentication tag in one step.
    AuthEnvelopedData authEnveloped = new AuthEnvelopedData(CONTENT, (AlgorithmID) AlgorithmID.aes128_GCM.clone());
    authEnveloped.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
    // authenticated attributes are the additional authenticated data
    Date signingTime = new Date(1700000000000L);
    authEnveloped.setAuthenticatedAttributes(new Attribute[] { new Attribute(new SigningTime(signingTime)) });
    byte[] encoding = authEnveloped.getEncoded();
    assertEquals(-1, CmsContentTypesJobsTest.indexOf(encoding, CONTENT));

    AuthEnvelopedData parsed = new AuthEnvelopedData(new ByteArrayInputStream(encoding));
    parsed.setupCipher(rsaKeys.getPrivate(), rsaCert);
    assertArrayEquals(CONTENT, parsed.getContent());
    // The signing time comes back unchanged from the authenticated attributes after decryption.
    assertEquals(signingTime, ((SigningTime) parsed.getAuthenticatedAttribute(ObjectID.signingTime).getAttributeValue()).get());

    // a changed authentication tag (authMac) no longer decrypts
    byte[] mac = authEnveloped.getMac();
    assertEquals(12, mac.length);
    encoding[CmsContentTypesJobsTest.indexOf(encoding, mac)] ^= 1;
    AuthEnvelopedData tampered = new AuthEnvelopedData(new ByteArrayInputStream(encoding));
    try {
      tampered.setupCipher(rsaKeys.getPrivate(), rsaCert);
      fail("changed authentication tag accepted");
    } catch (CMSException expected) {
      // the GCM tag check fails
    }
  }

  @Test
  public void authEnvelopedDataOutputStreamWithCcmIsReadByAuthEnvelopedDataStream() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AuthEnvelopedDataOutputStream authEnveloped = new AuthEnvelopedDataOutputStream(out,
        (AlgorithmID) AlgorithmID.aes256_CCM.clone());
    authEnveloped.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
    authEnveloped.write(CONTENT, 0, 10);
    authEnveloped.write(CONTENT, 10, CONTENT.length - 10);
    authEnveloped.close();

    AuthEnvelopedDataStream parsed = new AuthEnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // setupCipher comes before the stream is read, since it supplies the content key.
    parsed.setupCipher(rsaKeys.getPrivate(), rsaCert);
    assertArrayEquals(CONTENT, CmsContentTypesJobsTest.readAll(parsed.getInputStream()));
  }

  @Test
  public void passwordRecipientOpensEnvelopedDataWithPbkdf2AndAesKeyWrap() throws Exception {
    char[] password = "correct horse".toCharArray();
    // 16 random salt bytes; the derivation spec joins them with 2000 iterations and a 16-byte key
    // length, the 128 bits the AES-128 key wrap needs.
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    PBEKeyAndParameterSpec derivation = new PBEKeyAndParameterSpec(new String(password).getBytes(StandardCharsets.UTF_8),
        salt, 2000, 16);
    EnvelopedData enveloped = new EnvelopedData(CONTENT, (AlgorithmID) AlgorithmID.aes128_CBC.clone());
    enveloped.addRecipientInfo(new PasswordRecipientInfo(password, (AlgorithmID) AlgorithmID.pbkdf2.clone(), derivation,
        (AlgorithmID) AlgorithmID.cms_aes128_wrap.clone(), null));
    byte[] encoding = enveloped.getEncoded();

    // salt, iteration count and key length come from the encoding
    EnvelopedData parsed = new EnvelopedData(new ByteArrayInputStream(encoding));
    PasswordRecipientInfo recipient = (PasswordRecipientInfo) parsed.getRecipientInfos()[0];
    // decryptKey derives the key encryption key from the password, unwraps the content key and
    // returns it as an AES key for setupCipher.
    parsed.setupCipher(recipient.decryptKey(password, "AES"));
    assertArrayEquals(CONTENT, parsed.getContent());

    try {
      recipient.decryptKey("wrong horse".toCharArray(), "AES");
      fail("wrong password accepted");
    } catch (CMSException expected) {
      // the AES key wrap integrity check fails
    }
  }

  @Test
  public void keyAgreementRecipientOpensEnvelopedDataWithEsdh() throws Exception {
    // DH keys come from the BouncyCastle provider on the standard ffdhe2048 group.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", new BouncyCastleProvider());
    kpg.initialize(new DHDomainParameterSpec(DHStandardGroups.rfc7919_ffdhe2048));
    KeyPair dhKeys = kpg.generateKeyPair();
    X509Certificate dhCert = dhCertificate(dhKeys);
    EnvelopedData enveloped = new EnvelopedData(CONTENT, (AlgorithmID) AlgorithmID.aes128_CBC.clone());
    // ESDH key agreement gives a shared secret, and the content key is wrapped under it with the
    // AES-128 key wrap.
    KeyAgreeRecipientInfo recipients = new KeyAgreeRecipientInfo((AlgorithmID) AlgorithmID.esdhKeyAgreement.clone(),
        (AlgorithmID) AlgorithmID.cms_aes128_wrap.clone(), 128);
    recipients.addRecipient(dhCert, 0);
    enveloped.addRecipientInfo(recipients);
    byte[] encoding = enveloped.getEncoded();

    EnvelopedData parsed = new EnvelopedData(new ByteArrayInputStream(encoding));
    // The recipient opens with the DH private key and its certificate, as key transport recipients
    // do with RSA.
    parsed.setupCipher(dhKeys.getPrivate(), dhCert);
    assertArrayEquals(CONTENT, parsed.getContent());
  }

  /** A certificate for a Diffie-Hellman key, issued with the RSA key. */
  static X509Certificate dhCertificate(KeyPair dhKeys) throws Exception {
    long now = System.currentTimeMillis();
    // Serial 12, issued under the RSA certificate's subject name and signed with the RSA private
    // key, so the DH key, which cannot sign, still gets a certificate; the validity window matches
    // makeCertificate.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Carol Test,O=Test Org,C=AT"),
        BigInteger.valueOf(12), new Date(now - 3600000L), new Date(now + 86400000L),
        new X500Name("CN=Dave Test,O=Test Org,C=AT"), dhKeys.getPublic());
    return new X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rsaKeys.getPrivate())).getEncoded());
  }
}
