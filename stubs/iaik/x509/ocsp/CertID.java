// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.Bridge;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** CertID of OCSP (RFC 6960, 4.1.1): hashes of the issuer's name and key, and the serial number. */
public class CertID {

  private final org.bouncycastle.asn1.ocsp.CertID certID;

  /** Makes the CertID of a certificate from its issuer's name and public key. */
  public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey, BigInteger serialNumber)
      throws NoSuchAlgorithmException {
    byte[] nameHash = hashAlgorithm.getMessageDigestInstance().digest(issuerName.getEncoded());
    byte[] keyHash = calculateIssuerKeyHash(issuerKey, hashAlgorithm);
    certID = new org.bouncycastle.asn1.ocsp.CertID(
        AlgorithmIdentifier.getInstance(iaik.asn1.DerCoder.encode(hashAlgorithm.toASN1Object())),
        new DEROctetString(nameHash), new DEROctetString(keyHash), new ASN1Integer(serialNumber));
  }

  /** Hash of the public key (the value of its subjectPublicKey BIT STRING), as in a CertID or ResponderID. */
  public static byte[] calculateIssuerKeyHash(PublicKey issuerKey, AlgorithmID hashAlgorithm)
      throws NoSuchAlgorithmException {
    byte[] keyBits = SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded()).getPublicKeyData().getBytes();
    return hashAlgorithm.getMessageDigestInstance().digest(keyBits);
  }

  CertID(org.bouncycastle.asn1.ocsp.CertID certID) {
    this.certID = certID;
  }

  org.bouncycastle.asn1.ocsp.CertID getBC() {
    return certID;
  }

  public byte[] getIssuerNameHash() {
    return certID.getIssuerNameHash().getOctets();
  }

  public byte[] getIssuerKeyHash() {
    return certID.getIssuerKeyHash().getOctets();
  }

  public BigInteger getSerialNumber() {
    return certID.getSerialNumber().getValue();
  }

  /** Same hash algorithm (absent and NULL parameters alike), issuer hashes and serial number. */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CertID)) {
      return false;
    }
    org.bouncycastle.asn1.ocsp.CertID other = ((CertID) obj).certID;
    return certID.getHashAlgorithm().getAlgorithm().equals(other.getHashAlgorithm().getAlgorithm())
        && Arrays.equals(getIssuerNameHash(), other.getIssuerNameHash().getOctets())
        && Arrays.equals(getIssuerKeyHash(), other.getIssuerKeyHash().getOctets())
        && getSerialNumber().equals(other.getSerialNumber().getValue());
  }

  @Override
  public int hashCode() {
    return getSerialNumber().hashCode() ^ Arrays.hashCode(getIssuerKeyHash());
  }

  @Override
  public String toString() {
    return "CertID (hash " + certID.getHashAlgorithm().getAlgorithm().getId() + ", serial "
        + getSerialNumber().toString(16) + ")";
  }
}
