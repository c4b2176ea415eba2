package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * The <i>OriginatorIdentifierOrKey</i> may take one of the following choices:
 * <ul>
 * <li>the IssuerAndSerialNumber of the <i>originator</i>,</li>
 * <li>the SubjectKeyID of the <i>originator</i>,</li>
 * <li>the OriginatorPublicKey of the <i>originator</i>.</li>
 * </ul>
 * The type of the identifier choice made for initializing this 
 * instance can be queried by {@link #getKeyIdType()}.
 * 
 * <pre> 
 *   OriginatorIdentifierOrKey ::= CHOICE {
 *       issuerAndSerialNumber IssuerAndSerialNumber,
 *       subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *       originatorKey [1] OriginatorPublicKey
 *   }
 * </pre>                          
 *
 */
class OriginatorIdentifierOrKey implements KeyIdentifier {

  /**
   * Whether to print debug info.
   */
  private static boolean debugMode = false;
  
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The security provider used for decoding an OriginatorPublicKey.
   */
  private SecurityProvider securityProvider;
  
  /**
   * The encapsulated originator identifier, i.e. {@link IssuerAndSerialNumber},
   * {@link SubjectKeyID}, or {@link OriginatorPublicKey}.
   */
  private KeyIdentifier originatorIdentifier;



  /**
   * Create an empty {@link OriginatorIdentifierOrKey} instance. 
   */
  public OriginatorIdentifierOrKey() {
    super();
  }

  /**
   * Create a new {@link OriginatorIdentifierOrKey} instance from the specified ASN.1 structure.
   *
   * @param asn1Object the ASN.1 structure representing a {@link OriginatorIdentifierOrKey} object.
   * @param sp the security provider used for decoding.
   *
   * @throws CodingException if the passed ASN.1 structure does not represent a valid
   *                         {@link OriginatorIdentifierOrKey} structure.
   */
  public OriginatorIdentifierOrKey(ASN1Object asn1Object, SecurityProvider sp) 
      throws CodingException {
    this();
    // Set before decode because the [1] OriginatorPublicKey choice is parsed with this provider.
    // Calling decode on an instance made by another constructor passes null.
    this.securityProvider = sp;
    decode(asn1Object);
  } 

  /**
   * Create a new {@link OriginatorIdentifierOrKey} from the specified originator identifier.
   *
   * @param originatorIdentifier the originator identifier to use. The OriginatorIdentifier must
   *                             be one of the supported types (IssuerAndSerialNumber, SubjectKeyID,
   *                             or OriginatorPublicKey).
   * @exception IllegalArgumentException if the identifier is of another type
   *
   * @see #getKeyIdType()
   */
  public OriginatorIdentifierOrKey(KeyIdentifier originatorIdentifier) {
    this();

    // 0: IssuerAndSerialNumber, 1: SubjectKeyID, 4: OriginatorPublicKey
    final int keyIdType = originatorIdentifier.getKeyIdType();
    // Only these three types match a CHOICE branch. toASN1Object depends on this check, since it
    // encodes every type other than 0 and 1 as [1].
    if (keyIdType != 0 &&
        keyIdType != 1 &&
        keyIdType != 4) {
      throw new IllegalArgumentException(
          "Invalid originatorIdentifier! Expected " +
          "IssuerAndSerialNumber, SubjectKeyID, or OriginatorPublicKey");
    }

    this.originatorIdentifier = originatorIdentifier;
  }

  /**
   * Get the originator identifier used by this {@link OriginatorIdentifierOrKey}.
   *
   * @return the used originator identifier. One of {@link IssuerAndSerialNumber},
   *         {@link SubjectKeyID}, or {@link OriginatorPublicKey},
   */
  public KeyIdentifier getOriginatorIdentifier() {
    return this.originatorIdentifier;
  }

  /**
   * Decode the specified ASN.1 structure and initialize this {@link OriginatorIdentifierOrKey} instance.
   *
   * @param asn1Object the ASN.1 structure to decode.
   *
   * @throws CodingException if the passed ASN.1 structure does not represent a valid
   *                         {@link OriginatorIdentifierOrKey} structure.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {

    if (!asn1Object.isA(ASN.CON_SPEC)) {
      // choice #1 - IssuerAndSerialNumber
      this.originatorIdentifier = new IssuerAndSerialNumber(asn1Object);
    } else {
      // choice #2 - SubjectKeyID or OriginatorPublicKey
      CON_SPEC conSpec = (CON_SPEC) asn1Object;
      // Both tagged choices are implicitly tagged, so the content's own tag (OCTET STRING for [0],
      // SEQUENCE for [1]) is restored before parsing.

      // Tag numbers differ from key id types: tag 0 yields SubjectKeyID (type 1) and tag 1 yields
      // OriginatorPublicKey (type 4).
      int tag = conSpec.getAsnType().getTag();

      if (tag == 0) {
        conSpec.forceImplicitlyTagged(ASN.OCTET_STRING);
        this.originatorIdentifier = new SubjectKeyID((ASN1Object) conSpec.getValue());   // choice #2 > subjectKeyIdentifier [0]
      } else if (tag == 1) {
        conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        this.originatorIdentifier = new OriginatorPublicKey((ASN1Object) conSpec.getValue(), 
            this.securityProvider); // choice #2 > originatorKey [1]
      } else {
        // Tags other than 0 and 1 are not part of the CHOICE.
        throw new CodingException("Invalid tag (" + tag + ") in OriginatorIdentifierOrKey engoding!");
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
    
    if (other instanceof OriginatorIdentifierOrKey) {
      OriginatorIdentifierOrKey ok = (OriginatorIdentifierOrKey)other;
      // Equality requires the same key id type and equal wrapped identifiers. hashCode uses only
      // the wrapped identifier, which is consistent with this.
      if (getKeyIdType() == ok.getKeyIdType()) {
        return this.originatorIdentifier.equals(ok.getOriginatorIdentifier());
      }
    }
    
    return false;
  }
  
  
  
  /**
   * {@inheritDoc}
   */
  public int getKeyIdType() {
    // Needs an identifier set by a constructor or by decode. On an empty instance the delegating
    // methods throw NullPointerException.
    return this.originatorIdentifier.getKeyIdType();
  }

  /**
   * {@inheritDoc}
   */
  public String getKeyIdTypeName() {
    return this.originatorIdentifier.getKeyIdTypeName();
  }

  /**
   * Returns a hash code value for this object, based on the hash code of the encapsulated 
   * KeyIdentifier.
   *
   * @return a hash code value for this object.
   */
  public int hashCode() {
    return this.originatorIdentifier.hashCode();
  }
  
  
  /**
   * {@inheritDoc}
   */
  public ASN1Object toASN1Object() throws CodingException {
    
    // Reverses decode: type 0 is written untagged, type 1 as [0] and type 4 as [1].
    if (this.originatorIdentifier.getKeyIdType() == 0) {
      // choice #1 - IssuerAndSerialNumber
      return this.originatorIdentifier.toASN1Object();
    } else if (this.originatorIdentifier.getKeyIdType() == 1) {
      // choice #2 - [0] SubjectKeyID
      return new CON_SPEC(0, this.originatorIdentifier.toASN1Object(), true);
    } else {
      // choice #3 - [1] OriginatorPublicKey
      return new CON_SPEC(1, this.originatorIdentifier.toASN1Object(), true);
    }
    
  }

  /**
   * Get the string value of the OriginatorIdentifierOrKey.
   *
   * @return the string value of the OriginatorIdentifierOrKey.
   */
  public String toString() {
    return getKeyIdTypeName() + ": " + this.originatorIdentifier.toString();
  }

}
