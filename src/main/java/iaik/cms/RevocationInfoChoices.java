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
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The revocation infos of a SignedData. Each of them must be either an
 * OtherRevocationInfo or a X.509 CRL.
 * 
 */
public class RevocationInfoChoices {

  /**
   * The flag can only be true when both DebugCMS debug mode and this initial value are true.
   */
  private static boolean debug = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * A vector to store the revocation infos. Each element is either a X509CRL or
   * a OtherRevocationInfo.
   */
  private Vector revocationInfos;

  /**
   * Creates an empty RevocationInfoChoices.
   */
  public RevocationInfoChoices() {
    // Every constructor ends up here, so the vector is never null.
    this.revocationInfos = new Vector();
  }

  /**
   * Reads the revocation infos from the given InputStream.
   *
   * @param in
   *          the InputStream to read from.
   * @exception CMSParsingException
   *              if the revocation infos cannot be parsed correctly.
   */
  public RevocationInfoChoices(InputStream in)
      throws CMSParsingException {
    this();
    decode(in);
  }

  /**
   * toString uses this count next to the total size.
   */
  private int countOtherRevocationInfos() {
    int count = 0;
    Enumeration elements = this.revocationInfos.elements();
    while (elements.hasMoreElements()) {
      if (elements.nextElement() instanceof OtherRevocationInfo) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * Adds the specified revocation info.
   *
   * @param revocationInfo
   *          the recovation info to add.
   * @exception IllegalArgumentException
   *              if revocationInfo is neither a iaik.x509.X509CRL nor a
   *              iaik.cms.OtherCRL.
   */
  public void addRevocationInfo(java.security.cert.CRL revocationInfo) {
    // Only these two types are ever stored, which the cast in getX509CRL and the encoding in
    // toASN1Object rely on. A null argument fails both instanceof tests and is rejected.
    if ((revocationInfo instanceof X509CRL) || (revocationInfo instanceof OtherRevocationInfo)) {
      this.revocationInfos.addElement(revocationInfo);
    } else {
      throw new IllegalArgumentException("Only iaik.x509.X509CRLs or iaik.cms.OtherCRLs are allowed!");
    }
  }

  /**
   * Adds the specified revocation infos.
   *
   * @param revocationInfos
   *          the revocation infos to add.
   * @exception IllegalArgumentException
   *              if one of the revocationInfos is neither a iaik.x509.X509CRL
   *              nor a iaik.cms.OtherCRL.
   */
  public void addRevocationInfos(java.security.cert.CRL[] revocationInfos) {
    // A null array throws NullPointerException. Elements are added one at a time, so if a later
    // element is rejected, the earlier ones stay added.
    for (int i=0; i< revocationInfos.length; i++) {
      addRevocationInfo(revocationInfos[i]);
    }
  }

  /**
   * True, if this RevocationInfoChoices contains OtherRevocationInfos, false
   * otherwise.
   *
   * @return true, if this RevocationInfoChoices contains OtherRevocationInfos,
   *         false otherwise.
   */
  public boolean containsOtherRevocationInfos() {
    Enumeration elements = this.revocationInfos.elements();
    while (elements.hasMoreElements()) {
      if (elements.nextElement() instanceof OtherRevocationInfo) {
        return true;
      }
    }
    return false;
  }

  /**
   * True, if this RevocationInfoChoices contains X509CRLs, false otherwise.
   *
   * @return true, if this RevocationInfoChoices contains X509CRLs, false
   *         otherwise.
   */
  public boolean containsX509CRLs() {
    Enumeration elements = this.revocationInfos.elements();
    while (elements.hasMoreElements()) {
      if (elements.nextElement() instanceof X509CRL) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads DER-encoded RevocationInfoChoices from the specified InputStream.
   *
   * @param inputStream
   *          the InputStream to read from
   *
   * @exception CMSParsingException
   *              if reading or parsing failed
   */
  public void decode(InputStream inputStream)
      throws CMSParsingException {

    // A stream that already is a DerInputStream is read directly, so the caller's stream moves
    // past the SET.
    if (!(inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }

    // Only the SET contents are parsed; each element is either a plain CRL or a context-specific
    // [1] element.
    DerInputStream revInfos = ((DerInputStream) inputStream).readSet();

    try {
      // The loop runs until nextTag signals that the SET has no further element. An empty SET adds
      // nothing.
      while (revInfos.nextTag() >= 0) {
        if (revInfos.nextIsContextSpecific()) {
          // parse an otherRevocationInfo (implicitly tagged SEQUENCE)
          int implicitTag;
          // The [1] tag implicitly replaces the SEQUENCE tag (universal 16). Any other tag number
          // is rejected.
          if ((implicitTag = revInfos.readContextSpecific(16)) != 1) {
            throw new CMSParsingException(
                "Invalid implicit tag " +
                implicitTag +
                " for RevocationInfoChoices!");
          }
          DerInputStream otherRevInfoObject = revInfos.readSequence();
          // The format OID comes first; the rest of the SEQUENCE is handed to OtherRevocationInfo
          // as its value. toASN1Object writes them in the same order.
          ObjectID informatType = otherRevInfoObject.readObjectID();

          try {
            this.revocationInfos.addElement(
                new OtherRevocationInfo(
                    informatType,
                    otherRevInfoObject));
          } catch (CodingException ce) {
            throw new CMSParsingException(
                "Error parsing other revocation info: "
                + ce.getMessage());
          }
        } else {
          X509CRL crl = new X509CRL(revInfos);
          this.revocationInfos.addElement(crl);
        }
      }

    } catch (java.security.cert.CRLException ce) {
      // Only the message of the CRLException is kept.
      throw new CMSParsingException(ce.getMessage());
    }
  }

  /**
   * Returns the other revocation infos of this RevocationInfoChoices.
   *
   * @return the other revocation infos of this RevocationInfoChoices.
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    Vector result = new Vector();
    Enumeration elements = this.revocationInfos.elements();
    Object crl;
    while (elements.hasMoreElements()) {
      crl = elements.nextElement();
      if (crl instanceof OtherRevocationInfo) {
        result.addElement(crl);
      }
    }
    OtherRevocationInfo[] returnValue = new OtherRevocationInfo[result.size()];
    result.copyInto(returnValue);
    return returnValue;
  }

  /**
   * Returns the revocation info of this RevocationInfoChoices.
   *
   * @return the revocation info of this RevocationInfoChoices.
   */
  public java.security.cert.CRL[] getRevocationInfos() {
    // The array is new on each call, but it holds the same CRL objects that are stored here.
    java.security.cert.CRL[] returnValue = new java.security.cert.CRL[this.revocationInfos.size()];
    this.revocationInfos.copyInto(returnValue);
    return returnValue;
  }

  /**
   * Returns the X509CRL issued from the specified issuer contained in this RevocationInfoChoices. If there is
   * more than one X509CRL for the specified issuer, the first one is returned.
   *
   * @param issuer
   *          the issuer to search the X509CRL for
   *
   * @return an X509CRL for the specified issuer contained in this RevocationInfoChoices or null, if not contained.
   */
  public X509CRL getX509CRL(iaik.asn1.structures.Name issuer) {
    Enumeration elements = this.revocationInfos.elements();
    java.security.cert.CRL crl;
    X509CRL result;
    while (elements.hasMoreElements()) {
      crl = (java.security.cert.CRL) elements.nextElement();
      if (!(crl instanceof X509CRL)) {
        continue;
      }
      result = (X509CRL) crl;
      // The first matching CRL in insertion order is returned. A CRL from a later or other issuer
      // is only found if no earlier one matches.
      if (result.getIssuerDN().equals(issuer)) {
        return result;
      }
    }
    return null;
  }

  /**
   * Returns the X509CRLs of this RevocationInfoChoices.
   *
   * @return the X509CRLs of this RevocationInfoChoices.
   */
  public X509CRL[] getX509CRLs() {
    Vector result = new Vector();
    Enumeration elements = this.revocationInfos.elements();
    Object crl;
    while (elements.hasMoreElements()) {
      crl = elements.nextElement();
      if (crl instanceof X509CRL) {
        result.addElement(crl);
      }
    }
    X509CRL[] returnValue = new X509CRL[result.size()];
    result.copyInto(returnValue);
    return returnValue;
  }

  /**
   * True, if this RevocationInfoChoices is empty, false otherwise.
   *
   * @return true, if this RevocationInfoChoices is empty, false otherwise.
   */
  public boolean isEmpty() {
    return this.revocationInfos.isEmpty();
  }

  /**
   * Removes all revocation infos from this RevocationInfoChoices.
   */
  public void removeAllRevocationInfos() {
    this.revocationInfos.removeAllElements();
  }

  /**
   * Sets the revocation info for this RevocationInfoChoices.
   *
   * @param revocationInfos
   *          the revocation info to set.
   * @exception IllegalArgumentException
   *              if one of the revocationInfos is neither a iaik.x509.X509CRL
   *              nor a iaik.cms.OtherCRL.
   */
  public void setRevocationInfos(java.security.cert.CRL[] revocationInfos) {
    // The old entries are dropped first. If an element is rejected, only the elements before it
    // remain.
    this.revocationInfos.removeAllElements();
    addRevocationInfos(revocationInfos);
  }

  /**
   * This method returns this RevocationInfoChoices as a SET in a ASN1Object
   * object.
   *
   * @exception CodingException
   *              if constructing the ASN.1 object fails.
   *
   * @return this RevocationInfoChoices as a SET in a ASN1Object object.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // An empty collection encodes as an empty SET; SignedData leaves it out entirely in that case.
    ConstructedType result = new SET();

    Enumeration revInfos = this.revocationInfos.elements();
    ConstructedType tempObject;
    java.security.cert.CRL revocationInfo;
    while (revInfos.hasMoreElements()) {
      revocationInfo = (java.security.cert.CRL) revInfos.nextElement();
      if (revocationInfo instanceof X509CRL) {
        result.addComponent(((X509CRL) revocationInfo).toASN1Object());
      } else if (revocationInfo instanceof OtherRevocationInfo) {
        // constructing an otherRevocationInfoFormat
        OtherRevocationInfo otherRevInfo = (OtherRevocationInfo) revocationInfo;
        // The OID and value are wrapped in a SEQUENCE that then carries the [1] tag in place of
        // its own, matching what decode expects.
        tempObject = new SEQUENCE();
        // first the otherCRLForm
        tempObject.addComponent(otherRevInfo.getOtherRevInfoFormat());
        // then the revocation info value
        tempObject.addComponent(otherRevInfo.toASN1Object());

        // now the implicit context spec tag
        result.addComponent(new CON_SPEC(1, tempObject, true));
      } else {
        // Only reachable if the vector holds something addRevocationInfo would refuse.
        throw new CodingException(
          "Unknown recovationInfo type: " + revocationInfo.getType() + "!");
      }
    }
    return result;
  }

  /**
   * Returns a string representation of this RevocationInfoChoices.
   *
   * @return a string representation of this RevocationInfoChoices.
   */
  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    // This count covers all entries, other revocation infos included.
    stringBuffer.append("CRLs: ")
                .append(this.revocationInfos.size());
    stringBuffer.append(" -- ")
                .append(countOtherRevocationInfos())
                .append(" other revocation info(s)\n");
    return stringBuffer.toString();
  }

  /**
   * DER-encodes this RevocationInfoChoices and writes it into the given
   * OutputStream.
   *
   * @param out
   *          the OutputStream to write this RevocationInfoChoices to.
   *
   * @exception IOException
   *              if writing fails.
   */
  public void writeTo(OutputStream out)
      throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CodingException ce) {
      // Encoding errors reach the caller as an IOException carrying the original text.
      throw new IOException(ce.toString());
    }
  }
}
