// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.TBSCertList;

/** One entry (revokedCertificates element) of a CRL. */
public class RevokedCertificate extends java.security.cert.X509CRLEntry {

  private final TBSCertList.CRLEntry entry;

  private final X509Extensions extensions;

  /** The certificate issuer of this entry; null: the CRL issuer. */
  private Name issuer;

  /** Reads an entry from its ASN.1 form. */
  public RevokedCertificate(ASN1Object obj) throws CodingException, X509ExtensionException {
    try {
      entry = TBSCertList.CRLEntry.getInstance(Bridge.toBC(obj));
      entry.getUserCertificate();
      entry.getRevocationDate();
    } catch (IllegalArgumentException | ClassCastException ex) {
      throw new CodingException("Invalid CRL entry: " + ex.getMessage());
    }
    extensions = new X509Extensions(entry.getExtensions());
    issuer = ownIssuer();
  }

  /** An entry of a parsed CRL, with the certificate issuer of the entries before it. */
  RevokedCertificate(TBSCertList.CRLEntry entry, Name previousIssuer) {
    this.entry = entry;
    this.extensions = new X509Extensions(entry.getExtensions());
    Name own = ownIssuer();
    this.issuer = own != null ? own : previousIssuer;
  }

  private Name ownIssuer() {
    Extension ext = entry.getExtensions() == null ? null : entry.getExtensions().getExtension(Extension.certificateIssuer);
    if (ext != null) {
      for (GeneralName gn : GeneralNames.getInstance(ext.getParsedValue()).getNames()) {
        if (gn.getTagNo() == GeneralName.directoryName) {
          return Bridge.name(gn.getName());
        }
      }
    }
    return null;
  }

  /** The certificate issuer this entry applies to, null for the CRL issuer. */
  Name getIssuer() {
    return issuer;
  }

  /** The entry extension with the given OID, or null if not included. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  /** The issuer named by this entry's (or a preceding entry's) certificateIssuer extension, or null. */
  @Override
  public X500Principal getCertificateIssuer() {
    if (issuer == null) {
      return null;
    }
    return new X500Principal(issuer.getEncoded());
  }

  @Override
  public byte[] getEncoded() throws CRLException {
    return Bridge.der(entry);
  }

  @Override
  public BigInteger getSerialNumber() {
    return entry.getUserCertificate().getValue();
  }

  @Override
  public Date getRevocationDate() {
    return entry.getRevocationDate().getDate();
  }

  @Override
  public boolean hasExtensions() {
    return extensions.hasExtensions();
  }

  @Override
  public boolean hasUnsupportedCriticalExtension() {
    return extensions.hasUnsupportedCriticalExtension();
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
    return "serial " + getSerialNumber().toString(16) + ", revoked " + getRevocationDate()
        + (hasExtensions() ? ", " + extensions.countExtensions() + " extension(s)" : "");
  }
}
