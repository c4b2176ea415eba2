package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

public class CMSCertList implements Serializable {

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


  private SignedData signedData;


  /**
   * Create an empty CMSCertList object.
   */
  public CMSCertList() {
    signedData = new SignedData(ObjectID.cms_data);
  }

  /**
   * Create a CMSCertList object by reading the list from the input stream.
   *
   * @param in The InputStream where this CMSCertList is passed from.
   * @exception CMSParsingException The CMSCertList is not coded properly.
   * @exception IOException Problem occured reading the InputStream.
   */
  public CMSCertList(InputStream in) throws CMSParsingException, IOException {
    ContentInfo contentInfo = new ContentInfo(in);
    signedData = (SignedData) contentInfo.getContent();
  }

  /**
   * Called on deserialization.
   * Read the data as DER encoded data.
   *
   * @param s The ObjectInputStream where this object is read from.
   * @exception IOException An error occurred reading the object.
   */
  private void readObject(ObjectInputStream s) throws IOException {

    try {
      ContentInfo contentInfo = new ContentInfo(s);
      signedData = (SignedData) contentInfo.getContent();
    }
    catch (CMSParsingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Called on serialization.
   * Write the data as DER encoded data.
   *
   * @param s The ObjectOutputStream where this CMSCertList object is written to.
   * @exception IOException An error occurred while writing the object.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    try {
      s.write(toByteArray());
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


  /**
   * Return an array of the attribute certificate included.
   *
   * @return The attribute certifcates included. If no attribute certificates
   * are included an zero length array is returned.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return signedData.getAttributeCertificates();
  }

  /**
   * Returns all CRLs,.
   *
   * @return  The CRLs.
   */
  public X509CRL[] getCRLList() {
    return signedData.getCRLs();
  }

  /**
   * Returns all the certificates included.
   *
   * @return  The certificates provided.
   */
  public Certificate[] getCertificateList() {
    return signedData.getCertificates();
  }

  /**
   * Return the certificates' set.
   *
   * @return The certificates' set.
   */
  public CertificateSet getCertificateSet() {
    return signedData.getCertificateSet();
  }

  /**
   * Return the X509 certificates included. If no X509 certificates are included
   * a zero length array is returned.
   *
   * @return The X509 certifcates included.
   */
  public X509Certificate[] getX509Certificates() {
    return signedData.getX509Certificates();
  }

  /**
   * Set the CRLs.
   *
   * @param crls The CRLs.
   */
  public void setCRLList(X509CRL[] crls) {
    signedData.setCRLs(crls);
  }

  /**
   * Set the certificate set.
   *
   * @param certificates The certificate set.
   */
  public void setCertificateList(CertificateSet certificates) {
    signedData.setCertificateSet(certificates);
  }

  /**
   * Set the certificates.
   *
   * @param certificates The certificates.
   */
  public void setCertificateList(Certificate[] certificates) {
    signedData.setCertificates(certificates);
  }

  /**
   * Returns the DER fully encoded CMSCertList.
   *
   * @return  The DER fully encoded CMSCertList.
   */
  public byte[] toByteArray() throws CMSException {
    return (new ContentInfo(signedData)).toByteArray();
  }

  @Override
  public String toString() {
   return signedData.toString();
  }

  /**
   * Writes this CMSCertList DER encoded as ContentInfo to the given stream.
   *
   * @param ostream The OutputStream where the CMSCertList is written to.
   * @exception IOException An error occurred while encoding or writing.
   */
  public void writeTo(OutputStream ostream) throws IOException {
    try {
      DerCoder.encodeTo((new ContentInfo(signedData)).toASN1Object(), ostream);
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

}
