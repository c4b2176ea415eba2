package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;

/**
 * CMS Other Revocation Info Format.
 *
 * @see RevocationInfoChoices
 *
 */
public class OtherRevocationInfo extends CRL
                                 implements ASN1Type {
  /**
   * Wraps an opaque revocation-info encoding as a java.security.cert.CRL. The format OID's short
   * name serves as the CRL type.
   */
  ObjectID otherRevInfoFormat;
  ASN1 asn1;
  /**
   * Constructs an OtherRevocationInfo of the given format from the given ASN.1 object.
   */
  public OtherRevocationInfo(ObjectID otherRevInfoFormat, ASN1Object otherRevInfo)
                   throws CodingException {
    // The format is dereferenced before the body is checked, so a null format fails with
    // NullPointerException first.
    super(otherRevInfoFormat.getShortName());
    this.otherRevInfoFormat = otherRevInfoFormat;
    if (otherRevInfo == null) {
      throw new NullPointerException("OtherRevInfo must not be null!");
    } else {
      this.asn1 = new ASN1(otherRevInfo);
    }
  }
  /**
   * Constructs an OtherRevocationInfo of the given format from the encoding read from the given stream.
   */
  public OtherRevocationInfo(ObjectID otherRevInfoFormat, InputStream otherRevInfoIn)
                   throws CodingException {
    super(otherRevInfoFormat.getShortName());
    this.otherRevInfoFormat = otherRevInfoFormat;
    if (otherRevInfoIn == null) {
      throw new NullPointerException("OtherRevInfo encoding must not be null!");
    } else {
      try {
        this.asn1 = new ASN1(otherRevInfoIn);
      } catch (IOException e) {
        // Only the message of the read error is kept.
        throw new CodingException(e.getMessage());
      }
    }
  }
  /**
   * Constructs an OtherRevocationInfo of the given format from the given encoding.
   */
  public OtherRevocationInfo(ObjectID otherRevInfoFormat, byte[] otherRevInfoEncoding)
                   throws CodingException {
    super(otherRevInfoFormat.getShortName());
    this.otherRevInfoFormat = otherRevInfoFormat;
    if (otherRevInfoEncoding == null) {
      throw new NullPointerException("OtherRevInfo encoding must not be null!");
    } else {
      this.asn1 = new ASN1(otherRevInfoEncoding);
    }
  }
  /**
  * Decodes an ASN.1 encoded other revocation info.
  *
  * @param asn1object the ASN.1 object that has to be decoded
  * @exception CodingException if an error occured while parsing the ASN.1 object
  */
  public void decode(ASN1Object asn1object)
                     throws CodingException {
    // Replaces the wrapped content but keeps the format OID.
    this.asn1 = new ASN1(asn1object);
  }
  /**
   * Returns the stored encoding without interpreting it.
   */
  public byte[] getEncoded() {
      return this.asn1.toByteArray();
  }
  public ObjectID getOtherRevInfoFormat() {
    return this.otherRevInfoFormat;
  }
  /**
   * Revocation cannot be checked against an opaque format, so this always throws.
   */
  public boolean isRevoked(Certificate cert) {
    throw new RuntimeException("Method not supported!");
  }
  /**
  * Returns this other revocation info's ASN.1 representation.
  *
  * @return  this other revocation info as an ASN.1 object.
  */
  public ASN1Object toASN1Object() {
    return this.asn1.toASN1Object();
  }
  public String toString() {
    return this.asn1.toString();
  }
}
