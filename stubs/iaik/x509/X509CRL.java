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
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * An X.509 CRL read from its DER (or PEM) encoding. The JDK's certificate factory does the parsing
 * and signature checks; Bouncy Castle gives the structure the IAIK-typed members read.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private java.security.cert.X509CRL crl;

  private CertificateList structure;

  private X509Extensions extensions;

  private byte[] encoding;

  /** Reads a CRL from its DER encoding. */
  public X509CRL(byte[] encoding) throws CRLException {
    init(encoding);
  }

  /** Reads one CRL, DER or PEM, from the stream. */
  public X509CRL(InputStream in) throws CRLException {
    try {
      InputStream bin = in instanceof iaik.asn1.DerInputStream || in.markSupported() ? in : new BufferedInputStream(in);
      bin.mark(1);
      int first = bin instanceof iaik.asn1.DerInputStream ? 0x30 : bin.read();
      if (!(bin instanceof iaik.asn1.DerInputStream)) {
        bin.reset();
      }
      if (first == 0x30) {
        init(Bridge.readObject(bin));
      } else {
        init(((java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc()).generateCRL(bin)).getEncoded());
      }
    } catch (IOException | CertificateException ex) {
      throw new CRLException("Cannot read CRL: " + ex.getMessage(), ex);
    }
  }

  private void init(byte[] der) throws CRLException {
    if (der == null) {
      throw new CRLException("No CRL encoding");
    }
    try {
      structure = CertificateList.getInstance(der);
      structure.getThisUpdate().getDate();
      encoding = Bridge.der(structure);
    } catch (IllegalArgumentException | IllegalStateException | ClassCastException | NullPointerException ex) {
      throw new CRLException("Invalid CRL: " + ex.getMessage(), ex);
    }
    extensions = new X509Extensions(structure.getTBSCertList().getExtensions());
  }

  /** The JDK's parse of this CRL, for the JCA members not answered here. */
  private java.security.cert.X509CRL jdk() {
    if (crl == null) {
      try {
        crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc())
            .generateCRL(new ByteArrayInputStream(encoding));
      } catch (CertificateException | CRLException ex) {
        throw new IllegalStateException("CRL not readable by the JDK: " + ex.getMessage(), ex);
      }
    }
    return crl;
  }

  /** The CRL as ASN.1 object. */
  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(encoding);
    } catch (CodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** SHA-1 hash of the DER encoding. */
  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(encoding);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The CRL extension with the given OID, or null if not included. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  /** The entry of the given certificate, or null if this CRL does not list it. */
  public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
    Name issuer = Bridge.name(structure.getIssuer());
    Principal certIssuer = cert instanceof X509Certificate ? cert.getIssuerDN()
        : Bridge.name(org.bouncycastle.asn1.x500.X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
    for (RevokedCertificate rc : entries()) {
      Name entryIssuer = rc.getIssuer() != null ? rc.getIssuer() : issuer;
      if (rc.getSerialNumber().equals(cert.getSerialNumber()) && entryIssuer.equals(certIssuer)) {
        return rc;
      }
    }
    return null;
  }

  /** The CRL issuer and, for an indirect CRL, the certificate issuers its entries name. */
  public Enumeration getIssuerDNs() {
    Set<Name> names = new LinkedHashSet<Name>();
    names.add(Bridge.name(structure.getIssuer()));
    for (RevokedCertificate rc : entries()) {
      if (rc.getIssuer() != null) {
        names.add(rc.getIssuer());
      }
    }
    return new Vector<Name>(names).elements();
  }

  /** The entries, each knowing the certificate issuer that applies to it (RFC 5280, 5.3.3). */
  private Vector<RevokedCertificate> entries() {
    Vector<RevokedCertificate> list = new Vector<RevokedCertificate>();
    Name current = null;
    TBSCertList.CRLEntry[] entries = structure.getRevokedCertificates();
    for (TBSCertList.CRLEntry e : entries) {
      RevokedCertificate rc = new RevokedCertificate(e, current);
      current = rc.getIssuer();
      list.add(rc);
    }
    return list;
  }

  /** The issuer as IAIK Name. */
  @Override
  public Principal getIssuerDN() {
    return Bridge.name(structure.getIssuer());
  }

  @Override
  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    for (RevokedCertificate rc : entries()) {
      if (rc.getSerialNumber().equals(serialNumber)) {
        return rc;
      }
    }
    return null;
  }

  @Override
  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return entries().isEmpty() ? null : new LinkedHashSet<RevokedCertificate>(entries());
  }

  @Override
  public boolean hasUnsupportedCriticalExtension() {
    return extensions.hasUnsupportedCriticalExtension();
  }

  @Override
  public byte[] getEncoded() throws CRLException {
    return encoding.clone();
  }

  @Override
  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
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
    sig.update(getTBSCertList());
    if (!sig.verify(getSignature())) {
      throw new SignatureException("CRL signature does not verify");
    }
  }

  @Override
  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    jdk().verify(key, sigProvider);
  }

  @Override
  public int getVersion() {
    return structure.getVersionNumber();
  }

  @Override
  public X500Principal getIssuerX500Principal() {
    return new X500Principal(Bridge.der(structure.getIssuer()));
  }

  @Override
  public Date getThisUpdate() {
    return structure.getThisUpdate().getDate();
  }

  @Override
  public Date getNextUpdate() {
    return structure.getNextUpdate() == null ? null : structure.getNextUpdate().getDate();
  }

  @Override
  public byte[] getTBSCertList() throws CRLException {
    return Bridge.der(structure.getTBSCertList());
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
  public boolean isRevoked(Certificate cert) {
    return cert instanceof java.security.cert.X509Certificate
        && containsCertificate((java.security.cert.X509Certificate) cert) != null;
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
    return "X509CRL [issuer " + getIssuerDN().getName() + ", thisUpdate " + getThisUpdate()
        + (getNextUpdate() != null ? ", nextUpdate " + getNextUpdate() : "") + ", "
        + structure.getRevokedCertificates().length + " entries]";
  }
}
