package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class implements the ESSIssuerSerial structure which is used to identify a
 * certificate or attribute certificate by its issuer names and serial number.
 */

public class ESSIssuerSerial {

  /**
   * Debug flag
   */
  private static boolean debugMode = false;

    /**
     * Issuer names and serial number together identify one certificate; every constructor sets
     * both, and the ASN.1 path sets them in decode.
     */
    private GeneralNames issuer;
    private BigInteger serialNumber;
    static {
	    ESSIssuerSerial.debugMode = DebugCMS.getDebugMode() && ESSIssuerSerial.debugMode;
    }

  /**
   * Creates an ESSIssuerSerial object and decodes the passed encoded data.
   *
   * @param asn1 the encoded data
   * @exception CodingException  If the parameter cannot be decoded successfully.
   */
  public ESSIssuerSerial(ASN1Object asn1)
    throws CodingException {
    if (asn1 == null) {
      throw new NullPointerException("ASN.1 object must not be null!");
    }
    decode(asn1);
  }

  /**
   * Creates an ESSIssuerSerial from issuer names and a serial number.
   *
   * @param issuer the certificate's issuer names
   * @param serialNumber the certificate's serial number
   */
  public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber) {
    if (issuer == null) {
      throw new NullPointerException("Issuer must not be null!");
    }

    if (serialNumber == null) {
      throw new NullPointerException("SerialNumber must not be null!");
    }

    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }

  /**
   * Creates an ESSIssuerSerial from an issuer name and a serial number.
   *
   * @param name the certificate's issuer name
   * @param serialNumber the certificate's serial number
   */
  public ESSIssuerSerial(Name name, BigInteger serialNumber) {
    if (name == null) {
      throw new NullPointerException("Issuer must not be null!");
    }

    if (serialNumber == null) {
      throw new NullPointerException("SerialNumber must not be null!");
    }

    // The single Name is wrapped as one directoryName entry, the same form initFromCertificate
    // builds, so an instance made from an issuer Name compares equal to one made from the matching
    // X509Certificate.
    GeneralName generalName = new GeneralName(GeneralName.directoryName, name);
    this.issuer = new GeneralNames(generalName);
    this.serialNumber = serialNumber;
  }

  /**
   * Creates an ESSIssuerSerial from an IssuerAndSerialNumber object.
   *
   * @param isn the IssuerAndSerialNumber supplying issuer name and serial number
   */
  public ESSIssuerSerial(IssuerAndSerialNumber isn) {
    this(isn.getIssuer(), isn.getSerialNumber());
  }

  /**
   * Creates an ESSIssuerSerial from a certificate.
   *
   * @param cert the certificate to be identified
   * @exception CertificateException If the attribute certificate does not
   *            supply sufficient issuer information
   */
  public ESSIssuerSerial(Certificate cert)
    throws CertificateException {
    // A null certificate matches neither instanceof test and also ends in the
    // IllegalArgumentException.
    if (cert instanceof X509Certificate) {
      initFromCertificate((X509Certificate) cert);
    } else if (cert instanceof AttributeCertificate) {
      initFromAttributeCertificate((AttributeCertificate) cert);
    } else {
      throw new IllegalArgumentException(
        "Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects " +
        "are allowed!");
    }
  }

  /**
   * Initializes the state of an ESSIssuerSerial from a given X509Certificate
   *
   * @param cert the certificate to be identified
   */

  private void initFromCertificate(X509Certificate cert) {
    // The cast requires the issuer DN to be an iaik Name.
    GeneralName generalName = new GeneralName(GeneralName.directoryName, (Name)cert.getIssuerDN());
    this.issuer = new GeneralNames(generalName);
    this.serialNumber = cert.getSerialNumber();
  }

  /**
   * Initializes the state of an ESSIssuerSerial from a given AttributeCertificate
   *
   * @param cert the certificate to be identified
   */

  private void initFromAttributeCertificate(AttributeCertificate cert)
  throws CertificateException{
    
    AttCertIssuer aci = cert.getIssuer();
    // Any form number other than 1 is handled as V2Form.
    if(aci.getVForm() == 1) { // V1Form
      this.issuer = ((V1Form)aci).getGeneralNames();
    }
    else { // V2Form
     // The issuerName of a V2Form is optional; without it there are no names to compare, so
     // construction fails instead of leaving issuer unset.
     GeneralNames gn = ((V2Form)aci).getIssuerName();
     if(gn == null)
      throw new CertificateException(
        "Cannot create IssuerSerial from given attribute certificate: " +
        "insufficient issuer information!");
     else 
      this.issuer = gn;
    }

    this.serialNumber = cert.getSerialNumber();
  }

  /**
   * Decodes an ESSIssuerSerial structure from a passed ASN1Object object.
   *
   * @param asn1 the encoded ASN.1 object
   * @exception CodingException  If the parameter cannot be decoded successfully.
   */
  public void decode(ASN1Object asn1)
    throws CodingException {
    // Positions are fixed: component 0 is the GeneralNames, component 1 the INTEGER serial, the
    // order toASN1Object writes; further components are ignored.
    this.issuer = new GeneralNames(asn1.getComponentAt(0));
    this.serialNumber = (BigInteger)asn1.getComponentAt(1).getValue();
  }

  /**
   * Compares this ESSIssuerSerial to another object for equality.
   *
   * @param obj  The object this ESSIssuerSerial is compared to.
   *
   * @return true if other is an ESSIssuerSerial and all values of both
   * object are equal; otherwise false.
   */
  public boolean equals(Object obj) {
    boolean equals = true;

    if (this != obj) {
      equals = obj instanceof ESSIssuerSerial;
      if (equals) {
        ESSIssuerSerial toCompare = (ESSIssuerSerial)obj;
        // Issuer names and serial number must both match; compareTo gives numeric equality of the
        // serials.
        equals = this.issuer.equals(toCompare.issuer) &&
          (this.serialNumber.compareTo(toCompare.serialNumber) == 0);
      }
    }

    return equals;
  }

  /**
   * Gets the issuer of the identifed certificate
   *
   * @return the certificate's issuer
   */
  public GeneralNames getIssuer() {
    return this.issuer;
  }

  /**
   * Gets the serial number of the identifed certificate
   *
   * @return the certificate's serial number
   */
  public BigInteger getSerialNumber() {
    return this.serialNumber;
  }

  /**
   * Returns a hash code value for this object.
   * @return a hash code value for this object.
   */
  public int hashCode() {
    // Sums the same two values equals compares, so equal objects hash equally.
    return this.issuer.hashCode() + this.serialNumber.hashCode();
  }

  /**
   * Checks whether this object identifies a certificate
   *
   * @param cert the certificate to be checked
   *
   * @return true if the passed certificate is identified by this
   * object; false otherwise
   */
  public boolean identifiesCert(Certificate cert) {
    boolean identifies = false;
    try {
      // A fresh ESSIssuerSerial is built from cert and compared. A V2Form attribute certificate
      // without issuer names counts as no match, while an unsupported certificate type still
      // throws IllegalArgumentException.
      identifies = this.equals(new ESSIssuerSerial(cert));
    } catch (CertificateException ce) {
      // certificate cannot be identified; treated as no match
    }

    return identifies;
  }

  /**
   * Returns the ASN.1 representation of this ESSIssuerSerial.
   *
   * @return the ASN.1 representation of this ESSIssuerSerial
   */
  public ASN1Object toASN1Object() {
    // SEQUENCE { issuer GeneralNames, serialNumber INTEGER }, in the order decode reads it.
    ConstructedType issuerSerial = new SEQUENCE();

    issuerSerial.addComponent(this.issuer.toASN1Object());
    issuerSerial.addComponent(new INTEGER(this.serialNumber));

    return issuerSerial;
  }

  /**
   * Returns a string representation of this object.
   *
   * @return a string representation of this object.
   */
  public String toString() {
    StringBuffer out = new StringBuffer("SerialNumber: " + this.serialNumber + "\n");
    out.append("Issuer: " + this.issuer + "\n");
    return out.toString();
  }

}
