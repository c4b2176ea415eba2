/*
 * Builds RSA keys and, from them, X.509 certificates, CRLs and OCSP responses for the PKI tests,
 * each made with Bouncy Castle builders, signed SHA256withRSA and parsed again from its DER bytes
 * into the IAIK type the module reads. Certificate serial numbers and CRL numbers come from one
 * synchronized counter, so no value drawn from it repeats within one JVM. profile configures the
 * module and fills a memory trust store with anchors made by the other methods. Every certificate
 * and CRL carries an authority key identifier computed from the issuer's public key.
 */
package iaik.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/**
 * Makes the keys, certificates, CRLs and OCSP responses the PKI tests need,
 * with Bouncy Castle, and hands them over as the IAIK classes the PKI module reads.
 */
public final class PkiTestCerts {

  /**
   * One day in milliseconds (86,400,000); the long literal 24L keeps the product, and later
   * multiples such as 365 * DAY, in long arithmetic.
   */
  static final long DAY = 24L * 3600 * 1000;

  /**
   * Starts at the clock value when the class loads; nextSerial increments it before each use, so
   * the first value handed out is that time plus one.
   */
  private static long serial = System.currentTimeMillis();

  /**
   * Static helpers only; no instances.
   */
  private PkiTestCerts() {
  }

  /**
   * Configures the PKI module with one memory cert store and returns a profile whose
   * memory trust store (named by id) holds the given anchors.
   */
  static DefaultPKIProfile profile(String trustStoreId, X509Certificate... anchors) throws Exception {
    PKIConfiguration config = new DefaultPKIConfiguration(new iaik.pki.store.certstore.CertStoreParameters[] {
      new GenericCertStoreParameters("pki-test-certs", false, "memory") });
    // The first call initialises the module with a default logger configuration; later calls from
    // tests in the same JVM only reconfigure the existing factory, so profile can be called once
    // per test.
    if (!Configurator.isConfigured()) {
      Configurator.init(config, new DefaultLoggerConfig(), null);
    } else {
      PKIFactory.getInstance().configure(config, null);
    }
    iaik.pki.store.truststore.DefaultTrustStoreProfile trustProfile =
      new iaik.pki.store.truststore.DefaultTrustStoreProfile(trustStoreId, "memory", null);
    iaik.pki.store.truststore.TrustStore trustStore =
      iaik.pki.store.truststore.TrustStoreFactory.getInstance(trustProfile, null);
    // Each anchor goes both into the trust store and into the writeable cert store of the module's
    // cert info store, so it is trusted and also available as a stored certificate.
    for (X509Certificate anchor : anchors) {
      trustStore.addCertificate(anchor, null);
      PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(null).storeCertificate(anchor, null);
    }
    return new DefaultPKIProfile(trustProfile);
  }

  /**
   * A fresh 2048-bit RSA pair on each call; RSA is required because every signature here uses
   * SHA256withRSA.
   */
  static KeyPair keyPair() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    return gen.generateKeyPair();
  }

  /**
   * Synchronized so concurrent callers never get the same value; the pre-increment leaves the
   * field holding the last value handed out.
   */
  static synchronized BigInteger nextSerial() {
    return BigInteger.valueOf(++serial);
  }

  /** A CA certificate (basicConstraints cA, keyCertSign and cRLSign) valid from now-1d to now+days. */
  static X509Certificate ca(String dn, PublicKey key, String issuerDn, KeyPair issuerKeys) throws Exception {
    // Delegates with ca set to true and no CRL or OCSP URL, so CA certificates made here carry
    // neither extension.
    return cert(dn, key, issuerDn, issuerKeys, new Date(System.currentTimeMillis() - DAY),
      new Date(System.currentTimeMillis() + 365 * DAY), true, null, null);
  }

  /**
   * A certificate; crlUrl adds a CRL distribution point, ocspUrl an authority information
   * access entry for an OCSP responder.
   */
  static X509Certificate cert(String dn, PublicKey key, String issuerDn, KeyPair issuerKeys,
      Date notBefore, Date notAfter, boolean ca, String crlUrl, String ocspUrl) throws Exception {
    // The normal case: the signing key and the key named in the authority key identifier belong to
    // the same issuer.
    return cert(dn, key, issuerDn, issuerKeys, issuerKeys.getPrivate(), notBefore, notAfter, ca, crlUrl, ocspUrl);
  }

  /** As above, but signed with signingKey instead of the issuer's key (a forged certificate). */
  static X509Certificate cert(String dn, PublicKey key, String issuerDn, KeyPair issuerKeys, PrivateKey signingKey,
      Date notBefore, Date notAfter, boolean ca, String crlUrl, String ocspUrl) throws Exception {
    // The authority key identifier below is taken from issuerKeys, not from signingKey, so a
    // certificate signed with another key still names the genuine issuer and only its signature
    // fails to match that issuer's key.
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(name(issuerDn), nextSerial(), notBefore,
      notAfter, name(dn), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    // basicConstraints and keyUsage are both critical; a CA gets keyCertSign and cRLSign, an end
    // entity digitalSignature and keyEncipherment.
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
      : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
    b.addExtension(Extension.authorityKeyIdentifier, false,
      utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
    // With crlUrl set, one distribution point whose full name is just that URI, with no reasons
    // and no CRL issuer.
    if (crlUrl != null) {
      GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
      b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
        new DistributionPoint(new DistributionPointName(names), null, null) }));
    }
    // With ocspUrl set, a single access description of type OCSP pointing at the URL.
    if (ocspUrl != null) {
      b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
        new AccessDescription(AccessDescription.id_ad_ocsp,
          new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
    }
    // The Bouncy Castle holder is encoded to DER and parsed again, giving an IAIK certificate over
    // exactly the signed bytes.
    return new X509Certificate(b.build(signer(signingKey)).getEncoded());
  }

  /**
   * A CA certificate like ca(), whose name constraints permit only names below permittedDn
   * and exclude the names below excludedDn.
   */
  static X509Certificate constrainedCa(String dn, PublicKey key, String issuerDn, KeyPair issuerKeys,
      String permittedDn, String excludedDn) throws Exception {
    // Same CA profile as ca() (a day back to a year ahead, critical basicConstraints and
    // keyUsage), built separately because the shared builder path adds no name constraints.
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(name(issuerDn), nextSerial(),
      new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY),
      name(dn), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
    b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
    // Critical name constraints with exactly one permitted and one excluded directory-name
    // subtree; for example permittedDn O=Test with excludedDn OU=Bad,O=Test admits CN=A,O=Test but
    // not CN=B,OU=Bad,O=Test.
    b.addExtension(Extension.nameConstraints, true, new org.bouncycastle.asn1.x509.NameConstraints(
      new GeneralSubtree[] { new GeneralSubtree(new GeneralName(name(permittedDn))) },
      new GeneralSubtree[] { new GeneralSubtree(new GeneralName(name(excludedDn))) }));
    return new X509Certificate(b.build(signer(issuerKeys.getPrivate())).getEncoded());
  }

  /** A CRL of the given issuer, valid for one day, revoking the given serial numbers. */
  static X509CRL crl(String issuerDn, KeyPair issuerKeys, BigInteger... revoked) throws Exception {
    // thisUpdate is an hour back and nextUpdate a day ahead, so the CRL is current from creation
    // for one day.
    Date now = new Date();
    X509v2CRLBuilder b = new X509v2CRLBuilder(name(issuerDn), new Date(now.getTime() - 3600 * 1000));
    b.setNextUpdate(new Date(now.getTime() + DAY));
    // The CRL number draws on the same counter as certificate serials, so successive CRLs get
    // increasing numbers.
    b.addExtension(Extension.cRLNumber, false, new CRLNumber(nextSerial()));
    b.addExtension(Extension.authorityKeyIdentifier, false,
      new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerKeys.getPublic()));
    // Every listed serial is marked revoked thirty minutes ago with reason keyCompromise; with no
    // serials the CRL has no entries.
    for (BigInteger s : revoked) {
      b.addCRLEntry(s, new Date(now.getTime() - 1800 * 1000), CRLReason.keyCompromise);
    }
    X509CRLHolder holder = b.build(signer(issuerKeys.getPrivate()));
    return new X509CRL(holder.getEncoded());
  }

  /**
   * The DER encoding of a successful OCSP response to the given request, signed by the
   * issuer (responder) key; the certificates in revoked are reported revoked, the others good.
   */
  static byte[] ocspResponse(byte[] request, X509Certificate responderCert, PrivateKey responderKey,
      BigInteger... revoked) throws Exception {
    // Status is chosen per request entry: good unless its serial equals one in revoked, matched on
    // serial number alone; entries for serials 5 and 6 with revoked holding 6 give 5 good and 6
    // revoked.
    OCSPReq req = new OCSPReq(request);
    // The responder is identified by name, the subject of responderCert, not by key hash.
    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(
      new X509CertificateHolder(responderCert.getEncoded()).getSubject()));
    Date now = new Date();
    for (Req r : req.getRequestList()) {
      CertificateID id = r.getCertID();
      CertificateStatus status = CertificateStatus.GOOD;
      for (BigInteger s : revoked) {
        if (s.equals(id.getSerialNumber())) {
          status = new RevokedStatus(new Date(now.getTime() - 1800 * 1000), CRLReason.keyCompromise);
        }
      }
      // Each single response has thisUpdate one minute ago and nextUpdate one day ahead.
      b.addResponse(id, status, new Date(now.getTime() - 60 * 1000), new Date(now.getTime() + DAY));
    }
    // A nonce in the request is echoed unchanged as the only response extension; without one the
    // response has no extensions.
    Extension nonce = req.getExtension(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (nonce != null) {
      b.setResponseExtensions(new org.bouncycastle.asn1.x509.Extensions(nonce));
    }
    // The basic response is signed with responderKey, carries responderCert, has producedAt set to
    // now and is wrapped in a response with status successful.
    return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
      b.build(signer(responderKey), new X509CertificateHolder[] {
        new X509CertificateHolder(responderCert.getEncoded()) }, now)).getEncoded();
  }

  /** The X.500 name of an RFC 2253 string, the last RDN of the string first in the encoding. */
  private static X500Name name(String dn) {
    return new X500Name(org.bouncycastle.asn1.x500.style.RFC4519Style.INSTANCE, dn);
  }

  /**
   * Every object from this class is signed SHA256withRSA, so the key passed in must be an RSA
   * private key.
   */
  private static ContentSigner signer(PrivateKey key) throws Exception {
    return new JcaContentSignerBuilder("SHA256withRSA").build(key);
  }

}
