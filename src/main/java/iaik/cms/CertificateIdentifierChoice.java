/*
 * Wraps a certificate identifier that is either an IssuerAndSerialNumber (key id type 0) or a
 * SubjectKeyID (type 1), and converts it to and from the ASN.1 choice between them. On decoding,
 * the tag decides the form: a context-specific object is read as a subject key id, and anything
 * else is read as issuer and serial number. On encoding, the same tag is added back. Equality,
 * hashing, certificate matching and the type name all delegate to the wrapped identifier.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

class CertificateIdentifierChoice implements CertificateIdentifier {

  /**
   * Set by either constructor or by decode; every delegating method reads it without a null check.
   */
  private CertificateIdentifier certificateIdentifier;

  public CertificateIdentifierChoice (ASN1Object object) throws CodingException {
    decode(object);
  }

  /**
   * The identifier must report type 0 or 1, so the encoded form always stays one of the two choice
   * alternatives; a null identifier fails with a NullPointerException here.
   */
  public CertificateIdentifierChoice (CertificateIdentifier identifier) {
    // key id type 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
    if (identifier.getKeyIdType() != 0 && identifier.getKeyIdType() != 1) {
      throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!"); 
    }
    certificateIdentifier = identifier;
  }

  public CertificateIdentifier getIdentifier() {
    return certificateIdentifier;
  }

  /**
   * Replaces any identifier this object held before.
   */
  public void decode(ASN1Object object) throws CodingException {
    if (object.isA(ASN.CON_SPEC)) {
      CON_SPEC cs = (CON_SPEC) object;
      // Implicit tagging drops the inner universal tag, so the parser is told the [0] content is
      // an OCTET STRING before the value is read.
      cs.forceImplicitlyTagged(ASN.OCTET_STRING);
      certificateIdentifier = new SubjectKeyID((ASN1Object) cs.getValue());
      if (certificateIdentifier == null) {
        throw new CodingException("Missing SubjectKeyIdentifier!");
      }
    } else {
      // Untagged input is parsed by IssuerAndSerialNumber, which raises its own CodingException
      // for a malformed structure.
      certificateIdentifier = new IssuerAndSerialNumber(object);
      if (certificateIdentifier == null) {
        throw new CodingException("Missing IssuerAndSerialNumber!");
      }
    }
  }

  public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object instanceof CertificateIdentifierChoice) {
          CertificateIdentifierChoice other = (CertificateIdentifierChoice)object;
          // Checking the key id type first keeps an issuer-and-serial identifier from ever
          // matching a subject key id.
          return getKeyIdType() == other.getKeyIdType() && certificateIdentifier.equals(other.getIdentifier());
      }
      return false;
  }

  public int getKeyIdType() {
    return certificateIdentifier.getKeyIdType();
  }

  public String getKeyIdTypeName() {
    return certificateIdentifier.getKeyIdTypeName();
  }

  public int hashCode() {
    // Equal instances wrap equal identifiers, so reusing their hash keeps hashCode consistent with
    // equals.
    return certificateIdentifier.hashCode();
  }

  public boolean identifiesCert(X509Certificate certificate) {
    return certificateIdentifier.identifiesCert(certificate);
  }

  public ASN1Object toASN1Object() {
    try {
      ASN1Object object = certificateIdentifier.toASN1Object();
      // anything but IssuerAndSerialNumber (type 0) is tagged [0] implicitly
      if (certificateIdentifier.getKeyIdType() != 0) {
        object = new CON_SPEC(0, object, true);
      }
      return object;
    }
    catch (CodingException e) {
      // The checked CodingException is rethrown unchecked because this method declares no
      // exceptions.
      throw new InternalErrorException("Error encoding certificate identifier: " + e.getMessage(), e);
    }
  }

  public String toString() {
    // For example, this gives the type name, then ": ", then the wrapped identifier's own text.
    return getKeyIdTypeName() + ": " + certificateIdentifier.toString();
  }

}
