// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * An X.509 certificate read from its DER (or PEM) encoding. Bouncy Castle gives the structure;
 * extensions are decoded only when asked for, so a certificate with an extension that cannot be
 * decoded is still read. The JDK's parsed certificate answers the remaining JCA getters.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final long serialVersionUID = 1L;

  private byte[] encoding;

  private Certificate structure;

  private X509Extensions extensions;

  private PublicKey publicKey;

  private java.security.cert.X509Certificate jdk;

  /** Reads a certificate from its DER encoding, or from its PEM text (Base64, with or without the PEM lines). */
  public X509Certificate(byte[] encoding) throws CertificateException {
    init(encoding != null && encoding.length > 0 && encoding[0] != 0x30 ? fromText(encoding) : encoding);
  }

  private static byte[] fromText(byte[] pem) throws CertificateException {
    if (!new String(pem, java.nio.charset.StandardCharsets.US_ASCII).trim().startsWith("-----")) { // Base64 alone
      try {
        return java.util.Base64.getMimeDecoder().decode(pem);
      } catch (IllegalArgumentException ex) {
        throw new CertificateException("Cannot read certificate: " + ex.getMessage(), ex);
      }
    }
    return CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc())
        .generateCertificate(new ByteArrayInputStream(pem)).getEncoded();
  }

  /** Reads one certificate, DER or PEM, from the stream. */
  public X509Certificate(InputStream in) throws CertificateException {
    try {
      if (in instanceof iaik.asn1.DerInputStream) {
        init(Bridge.readObject(in));
      } else {
        InputStream bin = in.markSupported() ? in : new BufferedInputStream(in);
        bin.mark(1);
        int first = bin.read();
        bin.reset();
        if (first == 0x30) {
          init(Bridge.readObject(bin));
        } else {
          init(((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc()).generateCertificate(bin))
              .getEncoded());
        }
      }
    } catch (IOException ex) {
      throw new CertificateException("Cannot read certificate: " + ex.getMessage(), ex);
    }
  }

  private void init(byte[] der) throws CertificateException {
    if (der == null) {
      throw new CertificateException("No certificate encoding");
    }
    try {
      structure = Certificate.getInstance(der);
      encoding = Bridge.der(structure);
      SubjectPublicKeyInfo spki = structure.getSubjectPublicKeyInfo();
      try {
        publicKey = new JcaPEMKeyConverter().getPublicKey(spki);
      } catch (PEMException ex) {
        publicKey = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider()).getPublicKey(spki);
      }
    } catch (IllegalArgumentException | IllegalStateException | ClassCastException | NullPointerException
        | IOException ex) {
      throw new CertificateException("Invalid certificate: " + ex.getMessage(), ex);
    }
    if (publicKey == null) {
      throw new CertificateException("Unsupported public key algorithm "
          + structure.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId());
    }
    extensions = new X509Extensions(structure.getTBSCertificate().getExtensions());
  }

  /** The JDK's parse of this certificate, for the JCA getters not answered here. */
  private java.security.cert.X509Certificate jdk() {
    if (jdk == null) {
      try {
        jdk = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc())
            .generateCertificate(new ByteArrayInputStream(encoding));
      } catch (CertificateException ex) {
        throw new IllegalStateException("Certificate not readable by the JDK: " + ex.getMessage(), ex);
      }
    }
    return jdk;
  }

  /** The certificate as ASN.1 object. */
  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(encoding);
    } catch (CodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** Writes the DER encoding to the stream. */
  public void writeTo(OutputStream out) throws IOException {
    out.write(encoding);
  }

  /** SHA-1 hash of the DER encoding. */
  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(encoding);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The extension with the given OID, or null if the certificate does not include it. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  /** Whether a critical extension is included that has no implementation here. */
  @Override
  public boolean hasUnsupportedCriticalExtension() {
    return extensions.hasUnsupportedCriticalExtension();
  }

  /**
   * The e-mail addresses of the certificate: those of the subject DN's emailAddress attributes and
   * the rfc822Name entries of the subject alternative name.
   */
  public String[] getEmailAddresses() {
    List<String> list = new ArrayList<String>();
    for (RDN rdn : structure.getSubject().getRDNs()) {
      for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
        if (atv.getType().equals(BCStyle.EmailAddress) && atv.getValue() instanceof ASN1String) {
          list.add(((ASN1String) atv.getValue()).getString());
        }
      }
    }
    Extensions exts = structure.getTBSCertificate().getExtensions();
    Extension san = exts == null ? null : exts.getExtension(Extension.subjectAlternativeName);
    if (san != null) {
      try {
        for (GeneralName gn : GeneralNames.getInstance(san.getParsedValue()).getNames()) {
          if (gn.getTagNo() == GeneralName.rfc822Name) {
            list.add(((ASN1String) gn.getName()).getString());
          }
        }
      } catch (IllegalArgumentException ex) {
        // an undecodable alternative name has no addresses to give
      }
    }
    return list.toArray(new String[0]);
  }

  /** The issuer as IAIK Name. */
  @Override
  public Principal getIssuerDN() {
    return Bridge.name(structure.getIssuer());
  }

  /** The subject as IAIK Name. */
  @Override
  public Principal getSubjectDN() {
    return Bridge.name(structure.getSubject());
  }

  @Override
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    checkValidity(new Date());
  }

  @Override
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    if (date.after(getNotAfter())) {
      throw new CertificateExpiredException("Certificate expired on " + getNotAfter());
    }
    if (date.before(getNotBefore())) {
      throw new CertificateNotYetValidException("Certificate not valid before " + getNotBefore());
    }
  }

  @Override
  public int getVersion() {
    return structure.getVersionNumber();
  }

  @Override
  public BigInteger getSerialNumber() {
    return structure.getSerialNumber().getValue();
  }

  @Override
  public X500Principal getIssuerX500Principal() {
    return new X500Principal(Bridge.der(structure.getIssuer()));
  }

  @Override
  public X500Principal getSubjectX500Principal() {
    return new X500Principal(Bridge.der(structure.getSubject()));
  }

  @Override
  public Date getNotBefore() {
    return structure.getStartDate().getDate();
  }

  @Override
  public Date getNotAfter() {
    return structure.getEndDate().getDate();
  }

  @Override
  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return Bridge.der(structure.getTBSCertificate());
  }

  @Override
  public byte[] getSignature() {
    return structure.getSignature().getOctets();
  }

  @Override
  public String getSigAlgName() {
    return new DefaultAlgorithmNameFinder().getAlgorithmName(structure.getSignatureAlgorithm());
  }

  @Override
  public String getSigAlgOID() {
    return structure.getSignatureAlgorithm().getAlgorithm().getId();
  }

  @Override
  public byte[] getSigAlgParams() {
    return structure.getSignatureAlgorithm().getParameters() == null ? null
        : Bridge.der(structure.getSignatureAlgorithm().getParameters());
  }

  @Override
  public boolean[] getIssuerUniqueID() {
    return jdk().getIssuerUniqueID();
  }

  @Override
  public boolean[] getSubjectUniqueID() {
    return jdk().getSubjectUniqueID();
  }

  @Override
  public boolean[] getKeyUsage() {
    return jdk().getKeyUsage();
  }

  @Override
  public List<String> getExtendedKeyUsage() throws java.security.cert.CertificateParsingException {
    return jdk().getExtendedKeyUsage();
  }

  @Override
  public int getBasicConstraints() {
    return jdk().getBasicConstraints();
  }

  @Override
  public Collection<List<?>> getSubjectAlternativeNames() throws java.security.cert.CertificateParsingException {
    return jdk().getSubjectAlternativeNames();
  }

  @Override
  public Collection<List<?>> getIssuerAlternativeNames() throws java.security.cert.CertificateParsingException {
    return jdk().getIssuerAlternativeNames();
  }

  @Override
  public byte[] getEncoded() throws CertificateEncodingException {
    return encoding.clone();
  }

  /** Checks the signature with the given key. */
  @Override
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      SignatureException {
    Signature sig;
    try {
      sig = Bridge.signature(structure.getSignatureAlgorithm(), key);
    } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
      throw ex;
    } catch (GeneralSecurityException ex) {
      throw new SignatureException(ex.getMessage(), ex);
    }
    if (sig == null) {
      throw new InvalidKeyException("No key");
    }
    sig.update(getTBSCertificate());
    if (!sig.verify(getSignature())) {
      throw new SignatureException("Certificate signature does not verify");
    }
  }

  /** Checks the signature of a self-signed certificate with its own key. */
  public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      SignatureException {
    verify(getPublicKey());
  }

  @Override
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    jdk().verify(key, sigProvider);
  }

  @Override
  public PublicKey getPublicKey() {
    return publicKey;
  }

  @Override
  public Set<String> getCriticalExtensionOIDs() {
    return extensions.getCriticalExtensionOIDs();
  }

  @Override
  public Set<String> getNonCriticalExtensionOIDs() {
    return extensions.getNonCriticalExtensionOIDs();
  }

  @Override
  public byte[] getExtensionValue(String oid) {
    return extensions.getExtensionValue(oid);
  }

  @Override
  public String toString() {
    return "X509Certificate [subject " + getSubjectDN().getName() + ", issuer " + getIssuerDN().getName()
        + ", serial " + getSerialNumber().toString(16) + ", valid " + getNotBefore() + " - " + getNotAfter() + "]";
  }
}
