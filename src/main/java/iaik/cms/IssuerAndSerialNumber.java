package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Identifies a certificate by its issuer name and serial number:
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

  /** The issuer of the certificate. */
  private Name issuer_;

  /** The serial number of the certificate. */
  private BigInteger serialNumber_;

  /**
   * Creates an IssuerAndSerialNumber identifying the given certificate.
   * @param cert the certificate to be identified
   */
  public IssuerAndSerialNumber(X509Certificate cert) {
    issuer_ = (Name) cert.getIssuerDN();
    serialNumber_ = cert.getSerialNumber();
  }

  /**
   * Creates an IssuerAndSerialNumber from its ASN.1 representation.
   * @param obj the IssuerAndSerialNumber as ASN1Object
   * @exception CodingException if the object cannot be parsed
   */
  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes an IssuerAndSerialNumber from its ASN.1 representation.
   * @param obj the IssuerAndSerialNumber as ASN1Object
   * @exception CodingException if the object cannot be parsed
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() < 2) {
      throw new CodingException("Invalid IssuerAndSerialNumber: " + obj.countComponents()
          + " components!");
    }
    issuer_ = new Name(obj.getComponentAt(0));
    serialNumber_ = (BigInteger) obj.getComponentAt(1).getValue();
  }

  /**
   * Returns the ASN.1 representation of this IssuerAndSerialNumber.
   * @return the IssuerAndSerialNumber as ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer_.toASN1Object());
    seq.addComponent(new INTEGER(serialNumber_));
    return seq;
  }

  /**
   * Gets the issuer name of the identified certificate.
   * @return the issuer name
   */
  public Name getIssuer() {
    return issuer_;
  }

  /**
   * Gets the serial number of the identified certificate.
   * @return the serial number
   */
  public BigInteger getSerialNumber() {
    return serialNumber_;
  }

  public int getKeyIdType() {
    return 0;
  }

  public String getKeyIdTypeName() {
    return "IssuerAndSerialNumber";
  }

  /**
   * Checks whether the given certificate has the issuer and serial number of this identifier.
   * @param cert the certificate to check
   * @return true if issuer and serial number match
   */
  public boolean identifiesCert(X509Certificate cert) {
    return serialNumber_.equals(cert.getSerialNumber()) && issuer_.equals(cert.getIssuerDN());
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof IssuerAndSerialNumber)) {
      return false;
    }
    IssuerAndSerialNumber other = (IssuerAndSerialNumber) obj;
    return serialNumber_.equals(other.serialNumber_) && issuer_.equals(other.issuer_);
  }

  public int hashCode() {
    return serialNumber_.hashCode() ^ issuer_.hashCode();
  }

  public String toString() {
    return "Issuer: " + issuer_ + ", serialNumber: " + serialNumber_;
  }

}
