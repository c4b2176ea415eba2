/*
 * Issues a small PKI with Bouncy Castle once for the class and checks that the iaik.x509 classes
 * read the same DER into the expected values. makePki fills the static keys, a CA certificate, a
 * certificate for Alice (serial 4711) and a CRL revoking serials 99 and 4711; the tests only read
 * them. Each test parses Bouncy Castle encodings with iaik classes, then checks fields, decoded
 * extensions and signatures with the right and the wrong key. The OCSP test also goes the other
 * way: a request built with iaik classes must be read by Bouncy Castle to the same certificate ID
 * and nonce.
 */
package iaik.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.Name;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V2Form;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.stream.RevokedCertificatesCRLListener;
import iaik.x509.stream.X509CRLStream;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The X.509 part of the IAIK stand-in on data made here with Bouncy Castle (the PKI and CMS parts
 * that use it do not build yet): certificates, CRLs (whole and streamed), attribute certificates
 * and OCSP.
 */
public class IaikX509StandInTest {

  /**
   * One day in milliseconds (24 × 60 × 60 × 1000), used for every validity period and the CRL's
   * next update.
   */
  private static final long DAY = 86400000L;

  /**
   * Set once by makePki and read by all tests; caKeys signs the CA, Alice's certificate, the CRL,
   * the attribute certificate and the OCSP response, while eeKeys is the wrong key in the verify
   * checks.
   */
  private static KeyPair caKeys;
  private static KeyPair eeKeys;
  private static X509CertificateHolder ca;
  private static X509CertificateHolder ee;
  private static X509CRLHolder crl;

  /**
   * Runs once before any test, so the two 2048-bit RSA key pairs are generated only once for the
   * class.
   */
  @BeforeClass
  public static void makePki() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    caKeys = kpg.generateKeyPair();
    eeKeys = kpg.generateKeyPair();
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    Date now = new Date();
    // The same name is subject and issuer of the CA, making it self-signed, and also issuer of
    // Alice's certificate and of the CRL.
    X500Name caName = new X500Name("CN=Test CA,O=Stand-in,C=AT");
    X509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
        new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), caName, caKeys.getPublic());
    // BasicConstraints(1) means cA true with a path length of 1, read back through ca() and
    // getPathLenConstraint().
    cb.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(1));
    // Critical key usage with keyCertSign and cRLSign; the iaik constants of the same names must
    // combine to the same get() value.
    cb.addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(
        org.bouncycastle.asn1.x509.KeyUsage.keyCertSign | org.bouncycastle.asn1.x509.KeyUsage.cRLSign));
    // The subject key identifier comes from the CA's public key; Alice's authority key identifier
    // is built from the CA certificate and must carry the same bytes.
    cb.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(caKeys.getPublic()));
    ca = cb.build(signer(caKeys));

    // Serial 4711 is the one revoked on the CRL and asked about in the OCSP request.
    X509v3CertificateBuilder eb = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(4711),
        new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), new X500Name("CN=Alice,O=Stand-in,C=AT"),
        eeKeys.getPublic());
    // BasicConstraints(false) encodes cA false and is non-critical, so key usage is Alice's only
    // critical extension, which hasUnsupportedCriticalExtension must accept.
    eb.addExtension(Extension.basicConstraints, false, new org.bouncycastle.asn1.x509.BasicConstraints(false));
    eb.addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(
        org.bouncycastle.asn1.x509.KeyUsage.digitalSignature | org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment));
    eb.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca));
    // This rfc822Name is what getEmailAddresses must return.
    eb.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, "alice@example.org")));
    // One distribution point with only a URI as full name and no reasons or CRL issuer, so the
    // decoded enumeration has exactly one element.
    eb.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] {
        new org.bouncycastle.asn1.x509.DistributionPoint(new DistributionPointName(new GeneralNames(
            new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ca.crl"))), null, null)}));
    ee = eb.build(signer(caKeys));

    X509v2CRLBuilder rb = new X509v2CRLBuilder(caName, now);
    rb.setNextUpdate(new Date(now.getTime() + DAY));
    // Serial 99 matches no certificate made here, so only the 4711 entry is ever found;
    // certificateHold is reason code 6, which the entry's ReasonCode must return.
    rb.addCRLEntry(BigInteger.valueOf(99), now, CRLReason.keyCompromise);
    rb.addCRLEntry(BigInteger.valueOf(4711), now, CRLReason.certificateHold);
    // CRL number 17, read back from the streamed parse.
    rb.addExtension(Extension.cRLNumber, false, new ASN1Integer(17));
    // Arguments in order: no distribution point, onlyContainsUserCerts true, onlyContainsCACerts
    // false, onlySomeReasons keyCompromise and certificateHold, indirectCRL false,
    // onlyContainsAttributeCerts false.
    rb.addExtension(Extension.issuingDistributionPoint, true, new org.bouncycastle.asn1.x509.IssuingDistributionPoint(
        null, true, false, new ReasonFlags(ReasonFlags.keyCompromise | ReasonFlags.certificateHold), false, false));
    crl = rb.build(signer(caKeys));
  }

  private static ContentSigner signer(KeyPair keys) throws Exception {
    return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
  }

  @Test
  public void certificateIsReadWithItsExtensionsAndSignature() throws Exception {
    X509Certificate caCert = new X509Certificate(ca.getEncoded());
    X509Certificate cert = new X509Certificate(new ByteArrayInputStream(ee.getEncoded()));

    // The issuer is compared as a Name built from the CA subject's DER, not as a string.
    assertEquals(new Name(ca.getSubject().getEncoded()), cert.getIssuerDN());
    assertTrue(((Name) cert.getSubjectDN()).getName().contains("Alice"));
    assertEquals(BigInteger.valueOf(4711), cert.getSerialNumber());

    // getExtension decodes the extension with the given OID into its typed class, so the cast must
    // match the OID.
    BasicConstraints caBc = (BasicConstraints) caCert.getExtension(BasicConstraints.oid);
    assertTrue(caBc.ca());
    assertEquals(1, caBc.getPathLenConstraint());
    assertFalse(((BasicConstraints) cert.getExtension(BasicConstraints.oid)).ca());
    KeyUsage caUsage = (KeyUsage) caCert.getExtension(KeyUsage.oid);
    assertTrue(caUsage.isCritical());
    assertTrue(caUsage.isSet(KeyUsage.keyCertSign));
    assertEquals(KeyUsage.keyCertSign | KeyUsage.cRLSign, caUsage.get());
    assertFalse(((KeyUsage) cert.getExtension(KeyUsage.oid)).isSet(32));
    // Alice's authority key identifier must hold the CA's subject key identifier bytes, tying the
    // two certificates together.
    assertArrayEquals(((SubjectKeyIdentifier) caCert.getExtension(SubjectKeyIdentifier.oid)).get(),
        ((AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid)).getKeyIdentifier());
    Enumeration<?> dps = ((CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid)).getDistributionPoints();
    assertTrue(dps.nextElement() instanceof DistributionPoint);
    assertFalse(dps.hasMoreElements());
    assertArrayEquals(new String[] {"alice@example.org"}, cert.getEmailAddresses());
    // An extension the certificate lacks gives null rather than an exception.
    assertNull(cert.getExtension(IssuingDistributionPoint.oid));
    assertFalse(cert.hasUnsupportedCriticalExtension());

    cert.verify(caKeys.getPublic());
    // The CA is self-signed, so verify() without a key is expected to succeed.
    caCert.verify();
    try {
      // The wrong key must fail with SignatureException in particular; any other exception ends
      // the test as an error.
      cert.verify(eeKeys.getPublic());
      fail("verified with the wrong key");
    } catch (SignatureException expected) {
      // wrong key
    }
  }

  @Test
  public void brokenOrUnknownCriticalExtensionsAreReported() throws Exception {
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Broken"), BigInteger.TEN,
        new Date(), new Date(System.currentTimeMillis() + DAY), new X500Name("CN=Broken"), eeKeys.getPublic());
    // The critical basic constraints hold an OCTET STRING instead of a SEQUENCE, so they cannot be
    // decoded.
    b.addExtension(Extension.basicConstraints, true, new DEROctetString(new byte[] {1, 2, 3}));
    // A critical extension under an OID that iaik must keep as an UnknownExtension.
    b.addExtension(new ASN1ObjectIdentifier("1.2.3.4.5"), true, new ASN1Integer(5));
    // Parsing the certificate must still succeed; the bad extensions show only through
    // hasUnsupportedCriticalExtension and getExtension.
    X509Certificate cert = new X509Certificate(b.build(signer(eeKeys)).getEncoded());
    assertTrue(cert.hasUnsupportedCriticalExtension());
    assertTrue(cert.getExtension(new ObjectID("1.2.3.4.5")) instanceof UnknownExtension);
    try {
      // Decoding happens on request and fails with X509ExtensionInitException carrying the
      // critical flag and the OID.
      cert.getExtension(BasicConstraints.oid);
      fail("broken extension decoded");
    } catch (X509ExtensionInitException expected) {
      assertTrue(expected.isCriticalExtension());
      assertEquals(BasicConstraints.oid, expected.getExtensionID());
    }
  }

  @Test
  public void crlListsTheRevokedCertificateWholeAndStreamed() throws Exception {
    X509Certificate cert = new X509Certificate(ee.getEncoded());
    X509CRL iaikCrl = new X509CRL(crl.getEncoded());
    iaikCrl.verify(caKeys.getPublic());
    // containsCertificate returns the entry for Alice's serial 4711, and null for the CA
    // certificate, whose serial 1 is not listed.
    RevokedCertificate rc = iaikCrl.containsCertificate(cert);
    assertNotNull(rc);
    assertEquals(6, ((ReasonCode) rc.getExtension(ReasonCode.oid)).getReasonCode());
    // The entry has no certificate issuer extension, so null is returned.
    assertNull(rc.getCertificateIssuer());
    assertNull(iaikCrl.containsCertificate(new X509Certificate(ca.getEncoded())));
    IssuingDistributionPoint idp = (IssuingDistributionPoint) iaikCrl.getExtension(IssuingDistributionPoint.oid);
    assertTrue(idp.getOnlyContainsUserCerts());
    assertFalse(idp.getIndirectCRL());
    assertEquals(2 | 64, idp.getReasonFlags()); // keyCompromise (bit 1), certificateHold (bit 6)

    // The listener gets the certificates to look for and the key to check the CRL signature with;
    // X509CRLStream feeds it while parsing.
    RevokedCertificatesCRLListener listener =
        new RevokedCertificatesCRLListener(new X509Certificate[] {cert}, caKeys.getPublic());
    new X509CRLStream(listener).parse(new ByteArrayInputStream(crl.getEncoded()));
    // Keyed by the certificate passed in; serial 99 matches none of them, so one entry is kept.
    Map<?, ?> revoked = listener.getRevokedCertificates();
    assertEquals(1, revoked.size());
    assertEquals(BigInteger.valueOf(4711), ((RevokedCertificate) revoked.get(cert)).getSerialNumber());
    assertTrue(listener.isVerified());
    // 1 is the version field value of a v2 CRL, which X509v2CRLBuilder writes.
    assertEquals(1, listener.getVersion());
    assertEquals(17, ((CRLNumber) listener.getExtensions().getExtension(CRLNumber.oid)).getCRLNumber().intValue());
    assertFalse(listener.getExtensions().hasUnsupportedCriticalExtension());

    RevokedCertificatesCRLListener wrongKey =
        new RevokedCertificatesCRLListener(new X509Certificate[] {cert}, eeKeys.getPublic());
    // A wrong key does not make parse throw; it only leaves isVerified false.
    new X509CRLStream(wrongKey).parse(new ByteArrayInputStream(crl.getEncoded()));
    assertFalse(wrongKey.isVerified());
  }

  @Test
  public void attributeCertificateIsReadFromACertificateSetElement() throws Exception {
    // The holder is Alice's certificate, the issuer the CA's name, serial 77, valid for one day
    // from now.
    X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
        new AttributeCertificateHolder(ee), new AttributeCertificateIssuer(ca.getSubject()), BigInteger.valueOf(77),
        new Date(), new Date(System.currentTimeMillis() + DAY));
    b.addAttribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.10.4"), new DERUTF8String("member"));
    byte[] encoded = b.build(signer(caKeys)).getEncoded();
    // as an element [2] IMPLICIT of a CMS CertificateSet
    encoded[0] = (byte) 0xa2;
    // 0xa2 is a constructed context-specific tag [2]; the length and content stay as Bouncy Castle
    // wrote them.
    DerInputStream set = new DerInputStream(new ByteArrayInputStream(encoded));
    // readContextSpecific is given 16, the universal tag number of SEQUENCE, and must return the
    // context tag number 2; AttributeCertificate then reads on from the same stream.
    assertEquals(2, set.readContextSpecific(16));
    AttributeCertificate ac = new AttributeCertificate(set);

    assertEquals(2, ac.getVersion());
    assertEquals(BigInteger.valueOf(77), ac.getSerialNumber());
    // Bouncy Castle encodes an issuer built from a bare name as a V2Form, so form 2 is read and
    // the cast holds.
    assertEquals(2, ac.getIssuer().getVForm());
    assertNotNull(((V2Form) ac.getIssuer()).getIssuerName());
    ac.verify(caKeys.getPublic());
    try {
      ac.verify(eeKeys.getPublic());
      fail("verified with the wrong key");
    } catch (SignatureException expected) {
      // wrong key
    }
  }

  @Test
  public void ocspRequestAndResponseRoundTripWithBouncyCastle() throws Exception {
    X509Certificate caCert = new X509Certificate(ca.getEncoded());
    X509Certificate cert = new X509Certificate(ee.getEncoded());
    // The CertID hashes the issuer name and the CA's public key with SHA-1 and adds Alice's
    // serial.
    ReqCert reqCert = new ReqCert(ReqCert.certID,
        new CertID(AlgorithmID.getAlgorithmID("SHA"), (Name) cert.getIssuerDN(), caCert.getPublicKey(), cert.getSerialNumber()));
    OCSPRequest request = new OCSPRequest();
    // The nonce is itself a DER OCTET STRING of four bytes (tag 0x04, length 4); the check below
    // shows setNonce uses these bytes unchanged as the extension value.
    byte[] nonce = {0x04, 0x04, 1, 2, 3, 4};
    request.setNonce(nonce);
    request.setRequestList(new Request[] {new Request(reqCert)});

    OCSPReq bcReq = new OCSPReq(request.getEncoded());
    CertificateID expected = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
        ca, BigInteger.valueOf(4711));
    // CertificateID.equals compares hash algorithm, issuer name hash, issuer key hash and serial,
    // so iaik must hash the same bytes as Bouncy Castle.
    assertTrue(expected.equals(bcReq.getRequestList()[0].getCertID()));
    assertArrayEquals(nonce, bcReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets());

    // A responder ID by name, the CA subject, which byName() and isResponderIdFor check below.
    BasicOCSPRespBuilder rb = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
    // Revoked one second ago for keyCompromise, reason code 1; certStatus 1 is the revoked choice
    // of CertStatus.
    rb.addResponse(expected, new RevokedStatus(new Date(System.currentTimeMillis() - 1000), CRLReason.keyCompromise));
    // The request's nonce extension is echoed, so getNonce must return the same bytes.
    rb.setResponseExtensions(new org.bouncycastle.asn1.x509.Extensions(bcReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
    // SUCCESSFUL is status 0; the CA certificate is included, so getCertificates()[0] is the CA.
    byte[] encoded = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
        rb.build(signer(caKeys), new X509CertificateHolder[] {ca}, new Date())).getEncoded();

    OCSPResponse response = new OCSPResponse(new ByteArrayInputStream(encoded));
    assertEquals(0, response.getResponseStatus());
    // Re-encoding the parsed response must give exactly the received bytes.
    assertArrayEquals(encoded, response.getEncoded());
    BasicOCSPResponse basic = (BasicOCSPResponse) response.getResponse();
    assertEquals(BasicOCSPResponse.responseType, basic.getResponseType());
    // The response is looked up by the same ReqCert that went into the request.
    SingleResponse single = basic.getSingleResponse(reqCert);
    assertEquals(1, single.getCertStatus().getCertStatus());
    assertEquals(1, single.getCertStatus().getRevokedInfo().getRevocationReason().getReasonCode());
    assertArrayEquals(nonce, basic.getNonce());
    assertTrue(basic.getResponderID().byName());
    // The responder name matches the CA's subject but not Alice's.
    assertTrue(basic.getResponderID().isResponderIdFor(basic.getCertificates()[0]));
    assertFalse(basic.getResponderID().isResponderIdFor(cert));

    // A tryLater response carries no responseBytes, so getResponse gives null.
    OCSPResp failed = new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null);
    OCSPResponse tryLater = new OCSPResponse(new ByteArrayInputStream(failed.getEncoded()));
    assertEquals("tryLater", tryLater.getResponseStatusName());
    assertNull(tryLater.getResponse());
  }
}
