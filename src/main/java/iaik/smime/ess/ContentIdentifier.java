package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;
import java.util.Date;

/**
 * This attribute binds a contentIdentifier to a CMS object by either including an 
 * instance of this attribute as an authenticated attribute within the 
 * SignedData encapsulating the CMS object, or by including an instance of 
 * this attribute within the EncryptedContentInfo of as unprotected attribute. 
 * 
 * <pre>
 * ContentIdentifier ::= OCTET STRING 
 * </pre>
 * 
 * @see iaik.asn1.structures.Attribute 
 */
public class ContentIdentifier extends ESSAttributeValue {
  
  /**
   * The attribute object identifier. Its value is ObjectID.contentIdentifier. 
   */
  public final static ObjectID oid = ObjectID.contentIdentifier;
  private static boolean debugMode = DebugCMS.getDebugMode() && false;
  
  /**
   * Raw identifier bytes. The byte[] constructor and get() hand over the same array without
   * copying, so outside changes to that array show up here.
   */
  private byte[] identifier;

  static { Attribute.register(oid, ContentIdentifier.class); };

  /**
   * Default constructor.
   */
  public ContentIdentifier() { }

  /**
   * Constructor for decoding purpose.
   * 
   * @param content The ASN.1 structure representing the content of this object.
   */
  public ContentIdentifier(ASN1Object content) { 
    this();
    // Expects an OCTET STRING; its value is taken directly as the identifier bytes.
    decode(content);
  }

  /**
   * Creates a content identifier for the given general names object, e.g. a 
   * subjectDN. The current date and a random nonce are appended.
   *   
   * @param generalNames The general names of the content author.
   */
  public ContentIdentifier(GeneralNames generalNames) {
    this(generalNames, null);
  }
  
  /**
   * Creates a content identifier for the given general names object, e.g. a 
   * subjectDN. The current date and a random nonce are appended.
   *   
   * @param generalNames The general names of the content author.
   * @param securityProvider The security provider to use for generating the random nonce,
   * or null to use the default security provider.
   */
  public ContentIdentifier(GeneralNames generalNames, SecurityProvider securityProvider) {
    this();
    // The identifier starts with the DER encoding of the general names, followed by the current
    // date and a fresh random nonce.
    identifier = computeIdentifier(DerCoder.encode(generalNames.toASN1Object()), null, null, securityProvider);
  }

  /**
   * Creates a content identifier for the given general names object, e.g. a 
   * subjectDN. The content identifier is the DER encoded general names followed by
   * the DER encoded date and the nonce.
   *   
   * @param generalNames The general names of the content author.
   * @param date The date. If <code>null</code>, the current date is used.
   * @param nonce The nonce. If <code>null</code>, a random nonce is generated.
   */
  public ContentIdentifier(GeneralNames generalNames, Date date, byte nonce[]) {
    this();
    identifier = computeIdentifier(DerCoder.encode(generalNames.toASN1Object()), date, nonce, null);
  }

  /**
   * Creates a content identifier for the given subject DN. The current date and 
   * a random nonce are appended.
   * 
   * @param subjectDN The subject DN of the content author.
   */
  public ContentIdentifier(Name subjectDN) {
    this(subjectDN, null, null);
  }
  
  /**
   * Creates a content identifier for the given subject DN. The current date and 
   * a random nonce are appended.
   * 
   * @param subjectDN The subject DN of the content author.
   * @param securityProvider The security provider to use for generating the random nonce,
   * or null to use the default security provider.
   */
  public ContentIdentifier(Name subjectDN, SecurityProvider securityProvider) {
    this();
    identifier = computeIdentifier(DerCoder.encode(subjectDN.toASN1Object()), null, null, securityProvider);
  }

  /**
   * Creates a content identifier for the given name. The content identifier is 
   * the DER encoded name followed by the DER encoded date and the nonce.
   * 
   * @param subjectDN The subject DN of the content author.
   * @param date The date. If <code>null</code>, the current date is used.
   * @param nonce The nonce. If <code>null</code>, a random nonce is generated.
   */
  public ContentIdentifier(Name subjectDN, Date date, byte nonce[]) {
    this();
    identifier = computeIdentifier(DerCoder.encode(subjectDN.toASN1Object()), date, nonce, null);
  }

  /**
   * Creates a content identifier for the given public key. The current date and 
   * a random nonce are appended.
   * 
   * @param publicKey the public key of the content author.
   */
  public ContentIdentifier(PublicKey publicKey) {
    this(publicKey, null, null);
  }
  
  /**
   * Creates a content identifier for the given public key. The current date and 
   * a random nonce are appended.
   * 
   * @param publicKey the public key of the content author.
   * @param securityProvider The security provider to use for generating the random nonce,
   * or null to use the default security provider.
   */
  public ContentIdentifier(PublicKey publicKey, SecurityProvider securityProvider) {
    this();
    // The public key's own encoding is used as given, not re-encoded as DER here.
    identifier = computeIdentifier(publicKey.getEncoded(), null, null, securityProvider);
  }
  
  /**
   * Creates a content identifier for the given public key. The content identifier is 
   * the encoded public key followed by the DER encoded date and the nonce.
   * 
   * @param publicKey the public key of the content author.
   * @param date The date. If <code>null</code>, the current date is used.
   * @param nonce The nonce. If <code>null</code>, a random nonce is generated.
   */
  public ContentIdentifier(PublicKey publicKey, Date date, byte nonce[]) {
    this();
    identifier = computeIdentifier(publicKey.getEncoded(), date, nonce, null);
  }

  /**
   * Creates a content identifier. The internal representation is a byte array.
   * 
   * @param identifier The byte representation of a content identifier. 
   */
  public ContentIdentifier(byte[] identifier) {
    this();

    if (identifier == null) {
      throw new IllegalArgumentException("Cannot create ContentIdentifier. Missing identifier value!");
    }
    this.identifier = identifier;
  }

  // concatenates the encoding, the DER encoded GeneralizedTime date and the nonce
  private static byte[] computeIdentifier(byte encoding[], Date date, byte nonce[], SecurityProvider securityProvider) {
    // A null date means the time of this call, so two identifiers built from the same name
    // normally differ.
    if (date == null) {
      date = new Date();
    }
    if (nonce == null) {
      // A null provider falls back to the default SecurityProvider. The nonce is 16 bytes from its
      // SecureRandom.
      SecurityProvider sp = (securityProvider == null) ? SecurityProvider.getSecurityProvider() : securityProvider;
      nonce = new byte[16];
      sp.getSecureRandom().nextBytes(nonce);
    }
    ChoiceOfTime dateOct = new ChoiceOfTime(date);
    // GeneralizedTime is forced so the date encoding does not depend on which time type
    // ChoiceOfTime would otherwise pick.
    dateOct.setEncodingType(ASN.GeneralizedTime);
    byte encodedDate[] = DerCoder.encode(dateOct.toASN1Object());
    // The three parts are simply concatenated with no separator. For example, a 40-byte name
    // encoding, a 17-byte encoded date and the 16-byte default nonce give a 73-byte identifier.
    byte ret[] = new byte[encoding.length + encodedDate.length + nonce.length];
    System.arraycopy(encoding, 0, ret, 0, encoding.length);
    System.arraycopy(encodedDate, 0, ret, encoding.length, encodedDate.length);
    System.arraycopy(nonce, 0, ret, encoding.length + encodedDate.length, nonce.length);
    
    return ret;
  }

  /**
   * Decodes the given ASN.1 structure representing the content of this object.
   * 
   * @param asn1Object The ASN.1 structure representing the content of this object.
   */
  public void decode(ASN1Object asn1Object) {
    identifier = (byte[])asn1Object.getValue();
  }

  /**
   * @see iaik.smime.ess.ESSAttributeValue#toASN1Object()
   */
  public ASN1Object toASN1Object() {
    // The default constructor leaves identifier null, so decode or a value-setting constructor
    // must run first.
    if (identifier == null) {
      throw new NullPointerException("Identifier must not be null!");
    }
    return new OCTET_STRING(identifier);
  }

  public boolean equals(Object o) {
    // Two instances whose identifiers are both null count as equal. Otherwise the bytes are
    // compared with CryptoUtils.equalsBlock.
    boolean result = true;
    
    if (this == o) {
      result = true;
    } else if (o instanceof ContentIdentifier) {
      ContentIdentifier ci = (ContentIdentifier)o;
      if ((identifier != null) && (ci.identifier != null)) {
        result = CryptoUtils.equalsBlock(identifier, ci.identifier);
      } else {
        result = (identifier == null) && (ci.identifier == null);
      }
    } else {
      result = false;
    }
    
    return result;
  }

  /**
   * Returns the value of this content identifier.   
   *  
   * @return the content identifier, or null if not set.
   */
  public byte[] get() {
    return identifier;
  }
  
  /**
   * Returns the ASN.1 object identifier of the content identifier attribute.
   * 
   * @return The ASN.1 object identifier of the content identifier attribute.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns a hash code value for this object.
   * 
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // Derived from the identifier bytes, which matches the byte-wise comparison in equals.
    return Util.calculateHashCode(identifier);
  }

  /**
   * Returns a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append(Util.toString(identifier));

    return result.toString();
  }
}
