/*
 * Runs ESS exchanges over serialised MimeMessages: Alice signs with one extra signed attribute,
 * and the receiving side parses the message and acts on that attribute through SignedReceipt, the
 * mail list agent or a label handler. The receipt tests show when a signed receipt is made, from
 * the receipt request and an optional mailing list layer, and that Alice can verify it and check
 * it against digests she kept. The label tests carry an ESSSecurityLabel in the signer's
 * attributes, once through plain CMS SignedData and once through a SecurityLabelHandler that gates
 * getContent. Another test has the agent decrypt a message sent to the list and re-encrypt it for
 * two members.
 */
package iaik.smime.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.CmsContentTypesJobsTest;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;
import iaik.smime.ess.utils.ESSLayers;
import iaik.smime.ess.utils.EnvelopedESSLayer;
import iaik.smime.ess.utils.KeyStoreDatabase;
import iaik.smime.ess.utils.MLA;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.smime.ess.utils.SenderAndReceiptContentDigest;
import iaik.smime.ess.utils.SignedReceipt;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ESS: a signed message with a receipt request answered by a signed receipt that the sender
 * validates, and a security label checked by a SecurityLabelHandler before the content is read.
 */
public class EssReceiptAndLabelJobsTest {

  /**
   * Ends in CRLF like a MIME text line.
   */
  static final String TEXT = "Please confirm receipt.\r\n";

  static KeyPair aliceKeys;
  static X509Certificate aliceCert;
  static KeyPair bobKeys;
  static X509Certificate bobCert;
  static Session session = Session.getInstance(new Properties());

  @BeforeClass
  public static void makeKeysAndCertificates() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    aliceKeys = kpg.generateKeyPair();
    aliceCert = CmsContentTypesJobsTest.makeCertificate(aliceKeys, "CN=Alice,O=Test Org,C=AT", 11);
    bobKeys = kpg.generateKeyPair();
    bobCert = CmsContentTypesJobsTest.makeCertificate(bobKeys, "CN=Bob,O=Test Org,C=AT", 12);
  }

  /**
   * Each signer uses SHA-256 with RSA and carries content type data and signing time, plus the one
   * attribute under test: the receipt request, content identifier, expansion history or label.
   */
  static SignerInfo aliceSigner(Attribute extra) throws Exception {
    SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(aliceCert), (AlgorithmID) AlgorithmID.sha256.clone(),
        (AlgorithmID) AlgorithmID.rsaEncryption.clone(), aliceKeys.getPrivate());
    signer.setSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)),
        new Attribute(new SigningTime()), extra });
    return signer;
  }

  /**
   * Addresses are set before writing so the parsed copy carries them; the content applies its own
   * headers after setContent.
   */
  static MimeMessage sendAndReceive(SignedContent signed, String from, String to) throws Exception {
    MimeMessage msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress(from));
    msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
    msg.setSubject("ESS test");
    msg.setContent(signed, signed.getContentType());
    signed.setHeaders(msg);
    return writeAndRead(msg);
  }

  /**
   * saveChanges before writeTo updates the headers; the receiver then works only on the parsed
   * bytes.
   */
  static MimeMessage writeAndRead(MimeMessage msg) throws Exception {
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  public void receiptRequestIsAnsweredBySignedReceipt() throws Exception {
    // An eight-byte content identifier names the message; receipts are to go to Alice's address.
    ReceiptRequest request = new ReceiptRequest(new ContentIdentifier(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 }),
        new ReceiptsFrom(0), new String[] { "alice@example.org" });
    SignerInfo aliceSigner = aliceSigner(new Attribute(request));
    SignedContent signed = new SignedContent(true);
    signed.setText(TEXT);
    signed.setCertificates(new Certificate[] { aliceCert });
    signed.addSigner(aliceSigner);
    // Bob's copy is the parsed message, while signed still holds Alice's own signer info for the
    // digests kept below.
    MimeMessage atBob = sendAndReceive(signed, "alice@example.org", "bob@example.org");
    // Alice keeps the digests to validate the receipt later
    SenderAndReceiptContentDigest kept = new SenderAndReceiptContentDigest(signed.getSignerInfos()[0]);

    // the mail list agent resolves the layers of the received message (verifying the signature)
    SignedReceipt signedReceipt = new SignedReceipt(atBob, "bob@example.org");
    // The first receipt address is the one Alice put in her request.
    assertEquals("alice@example.org", signedReceipt.getReceiptsToAddresses()[0]);
    // Bob signs the receipt with his key and certificate, SHA-256 and RSA; the result is a
    // complete MimeMessage for the given session.
    MimeMessage receiptMessage = signedReceipt.createReceiptMessage(bobKeys.getPrivate(),
        new X509Certificate[] { bobCert }, bobCert, (AlgorithmID) AlgorithmID.sha256.clone(),
        (AlgorithmID) AlgorithmID.rsaEncryption.clone(), null, true, session, "Receipt");

    MimeMessage atAlice = writeAndRead(receiptMessage);
    ReceiptContent receipt = (ReceiptContent) atAlice.getContent();
    // verify returns Bob's certificate as signer; validate then checks the receipt against the
    // digests Alice kept, and the test passes only if it does not throw.
    assertEquals(bobCert, receipt.verify());
    kept.validate(receipt);
  }

  @Test
  public void receiptIsRefusedWithoutRequest() throws Exception {
    SignedContent signed = new SignedContent(true);
    signed.setText(TEXT);
    signed.setCertificates(new Certificate[] { aliceCert });
    // The signer has a content identifier but no receipt request, so making a receipt must fail.
    signed.addSigner(aliceSigner(new Attribute(new ContentIdentifier(new byte[] { 1, 2, 3 }))));
    SignedContent received = (SignedContent) sendAndReceive(signed, "alice@example.org", "bob@example.org").getContent();
    try {
      new SignedReceipt(received, null, "bob@example.org");
      fail("receipt created without request");
    } catch (iaik.smime.ess.utils.SignedReceiptException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("No receipt requested"));
    }
  }

  @Test
  public void receiptIsRefusedToSenderOutsideReceiptList() throws Exception {
    // Receipts are requested only from carol, so the same received message yields a receipt for
    // carol and is refused for bob.
    ReceiptRequest request = new ReceiptRequest(new ContentIdentifier(new byte[] { 4, 4, 4, 4 }),
        new ReceiptsFrom(new String[] { "carol@example.org" }), new String[] { "alice@example.org" });
    SignedContent signed = new SignedContent(true);
    signed.setText(TEXT);
    signed.setCertificates(new Certificate[] { aliceCert });
    signed.addSigner(aliceSigner(new Attribute(request)));
    SignedContent received = (SignedContent) sendAndReceive(signed, "alice@example.org", "bob@example.org").getContent();

    // carol's receipt goes to the one address in the request, Alice's.
    assertEquals(1, new SignedReceipt(received, null, "carol@example.org").getReceiptsToAddresses().length);
    try {
      new SignedReceipt(received, null, "bob@example.org");
      fail("receipt created for a sender outside the receipt list");
    } catch (iaik.smime.ess.utils.SignedReceiptException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Recipient not included"));
    }
  }

  @Test
  public void mailListReceiptPolicyDecidesReceiptsTo() throws Exception {
    ReceiptRequest request = new ReceiptRequest(new ContentIdentifier(new byte[] { 7, 7, 7, 7 }),
        new ReceiptsFrom(0), new String[] { "alice@example.org" });
    SignedContent inner = new SignedContent(true);
    inner.setText(TEXT);
    inner.setCertificates(new Certificate[] { aliceCert });
    inner.addSigner(aliceSigner(new Attribute(request)));
    SignedContent received = (SignedContent) sendAndReceive(inner, "alice@example.org", "bob@example.org").getContent();

    // The list is identified by Bob's certificate as issuer and serial; the owner is given as an
    // rfc822 name.
    EntityIdentifier list = new EntityIdentifier(new IssuerAndSerialNumber(bobCert));
    GeneralNames listOwner = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "owner@example.org"));
    // INSTEAD_OF makes the list owner the only receipt address, replacing Alice's.
    SignedContent insteadOf = outerLayer(new MLReceiptPolicy(MLReceiptPolicy.INSTEAD_OF, new GeneralNames[] { listOwner }), list);
    SignedReceipt receipt = new SignedReceipt(received, insteadOf, "bob@example.org");
    assertEquals("owner@example.org", receipt.getReceiptsToAddresses()[0]);
    assertEquals(1, receipt.getReceiptsToAddresses().length);

    // With NONE the list forbids receipts, so the constructor must refuse even though the inner
    // layer requests one.
    SignedContent none = outerLayer(new MLReceiptPolicy(MLReceiptPolicy.NONE, null), list);
    try {
      new SignedReceipt(received, none, "bob@example.org");
      fail("receipt created although the mailing list policy is none");
    } catch (iaik.smime.ess.utils.SignedReceiptException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Mailing list receipt policy is none"));
    }
  }

  /** The outer layer a mailing list adds: signed, with an MLExpansionHistory of one expansion. */
  static SignedContent outerLayer(MLReceiptPolicy policy, EntityIdentifier list) throws Exception {
    // One MLData entry holding the list, the expansion time (now) and the policy; the layer is
    // signed with Alice's key, sent from the list address and parsed, so SignedReceipt reads the
    // policy from a received message.
    MLExpansionHistory history = new MLExpansionHistory(new MLData[] { new MLData(list, new java.util.Date(), policy) });
    SignedContent outer = new SignedContent(true);
    outer.setText(TEXT);
    outer.setCertificates(new Certificate[] { aliceCert });
    outer.addSigner(aliceSigner(new Attribute(history)));
    return (SignedContent) sendAndReceive(outer, "list@example.org", "bob@example.org").getContent();
  }

  @Test
  public void signerWithSecurityLabelIsVerified() throws Exception {
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.99999.1"));
    label.setSecurityClassification(ESSSecurityLabel.SECRET);
    // Plain CMS SignedData with the text embedded and no MIME; the label only rides in the signed
    // attributes and no handler inspects it.
    SignedData signedData = new SignedData(TEXT.getBytes(), SignedData.IMPLICIT);
    signedData.setCertificates(new Certificate[] { aliceCert });
    signedData.addSignerInfo(aliceSigner(new Attribute(label)));
    byte[] encoding = signedData.getEncoded();
    SignedData parsed = new SignedData(new ByteArrayInputStream(encoding));
    // verify(0) checks the first and only signer and returns its certificate.
    assertEquals(aliceCert, parsed.verify(0));
  }

  @Test
  public void mailListAgentOpensEnvelopedMessageAndExpandsItToTwoMembers() throws Exception {
    // Carol's pair comes from a generator left at the provider's default size.
    KeyPair carolKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate carolCert = CmsContentTypesJobsTest.makeCertificate(carolKeys, "CN=Carol,O=Test Org,C=AT", 13);
    EncryptedContent toList = new EncryptedContent();
    toList.setText(TEXT);
    // The message to the list is encrypted only for Bob, who acts as the agent.
    toList.addRecipient(bobCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone());
    toList.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.aes128_CBC.clone(), 128);
    MimeMessage msg = new MimeMessage(session);
    msg.setContent(toList, toList.getContentType());
    toList.setHeaders(msg);

    // the agent (Bob) opens the message with its own key
    KeyStoreDatabase agentKeys = new KeyStoreDatabase();
    // The agent's key store holds Bob's key and certificate under the alias list; resolve uses it
    // to decrypt the enveloped layer.
    agentKeys.addKey(bobKeys.getPrivate(), new Certificate[] { bobCert }, "list");
    MLA mla = new MLA();
    mla.setKeyDatabase(agentKeys);
    ESSLayers layers = mla.resolve(writeAndRead(msg), "m1");
    EnvelopedESSLayer enveloped = (EnvelopedESSLayer) layers.getLayerAtIndex(layers.getIndexOfEnvelopedLayer());
    assertTrue(enveloped.isDecrypted());

    // expand re-encrypts the decrypted content for new recipient infos, Alice and Carol, with
    // AES-128 in CBC mode.
    EncryptedContent expanded = enveloped.expand(null, new RecipientInfo[] {
        new KeyTransRecipientInfo(aliceCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()),
        new KeyTransRecipientInfo(carolCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone()) },
        (AlgorithmID) AlgorithmID.aes128_CBC.clone(), 128);
    MimeMessage out = new MimeMessage(session);
    out.setContent(expanded, expanded.getContentType());
    expanded.setHeaders(out);
    // Each member parses its own copy of the written message and must decrypt it with only its own
    // key and certificate.
    for (Object[] member : new Object[][] { { aliceKeys, aliceCert }, { carolKeys, carolCert } }) {
      EncryptedContent received = (EncryptedContent) writeAndRead(out).getContent();
      received.decryptSymmetricKey(((KeyPair) member[0]).getPrivate(), (X509Certificate) member[1]);
      assertEquals(TEXT, received.getContent());
    }
  }

  @Test
  public void securityLabelHandlerDecidesAccess() throws Exception {
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.99999.1"));
    label.setSecurityClassification(ESSSecurityLabel.SECRET);
    SignedContent signed = new SignedContent(true);
    signed.setText(TEXT);
    signed.setCertificates(new Certificate[] { aliceCert });
    signed.addSigner(aliceSigner(new Attribute(label)));
    MimeMessage msg = new MimeMessage(session);
    msg.setSubject("labelled");
    msg.setContent(signed, signed.getContentType());
    signed.setHeaders(msg);
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    // The bytes are kept so each handler below works on a freshly parsed SignedContent.
    byte[] mail = out.toByteArray();

    // Refuses any classification above CONFIDENTIAL; SECRET is above it, so this label is refused,
    // while a null label passes.
    SecurityLabelHandler upToConfidential = new SecurityLabelHandler() {
      public void processESSSecurityLabel(ESSSecurityLabel securityLabel, SignerInfo[] signerInfos) {
        if (securityLabel != null && securityLabel.getSecurityClassification() > ESSSecurityLabel.CONFIDENTIAL) {
          throw new SecurityLabelException("Access denied: " + securityLabel.getSecurityClassificationName());
        }
      }
    };
    SignedContent denied = (SignedContent) new MimeMessage(session, new ByteArrayInputStream(mail)).getContent();
    denied.setSecurityLabelHandler(upToConfidential);
    try {
      // The handler runs when getContent is called, so the refusal surfaces here as
      // SecurityLabelException naming the classification secret.
      denied.getContent();
      fail("secret content handed out");
    } catch (SecurityLabelException expected) {
      assertEquals("Access denied: secret", expected.getMessage());
    }

    SignedContent allowed = (SignedContent) new MimeMessage(session, new ByteArrayInputStream(mail)).getContent();
    // This handler only checks the classification and returns normally, so getContent hands out
    // the text.
    allowed.setSecurityLabelHandler(new SecurityLabelHandler() {
      public void processESSSecurityLabel(ESSSecurityLabel securityLabel, SignerInfo[] signerInfos) {
        assertEquals(ESSSecurityLabel.SECRET, securityLabel.getSecurityClassification());
      }
    });
    assertEquals(TEXT, allowed.getContent());
  }

}
