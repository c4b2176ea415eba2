package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

public class CertificateSet {

  /**
   * An attribute used for debug output. Please ignore.
   */
  static private boolean debugEnabled = false;


  /**
   * Initialize the debug mode.
   */
  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }


  private Vector certificates = new Vector();


  /**
   * Creates a empty CertificateSet object.
   */
  public CertificateSet() {
  }

  /**
   * Creates a CertificateSet from the DER-encoded input stream.
   *
   * @param in The InputStream where this CertificateSet is passed from.
   * @exception CMSParsingException In case of parsing errors.
   */
  public CertificateSet(InputStream in) throws CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Returns the number of attribute certificates.
   *
   * @return The number of attribute certificates.
   */
  private int countAttributeCertificates() {
    int ret = 0;
    Enumeration en = certificates.elements();
    while (en.hasMoreElements()) {
      if (en.nextElement() instanceof AttributeCertificate)
        ret++;
    }

    return ret;
  }

  /**
   * Returns the number of other certificates.
   *
   * @return The number of other certificates.
   */
  private int countOtherCertificates() {
    int ret = 0;
    Enumeration en = certificates.elements();
    while (en.hasMoreElements()) {
      if (en.nextElement() instanceof OtherCertificate)
        ret++;
    }

    return ret;
  }

  /**
   * Add a certificate.
   *
   * @param cert The certificate.
   * @exception IllegalArgumentException  Thrown if cert is neither an iaik.x509.X509Certificate,
   * an iaik.x509.attr.AttributeCertificate, nor an iaik.cms.OtherCertificate.
   */
  public void addCertificate(Certificate cert) {
    if ((!(cert instanceof X509Certificate)) &&
        (!(cert instanceof AttributeCertificate)) &&
        (!(cert instanceof OtherCertificate)))
      throw new IllegalArgumentException("Only iaik.x509.X509Certificates or iaik.x509.attr.AttributeCertificates "
                                         + "or iaik.cms.OtherCertificates are allowed!");
    certificates.addElement(cert);
  }

  /**
   * Add the given certificates.
   *
   * @param certs The certificates.
   * @exception IllegalArgumentException Thrown if a certificate is neither an iaik.x509.X509Certificate,
   * an iaik.x509.attr.AttributeCertificate, nor an iaik.cms.OtherCertificate.
   */
  public void addCertificates(Certificate[] certs) {
    for (int i=0; i< certs.length; i++)
      addCertificate(certs[i]);
  }

  /**
   * Tests, if this CertificateSet contains attribute certificates.
   *
   * @return True, if this CertificatesSet contains attribute certificates, false otherwise.
   */
  public boolean containsAttributeCertificates() {
    Enumeration en = certificates.elements();

    while (en.hasMoreElements()) {
      if (en.nextElement() instanceof AttributeCertificate)
        return true;
    }

    return false;
  }

  /**
   * Tests, if this CertificateSet contains other certificates.
   *
   * @return True, if this CertificatesSet contains other certificates, false otherwise.
   */
  public boolean containsOtherCertificates() {
    Enumeration en = certificates.elements();

    while (en.hasMoreElements()) {
      if (en.nextElement() instanceof OtherCertificate)
        return true;
    }

    return false;
  }

  /**
   * Tests, if this CertificateSet contains X.509 certificates.
   *
   * @return True, if this CertificatesSet contains X.509 certificates, false otherwise.
   */
  public boolean containsX509Certificates() {
    Enumeration en = certificates.elements();

    while (en.hasMoreElements()) {
      if (en.nextElement() instanceof X509Certificate)
        return true;
    }

    return false;
  }

  /**
   * Creates a CertificateSet from the DER-encoded InputStream.
   *
   * @param in The InputStream where this CertificateSet is passed from.
   * @exception CMSParsingException In case of parsing errors.
   */
  public void decode(InputStream in) throws CMSParsingException {
    DerInputStream berStream = (in instanceof DerInputStream) ? (DerInputStream) in :
      new DerInputStream(in);
    DerInputStream setStream = berStream.readSet();

    try {
      while (setStream.nextTag() >= 0) {
        if (setStream.nextIsContextSpecific()) {
          int implicitType = setStream.readContextSpecific(16);
          switch (implicitType) {
            case 0:
              throw new CMSParsingException("PKCS#6 extended certificates are obsolete and therefore not supported!");
            case 1:
            case 2:
              certificates.addElement(new AttributeCertificate(setStream));
              break;
            case 3:
              DerInputStream otherCertStream = setStream.readSequence();
              ObjectID oid = otherCertStream.readObjectID();
              try {
                certificates.addElement(new OtherCertificate(oid, otherCertStream));
              }
              catch (CodingException ex) {
                throw new CMSParsingException("Error parsing other cert: " + ex.getMessage());
              }
              break;
            default:
              throw new CMSParsingException("Invalid implicit tag " + implicitType + " for CertificateChoices!");
          }
        }
        else
          certificates.addElement(new X509Certificate(setStream));
      }
    }
    catch (CertificateException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Get the type of the attribute certificates included.
   *
   * @return 2 if a version 2 attribute certificate is included, 1 if only
   * other attribute certificates are included, 0 if no attribute
   * certificates are included.
   */
  public int getAttributeCertificateType() {
    Enumeration en = certificates.elements();
    int type = 0;
    Object o;
    AttributeCertificate attrCert;

    while (en.hasMoreElements()) {
      o = en.nextElement();
      if (o instanceof AttributeCertificate) {
        attrCert = (AttributeCertificate) o;
        if (attrCert.getVersion() == 2) {
          type = 2;
          break;
        }
        else {
          type = 1;
        }
      }
    }

    return type;
  }

  /**
   * Return an array of the attribute certificates included. If no attribute certificates
   * are included a zero length array is returned.
   *
   * @return The attribute certifcates included.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    // build a collection of the attribute certificates
    Vector attrCerts = new Vector();
    Enumeration en = certificates.elements();
    Object o;
    while (en.hasMoreElements()) {
      o = en.nextElement();
      if (o instanceof AttributeCertificate)
        attrCerts.addElement(o);
    }

    AttributeCertificate[] attrCertsArray = new AttributeCertificate[attrCerts.size()];
    attrCerts.copyInto(attrCertsArray);

    return attrCertsArray;
  }

  /**
   * Return the certificates included.
   *
   * @return The certifcates included.
   */
  public Certificate[] getCertificates() {
    Certificate[] certArray = new Certificate[certificates.size()];
    certificates.copyInto(certArray);
    return certArray;
  }

  /**
   * Return an array of other certificates included. If no other certificates
   * are included a zero length array is returned.
   *
   * @return The other certifcates included.
   */
  public OtherCertificate[] getOtherCertificates() {
    // build a collection of the other certificates
    Vector otherCerts = new Vector();
    Enumeration enm = certificates.elements();
    Object o;
    while (enm.hasMoreElements()) {
      o = enm.nextElement();
      if (o instanceof OtherCertificate)
        otherCerts.addElement(o);
    }

    OtherCertificate[] otherCertsArray = new OtherCertificate[otherCerts.size()];
    otherCerts.copyInto(otherCertsArray);

    return otherCertsArray;
  }


  /**
   * Get the X.509 certificate that matches the given CertificateIdentifier object.
   * If no matching certificate is found <CODE> null </CODE> is returned.
   *
   * @param certID The CertificateIdentifier object specifying the certificate to be get.
   * @return The X509Certificate from this CertificateSet matched by certID.
   */
  public X509Certificate getX509Certificate(CertificateIdentifier certID) {
    Enumeration en = certificates.elements();
    Certificate curr;

    while (en.hasMoreElements()) {
      curr = (Certificate) en.nextElement();
      if (curr.getType().equalsIgnoreCase("X.509")) {
        if (certID.identifiesCert((X509Certificate) curr))
          return (X509Certificate) curr;
      }
    }

    return null;
  }

  /**
   * Return the X509 certificates included. If no X509 certificates are included
   * a zero length array is returned.
   *
   * @return The X509 certifcates included.
   */
  public X509Certificate[] getX509Certificates() {
    // build a collection of the X.509 certificates
    Vector x509Certs = new Vector();
    Enumeration en = certificates.elements();
    Object o;
    while (en.hasMoreElements()) {
      o = en.nextElement();
      if (o instanceof X509Certificate)
        x509Certs.addElement(o);
    }

    X509Certificate[] x509CertsArray = new X509Certificate[x509Certs.size()];
    x509Certs.copyInto(x509CertsArray);

    return x509CertsArray;
  }

  /** Is this CertificateSet empty. */
  public boolean isEmpty() {
    return certificates.isEmpty();
  }

  /** Remove all certificates from this CertificateSet. */
  public void removeAllCertificates() {
    certificates.removeAllElements();
  }

  /** Set certificates for this CertificateSet.
   * Replaces all certificates contained so far.
   */
  public void setCertificates(Certificate[] certs) {
    certificates.removeAllElements();
    addCertificates(certs);
  }

  /**
   * Returns the ASN.1 type of the CertificateSet.
   *
   * @return The ASN.1 object representaion of this CertificateSet.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType containing = new SET();
    Enumeration en = certificates.elements();
    Certificate cert;

    while (en.hasMoreElements()) {
      cert = (Certificate) en.nextElement();
      if (cert instanceof X509Certificate) {
        containing.addComponent(((X509Certificate) cert).toASN1Object());
      }
      else if (cert instanceof AttributeCertificate) {
        int tag = (((AttributeCertificate) cert).getVersion() == 1) ? 1 : 2;
        containing.addComponent(new CON_SPEC(tag, ((AttributeCertificate) cert).toASN1Object(), true));
      }
      else if (cert instanceof OtherCertificate) {
        OtherCertificate otherCert = (OtherCertificate) cert;
        ConstructedType sequence = new SEQUENCE();
        sequence.addComponent(otherCert.getOtherCertFormat());
        sequence.addComponent(otherCert.toASN1Object());
        containing.addComponent(new CON_SPEC(3, sequence, true));
      }
      else
        throw new CodingException("Unknown certificate type: " + cert.getType() + "!");
    }

    return containing;
  }

  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer("");

    buff.append("Certificates: " + certificates.size());
    buff.append(" -- " + countAttributeCertificates() + " attribute certificate(s), ");
    buff.append(countOtherCertificates() + " other certificate(s)\n");

    return buff.toString();
  }

  /**
   * Writes this CertificateSet DER encoded to the given stream.
   *
   * @param os The OutputStream where the CertificateSet is written to.
   * @exception IOException An error occurred while encoding or writing.
   */
  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    }
    catch (CodingException ex) {
      throw new IOException(ex.toString());
    }
  }
}
