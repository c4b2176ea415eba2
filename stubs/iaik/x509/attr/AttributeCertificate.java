// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;


/** An attribute certificate (RFC 5755), read from its DER encoding with Bouncy Castle. */
public class AttributeCertificate extends java.security.cert.Certificate {

  private static final long serialVersionUID = 1L;

  private final org.bouncycastle.asn1.x509.AttributeCertificate cert;

  private final AttCertIssuer issuer;

  /** Reads one attribute certificate from the stream (DER). */
  public AttributeCertificate(InputStream in) throws CertificateException {
    super("X.509 Attribute Certificate");
    try {
      cert = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(Bridge.readObject(in));
      org.bouncycastle.asn1.x509.AttCertIssuer iss = cert.getAcinfo().getIssuer();
      if (iss.getIssuer() instanceof org.bouncycastle.asn1.x509.V2Form) {
        org.bouncycastle.asn1.x509.V2Form v2 = (org.bouncycastle.asn1.x509.V2Form) iss.getIssuer();
        issuer = new V2Form(Bridge.generalNames(v2.getIssuerName()));
      } else {
        issuer = new V1Form(Bridge.generalNames(iss.getIssuer()));
      }
    } catch (IllegalArgumentException | CodingException | IOException ex) {
      throw new CertificateException("Invalid attribute certificate: " + ex.getMessage(), ex);
    }
  }

  /** 1 for a v1 attribute certificate, 2 for v2. */
  public int getVersion() {
    return cert.getAcinfo().getVersion().intValueExact() + 1;
  }

  public AttCertIssuer getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return cert.getAcinfo().getSerialNumber().getValue();
  }

  /** The extension with the given OID, or null if not included. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return new X509Extensions(cert.getAcinfo().getExtensions()).getExtension(oid);
  }

  public ASN1Object toASN1Object() {
    try {
      return Bridge.iaik(cert);
    } catch (CodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public byte[] getEncoded() throws CertificateEncodingException {
    return Bridge.der(cert);
  }

  @Override
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    Signature sig;
    try {
      sig = Bridge.signature(cert.getSignatureAlgorithm(), key);
    } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
      throw ex;
    } catch (GeneralSecurityException ex) {
      throw new SignatureException(ex.getMessage(), ex);
    }
    sig.update(Bridge.der(cert.getAcinfo()));
    if (!sig.verify(cert.getSignatureValue().getOctets())) {
      throw new SignatureException("Attribute certificate signature does not verify");
    }
  }

  @Override
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    // The sigProvider argument is ignored and verification goes through verify(key), which picks
    // its engine from the key and signature algorithm alone; the real IAIK class follows the
    // java.security.cert.Certificate contract and uses the signature engine of the named provider.
    verify(key);
  }

  /** An attribute certificate binds no public key: null. */
  @Override
  public PublicKey getPublicKey() {
    return null;
  }

  @Override
  public String toString() {
    return "AttributeCertificate v" + getVersion() + ", serial " + getSerialNumber().toString(16);
  }
}
