package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 *
 * CMS OriginatorInfo type:
 * <pre>
 *
 *  OriginatorInfo ::= SEQUENCE {
 *     certs  [0] CertificateSet OPTIONAL,
 *     crls   [1] RevocationInfoChoices OPTIONAL }
 * </pre>
 *
 */
public class OriginatorInfo {
  /**
   * Starts false and the static block ANDs it with DebugCMS's flag, so it stays false whatever
   * DebugCMS reports.
   */
  private static boolean debugMode = false;
  /**
   * Both parts start as empty collections rather than null, so a fresh instance reports isEmpty()
   * and the getters can delegate straight through.
   */
  private CertificateSet certificateSet = new CertificateSet();
  private RevocationInfoChoices revocationInfoChoices = new RevocationInfoChoices();
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }
  public OriginatorInfo() {}
  /**
   * Fields keep their empty defaults for any optional component absent from the encoding.
   */
  public OriginatorInfo(ASN1Object asn1) throws CMSParsingException {
    this();
    decode(asn1);
  }
  /**
   * Declares no exception, yet read or parse errors still reach the caller as a checked
   * IOException thrown through decode(InputStream).
   */
  public OriginatorInfo(InputStream in) {
    this();
    decode(in);
  }
  public boolean containsCRLs() {
    return !this.revocationInfoChoices.isEmpty();
  }
  public boolean containsCertificates() {
    return !this.certificateSet.isEmpty();
  }
  /**
  * Decodes this OriginatorInfo from given ASN.1 object.
  *
  * @param  asn1object the ASN.1 object this OriginatorInfo is to decode from.
  * @exception CMSParsingException if this OriginatorInfo cannot be decoded from given
  *            ASN.1 object.
  */
  public void decode(ASN1Object asn1object)
                            throws CMSParsingException {
    // Re-encodes the object to DER and parses those bytes, so both decode entry points share one
    // parser.
    byte[] encoding = DerCoder.encode(asn1object);
    if (encoding == null) {
        throw new CMSParsingException("Cannot decode OriginatorInfo!");
    }
    try {
      decode(new ByteArrayInputStream(encoding));
    } catch (Exception ex) {
      // Only the message is kept; the original exception type and stack trace are lost.
      throw new CMSParsingException(ex.getMessage());
    }
  }
  /**
   * Decodes this OriginatorInfo from its DER encoding read from the given stream.
   * Read or parsing errors are thrown as IOException without being declared.
   *
   * @param inputStream the stream supplying the DER encoding.
   */
  public void decode(InputStream inputStream) {
    try {
      // An existing DerInputStream is used as is, so its current read position carries over.
      if (!(inputStream instanceof DerInputStream)) {
        inputStream = new DerInputStream(inputStream);
      }
      DerInputStream seqIn = ((DerInputStream) inputStream).readSequence();
      int tag;
      try {
        // Absent optional components are simply skipped. Tag order is not checked, and a repeated
        // tag replaces the earlier set.
        while (seqIn.nextIsContextSpecific()) {
          // 17: universal SET tag of the implicitly tagged components
          tag = seqIn.readContextSpecific(17);
          switch (tag) {
            case 0:
              this.certificateSet = new CertificateSet(seqIn);
              break;
            case 1:
              this.revocationInfoChoices = new RevocationInfoChoices(seqIn);
              break;
            default:
              // Components decoded before an unknown tag stay assigned to this object when the
              // error is thrown.
              throw new CMSParsingException("Invalid implicit tag "+tag+"!");
          }
        }
      } catch (CMSParsingException ex) {
        throw new IOException("Error parsing Object! "+ex.getMessage());
      }
    } catch (Throwable ex) {
      // The original checked exception reaches the caller even though none is declared, so callers
      // that want to handle it must catch Exception or Throwable.
      throw rethrowUnchecked(ex);
    }
  }
  /**
   * Returns all attribute certificates in this OriginatorInfo
   * as an array.
   *
   * @return all attribute certificate in this OriginatorInfo or
   * an empty array.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return this.certificateSet.getAttributeCertificates();
  }
  public X509CRL[] getCRLs() {
    return this.revocationInfoChoices.getX509CRLs();
  }
  /**
   * Returns the certificate identified by the given certificate identifier.
   *
   * @param certId The certificate identifier.
   * @return the Certificate
   * @exception CMSException if the certificate is not available.
   */
  public X509Certificate getCertificate(CertificateIdentifier certId)
                                      throws CMSException {
    if (this.certificateSet == null)
      throw new CMSException("Certificate not found!");
    X509Certificate cert = this.certificateSet.getX509Certificate(certId);
    if (cert == null)
      throw new CMSException("Certificate not found!");
    return cert;
  }
  public CertificateSet getCertificateSet() {
    return this.certificateSet;
  }
  public Certificate[] getCertificates() {
    return this.certificateSet.getCertificates();
  }
  public OtherCertificate[] getOtherCertificates() {
    return this.certificateSet.getOtherCertificates();
  }
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return this.revocationInfoChoices.getOtherRevocationInfos();
  }
  public RevocationInfoChoices getRevocationInfoChoices() {
    return this.revocationInfoChoices;
  }
  public X509Certificate[] getX509Certificates() {
    return this.certificateSet.getX509Certificates();
  }
  public boolean isEmpty() {
    return this.certificateSet.isEmpty() &&
           this.revocationInfoChoices.isEmpty();
  }
  /**
   * A null or empty array clears the existing holder rather than replacing it.
   */
  public void setCRLs(iaik.x509.X509CRL[] crls) {
    if ((crls == null) || (crls.length == 0)) {
      this.revocationInfoChoices.removeAllRevocationInfos();
    } else {
      this.revocationInfoChoices.setRevocationInfos(crls);
    }
  }
  public void setCertificateSet(CertificateSet certSet) {
    this.certificateSet = certSet;
  }
  public void setCertificates(Certificate[] certs) {
    this.certificateSet.setCertificates(certs);
  }
  /**
   * Null empties the current holder instead of nulling the field. Callers that kept it from
   * getRevocationInfoChoices see it emptied too.
   */
  public void setRevocationInfoChoices(RevocationInfoChoices revInfoChoices) {
    if (revInfoChoices == null) {
      this.revocationInfoChoices.removeAllRevocationInfos();
    } else {
      this.revocationInfoChoices = revInfoChoices;
    }
  }
  public ASN1Object toASN1Object()
                      throws CMSException {
    // Empty parts are omitted, so an instance with neither part encodes as an empty SEQUENCE.
    ConstructedType signedData = new SEQUENCE();
    try {
      if ((this.certificateSet != null) && !this.certificateSet.isEmpty()) {
        // true marks the tag as implicit, which matches decode restoring the universal SET tag
        // (17) when it reads the component.
        signedData.addComponent(new CON_SPEC(0, this.certificateSet.toASN1Object(),
                                               true));
      }
      if ((this.revocationInfoChoices != null) && !this.revocationInfoChoices.isEmpty()) {
        signedData.addComponent(new CON_SPEC(1,
                        this.revocationInfoChoices.toASN1Object(), true));
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return signedData;
  }
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (this.certificateSet != null) {
      buffer.append(this.certificateSet);
    }
    if (this.revocationInfoChoices != null) {
      buffer.append(this.revocationInfoChoices);
    }
    return buffer.toString();
  }
  /**
   * An encoding failure surfaces as an IOException that carries only the CMSException's text.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Throws the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
