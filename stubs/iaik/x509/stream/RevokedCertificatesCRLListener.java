// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.stream;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.Bridge;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Receives the parts of a CRL from an X509CRLStream and keeps the entries of the certificates it
 * was given; the stream checks the CRL signature with the given issuer key.
 */
public class RevokedCertificatesCRLListener {

  private final X509Certificate[] certificates;

  private final PublicKey issuerKey;

  private final Map<X509Certificate, RevokedCertificate> revoked = new HashMap<X509Certificate, RevokedCertificate>();

  private int version;

  private Name issuer;

  private Date thisUpdate;

  private Date nextUpdate;

  private X509Extensions extensions;

  private AlgorithmID signatureAlgorithm;

  private byte[] signatureValue;

  private boolean verified;

  /** The certificate issuer that applies to the current entry of an indirect CRL; null: the CRL issuer. */
  private X500Principal entryIssuer;

  public RevokedCertificatesCRLListener(X509Certificate[] certificates, PublicKey issuerKey) {
    this.certificates = certificates;
    this.issuerKey = issuerKey;
  }

  PublicKey getIssuerKey() {
    return issuerKey;
  }

  /** Called with the CRL's version (0 for v1, 1 for v2), issuer and update times. */
  public void header(int version, Name issuer, Date thisUpdate, Date nextUpdate) {
    this.version = version;
    this.issuer = issuer;
    this.thisUpdate = thisUpdate;
    this.nextUpdate = nextUpdate;
  }

  /** Called for each entry; keeps it if it is the entry of one of the certificates. */
  public void revokedCertificate(RevokedCertificate rc) throws X509ExtensionInitException, CRLException {
    if (rc.getCertificateIssuer() != null) {
      entryIssuer = rc.getCertificateIssuer();
    }
    for (X509Certificate cert : certificates) {
      if (cert.getSerialNumber().equals(rc.getSerialNumber())) {
        boolean sameIssuer = entryIssuer != null ? entryIssuer.equals(cert.getIssuerX500Principal())
            : issuer != null && issuer.equals(Bridge.name(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded())));
        if (sameIssuer) {
          revoked.put(cert, rc);
        }
      }
    }
  }

  /** Called with the CRL extensions (none: empty). */
  public void extensions(X509Extensions extensions) {
    this.extensions = extensions;
  }

  /** Called last, with the signature and whether it checked out with the issuer key. */
  public void signature(AlgorithmID signatureAlgorithm, byte[] signatureValue, boolean verified) {
    this.signatureAlgorithm = signatureAlgorithm;
    this.signatureValue = signatureValue;
    this.verified = verified;
  }

  /** The entries found, by certificate. */
  public Map getRevokedCertificates() {
    return revoked;
  }

  public int getVersion() {
    return version;
  }

  public Name getIssuer() {
    return issuer;
  }

  public Date getThisUpdate() {
    return thisUpdate;
  }

  public Date getNextUpdate() {
    return nextUpdate;
  }

  public X509Extensions getExtensions() {
    return extensions;
  }

  public AlgorithmID getSignature() {
    return signatureAlgorithm;
  }

  public byte[] getSignatureValue() {
    return signatureValue;
  }

  public boolean isVerified() {
    return verified;
  }
}
