package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * CMS Other Certificate Format.
 *
 * @see CertificateChoices
 *
 */
public class OtherCertificate extends Certificate
                              implements ASN1Type {
  /**
   * Wraps an opaque certificate encoding as a java.security.cert.Certificate. The format OID's
   * short name serves as the certificate type.
   */
  ObjectID otherCertFormat;
  ASN1 asn1;
  /**
   * Constructs an OtherCertificate of the given format from the given ASN.1 object.
   */
  public OtherCertificate(ObjectID otherCertFormat, ASN1Object otherCert)
                   throws CodingException {
    // The format is dereferenced before the body is checked, so a null format fails with
    // NullPointerException first.
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (otherCert == null) {
      throw new NullPointerException("OtherCert must not be null!");
    } else {
      this.asn1 = new ASN1(otherCert);
    }
  }
  /**
   * Constructs an OtherCertificate of the given format from the encoding read from the given stream.
   */
  public OtherCertificate(ObjectID otherCertFormat, InputStream otherCertIn)
                   throws CodingException {
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (otherCertIn == null) {
      throw new NullPointerException("OtherCert encoding must not be null!");
    } else {
      try {
        this.asn1 = new ASN1(otherCertIn);
      } catch (IOException e) {
        throw new CodingException(e.getMessage());
      }
    }
  }
  /**
   * Constructs an OtherCertificate of the given format from the given encoding.
   */
  public OtherCertificate(ObjectID otherCertFormat, byte[] otherCertEncoding)
                   throws CodingException {
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (otherCertEncoding == null) {
      throw new NullPointerException("OtherCert encoding must not be null!");
    } else {
      this.asn1 = new ASN1(otherCertEncoding);
    }
  }
  /**
  * Decodes an ASN.1 encoded other certificate.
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
   * Returns the stored encoding without interpreting the certificate body.
   */
  public byte[] getEncoded() {
      return this.asn1.toByteArray();
  }
  public ObjectID getOtherCertFormat() {
    return this.otherCertFormat;
  }
  /**
   * An opaque format yields no key, so this always returns null.
   */
  public PublicKey getPublicKey() {
      return null;
  }
  /**
  * Returns this other certificate's ASN.1 representation.
  *
  * @return  this other certificate as an ASN.1 object.
  */
  public ASN1Object toASN1Object() {
    return this.asn1.toASN1Object();
  }
  public String toString() {
    return this.asn1.toString();
  }
  /**
   * Both verify variants always throw.
   */
  public void verify(PublicKey pubKey) {
      throw new RuntimeException("Method not supported!");
  }
  public void verify(PublicKey pubKey, String sigprovider) {
      throw new RuntimeException("Method not supported!");
  }
}
