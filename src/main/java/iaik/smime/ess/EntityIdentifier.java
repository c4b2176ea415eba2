package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * The class <tt>EntityIdentifier</tt> is used to identify the
 * signer of a <tt>SignedData</tt> object.
 *
 */

public class EntityIdentifier implements CertificateIdentifier {

  /**
   * Debug flag
   */
  private static boolean debugMode = false;

  /**
   * Holds either an IssuerAndSerialNumber or a SubjectKeyID; the constructor taking a
   * CertificateIdentifier admits only those two key id types.
   */
  private CertificateIdentifier certificateIdentifier;
  static {
    EntityIdentifier.debugMode = DebugCMS.getDebugMode() && EntityIdentifier.debugMode;
  }

  /**
   * Creates an EntityIdentifier and decodes the given ASN.1 structure.
   *
   * @param asn1 the structure to decode
   *
   * @exception CodingException if the passed ASN.1 structure is not
   * correctly coded
   */
  public EntityIdentifier(ASN1Object asn1)
  throws CodingException {
    // A null asn1 fails in decode with a NullPointerException.
    decode(asn1);
  }

  /**
   * Creates an EntityIdentifier
   *
   * @param cid the data consisting of IssuerAndSerialNumber or
   *            SubjectKeyIdentifier to identify the signer of a mailing list
   *            <tt>SignedData</tt>
   */
  public EntityIdentifier(CertificateIdentifier cid) {
    // key id type 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
    if ((cid.getKeyIdType() == 0) ||
      (cid.getKeyIdType() == 1)) {
      this.certificateIdentifier = cid;
    } else {
      throw new IllegalArgumentException(
      "Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
    }
  }

  /**
   * Decodes an <tt>EntityIdentifier</tt> from an ASN.1 structure. If the passed
   * <tt>ASN1Object</tt> cannot be decoded to an <tt>EntityIdentifier</tt> an
   * <tt>CodingException</tt> is thrown.
   *
   * @param asn1 The <tt>ASN1Object</tt> to be decoded.
   * @exception CodingException If the passed <tt>ASN1Object</tt> has not
   * been decoded successfully
   */
  public void decode(ASN1Object asn1)
  throws CodingException {

    // The two alternatives are told apart by the outer type alone: a SEQUENCE is read as
    // IssuerAndSerialNumber, anything else is passed to SubjectKeyID to decode.
    if (asn1.isA(ASN.SEQUENCE)) {
      this.certificateIdentifier = new IssuerAndSerialNumber(asn1);
      if(this.certificateIdentifier == null)
        throw new CodingException("Missing IssuerAndSerialNumber!");
    }
    else {
      this.certificateIdentifier = new SubjectKeyID(asn1);
      if(this.certificateIdentifier == null)
        throw new CodingException("Missing SubjectKeyIdentifier!");
    }
  }

  /**
   * Compares this <tt>EntityIdentifier</tt> with another object for equality.
   * Two <tt>EntityIdentifier</tt> are equal if their <tt>CertificateIdentifiers</tt>
   * are equal.
   *
   * @param obj The object this <tt>EntityIdentifier</tt> is compared with.
   *
   * @return true if both objects are equal; false otherwise.
   */
  public boolean equals(Object obj) {
    boolean equals = false;

    if (this == obj) {
      equals = true;
    } else if (obj instanceof EntityIdentifier) {
      EntityIdentifier eid = (EntityIdentifier)obj;

      // Identifiers of different key id types never compare equal, whatever their contents.
      if (this.getKeyIdType() == eid.getKeyIdType()) {
        equals = this.certificateIdentifier.equals(eid.getCertificateIdentifier());
      }
    }

    return equals;
  }

  /**
   * Returns the <tt>CertificateIdentifier</tt> of this <tt>EntityIdentifier</tt>.
   *
   * @return the <tt>CertificateIdentifier</tt> of this <tt>EntityIdentifier</tt>.
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return this.certificateIdentifier;
  }

  /**
   * Returns an <tt>int</tt> representing the corresponding type
   * of a signer of a mailing list.
   * @return an <tt>int</tt> representing the corresponding type of a signer of
   * a mailing list (IssuerAndSerialNumber or SubjectKeyIdentifier).
   */
  public int getKeyIdType() {
    // Type numbers: 0 for IssuerAndSerialNumber, 1 for SubjectKeyIdentifier, the only two the
    // constructor accepts.
    return this.certificateIdentifier.getKeyIdType();
  }

  /**
   * Returns a string representing the corresponding type
   * of signers of a mailing list.
   * @return a string representing the corresponding type of signers of
   * a mailing list (IssuerAndSerialNumber or SubjectKeyIdentifier).
   */
  public String getKeyIdTypeName() {
    return this.certificateIdentifier.getKeyIdTypeName();
  }

  /**
   * Returns a hashcode for this <tt>EntityIdentifier</tt>
   * @return a hashcode for this <tt>EntityIdentifier</tt>.
   */
  public int hashCode() {
    // Delegates to the contained identifier, in line with equals.
    return this.certificateIdentifier.hashCode();
  }

  /**
   * Check whether this <tt>EntityIdentifier</tt> corresponds with a certificate.
   * @param cert The certificate to check.
   * @return whether this <tt>EntityIdentifier</tt> corresponds with
   * a certificate.
   */
  public boolean identifiesCert(X509Certificate cert) {
    // The matching rules are those of the contained identifier.
    return this.certificateIdentifier.identifiesCert(cert);
  }

  /**
   * Checks whether this identifer is the mail list identifier
   * for the given <tt>MLData</tt> object.
   *
   * @param mlData the <tt>MLData</tt> object for which a mail list
   *               identifier corresponds
   *
   * @return true if this identifier is the mail list
   *              for the <tt>MLData</tt> object, false otherwise
   */
  public boolean isMailListIdentifierFor(MLData mlData) {
    // A null mail list identifier yields false, since null fails the instanceof test in equals.
    return this.equals(mlData.getMailListIdentifier());
  }

  /**
   * <tt>toASN1Object</tt> returns the ASN.1 representation of this object.
   * @return the ASN.1 representation of the contained certificate identifier,
   * an <tt>IssuerAndSerialNumber</tt> or a <tt>SubjectKeyID</tt>.
   *
   */
  public ASN1Object toASN1Object() {
    ASN1Object asn1 = null;
    try {
      asn1 = this.certificateIdentifier.toASN1Object();
    } catch (CodingException ce) {
      // An encoding failure is rethrown unchecked as InternalErrorException, with the cause
      // attached.
      throw new InternalErrorException(
      "Error encoding certificate identifier: " + ce.getMessage(), ce);
    }

    return asn1;
  }

  /**
   * Returns a string representation of this object.
   *
   * @return a string representation of this object.
   */
  public String toString() {
    return this.certificateIdentifier.toString();
  }

}
