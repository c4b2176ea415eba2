package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Identifies a signer certificate either by an IssuerAndSerialNumber or 
 * by a [0] tagged RecipientKeyIdentifier.
 * 
 * {@link #getSignerIdentifier} returns the
 * {@link IssuerAndSerialNumber} or {@link RecipientKeyIdentifier} used.
 */
class SignerIdentifier implements CertificateIdentifier {

  /**
   * The IssuerAndSerialNumber / RecipientKeyIdentifier part of the Signer
   * Certificate identification.
   */
  private CertificateIdentifier signerIdentifier;

  /**
   * Create an empty SignerIdentifier.
   */
  public SignerIdentifier() {
    super();
  }

  /**
   * Create a new SignerIdentifier from the specified ASN1Object.
   * 
   * @param asn1 the ASN.1 structure representing a SignerIdentifier.
   * @throws CodingException if the passed ASN.1 structure does not represent a
   *           valid SignerIdentifier structure.
   */
  public SignerIdentifier(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  /**
   * Create a new SignerIdentifier from the specified IssuerAndSerialNumber or
   * RecipientKeyIdentifier.
   * 
   * @param identifier the identifier to use for the SignerIdentifier.
   * @exception IllegalArgumentException if the identifier is of another type
   */
  public SignerIdentifier(CertificateIdentifier identifier) {
    this();
    // Other types are rejected because toASN1Object only distinguishes type 0, written untagged,
    // from everything else, written with a [0] tag.
    final int kt = identifier.getKeyIdType();
    // 0: IssuerAndSerialNumber, 2: RecipientKeyIdentifier
    if (kt != 0 &&
        kt != 2) {
      throw new IllegalArgumentException(
          "Invalid signerIdentifier! Expected " +
          "RecipientKeyIdentifier or IssuerAndSerialNumber!");
    }
    this.signerIdentifier = identifier;
  }

  /**
   * Get the IssuerAndSerialNumber or RecipientKeyIdentifier used by this
   * SignerIdentifier.
   * 
   * @return the used {@link IssuerAndSerialNumber}|{@link RecipientKeyIdentifier}.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return this.signerIdentifier;
  }

  /**
   * Decode the specified ASN.1 structure and initialize this SignerIdentifier
   * instance.
   * @param asn1 the ASN.1 Structure to decode.
   * @throws CodingException if the passed ASN.1 structure does not represent a
   *           valid SignerIdentifier.
   */
  public void decode(ASN1Object asn1) throws CodingException {

    // An untagged structure is the IssuerAndSerialNumber choice. Any context-specific structure is
    // read as RecipientKeyIdentifier, whatever its tag number.
    if (!asn1.isA(ASN.CON_SPEC)) {

      // issuerAndSerialNumber IssuerAndSerialNumber
      this.signerIdentifier = new IssuerAndSerialNumber(asn1);
      if (this.signerIdentifier == null) {
        throw new CodingException(
            "Cannot create KeyAgreeRecipientIdentifier. "
                + "Missing IssuerAndSerialNumber!");
      }

    } else {

      // [0] RecipientKeyIdentifier
      CON_SPEC conSpec = (CON_SPEC) asn1;
      // The [0] tag replaces the content's own SEQUENCE tag, so it is forced back to SEQUENCE
      // before RecipientKeyIdentifier parses it.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      this.signerIdentifier = new RecipientKeyIdentifier((ASN1Object) conSpec
          .getValue());

      if (this.signerIdentifier == null) {
        throw new CodingException(
            "Cannot create KeyAgreeRecipientIdentifier. "
                + "Missing RecipientKeyIdentifier!");
      }
    }
  }

  /**
   * Returns <code>true</code> if the two objects of this type are equal
   * 
   * @param other another object to check for equality
   *
   * @return <code>true</code> if this object is the same as the obj 
   *   argument; <code>false</code> otherwise.
   */
  public boolean equals(Object other) {
    if (this == other) return true;
    
    if (other instanceof SignerIdentifier) {
      SignerIdentifier si = (SignerIdentifier)other;
      // Instances are equal only when both wrap the same identifier type and the wrapped
      // identifiers are equal. hashCode delegates to the same wrapped object, so equal instances
      // hash alike.
      if (getKeyIdType() == si.getKeyIdType()) {
        return this.signerIdentifier.equals(si.getSignerIdentifier());
      }
    }
    
    return false;
  }
  
  /**
   * Get the key identifier type of the encapsulated identifier.
   * 
   * @return the key identifier type
   */
  public int getKeyIdType() {
    // Requires an identifier set by a constructor or by decode. On an empty instance this and the
    // other delegating methods throw NullPointerException.
    return this.signerIdentifier.getKeyIdType();
  }
  
  /**
   * Get the name of the key identifier type.
   * 
   * @return the name of the key identifier type
   */
  public String getKeyIdTypeName() {
    return this.signerIdentifier.getKeyIdTypeName();
  }

  /**
   * Returns a hash code value for this object, based on the hash code of the 
   * encapsulated identifier.
   *
   * @return a hash code value for this object.
   */
  public int hashCode() {
    return this.signerIdentifier.hashCode();
  }  

  /**
   * Check whether the specified Certificate is identified by this (Signer)CertificateIdentifier. 
   * 
   * @param certificate the certificate to check
   * @return <code>true</code> if the specified cert is identified by this identifier
   */
  public boolean identifiesCert(X509Certificate certificate) {
    return this.signerIdentifier.identifiesCert(certificate);
  }

  /**
   * {@inheritDoc}
   */
  public ASN1Object toASN1Object() {

    try {
      ASN1Object asn1 = this.signerIdentifier.toASN1Object();
      
      // Type 0 stays untagged and type 2 gets the [0] tag that decode removes, so encoding and
      // decoding round-trip.
      if (this.signerIdentifier.getKeyIdType() != 0) {
        // add [0] tag to RecipientKeyIdentifier
        asn1 = new CON_SPEC(0, asn1, true);
      }
      
      return asn1;
    } catch (CodingException ex) {
      // toASN1Object declares no checked exception, so an encoding failure is rethrown unchecked
      // as an internal error.
      throw new InternalErrorException("Error encoding certificate identifier: " + ex.getMessage(),
          ex);
    }
  }

  /**
   * Get the string value of the SignerIdentifier.
   *
   * @return the string value of the SignerIdentifier.
   */
  public String toString() {
    return getKeyIdTypeName() + ": " + this.signerIdentifier.toString();
  }
}
