package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * This attribute refers to another CMS object, which holds the encrypted version 
 * of the content protected by the enclosing CMS object. This attribute may only 
 * occur within the authenticated attributes of a SignedData. 
 * 
 * <pre>
 * ContentReference ::= SEQUENCE {
 *   contentType ContentType,
 *   signedContentIdentifier ContentIdentifier,
 *   originatorSignatureValue OCTET STRING
 * }
 * </pre>
 * 
 * The contentType attribute identifies the type of the encrypted content 
 * contained within the CMS object to which the signed data eContent refers.
 * 
 * The signedContentIdentifier attribute assigns to the CMS object an identifier 
 * that can be used for referencing the CMS object from other CMS objects. 
 * 
 * The originatorSignatureValue attribute contains a copy of the signatureValue 
 * field of the SignerInfo of the content, i.e. the signatureValue of the signer.    
 *   
 * @see iaik.asn1.structures.Attribute
 * @see iaik.smime.ess.ContentIdentifier
 */
public class ContentReference extends ESSAttributeValue {
  
  /**
   * The attribute object identifier. Its value is ObjectID.contentReference. 
   */
  public final static ObjectID oid = ObjectID.contentReference;
  private static boolean debugMode = DebugCMS.getDebugMode() && false;
  
  /**
   * Left null by the default constructor until decode runs; toString and hashCode dereference
   * contentType and signedContentIdentifier.
   */
  private ObjectID contentType;
  private ContentIdentifier signedContentIdentifier;
  private byte[] originatorSignatureValue;

  static { Attribute.register(oid, ContentReference.class); };

  /**
   * Default constructor.
   */
  public ContentReference() { }

  /**
   * Constructor for decoding purpose.
   * 
   * @param content The ASN.1 structure representing the content of this object.
   * @exception CodingException If the content does not contain a syntactically 
   * correct ESS ContentReference attribute value.
   */
  public ContentReference(ASN1Object content) throws CodingException { 
    this();
    decode(content);
  }

  /**
   * Constructor setting all mandatory data at once.
   * 
   * @param contentType The content type identifier.
   * It identifies the type of the inner encrypted content within the 
   * encapsulated CMS object
   * @param sci The signed content identifier. 
   * It assigns an identifier to the encapsulated CMS object
   * @param originatorSignatureValue The originator signature value. 
   * It corresponds to the signature value of signature of the content.
   * @exception IllegalArgumentException If the contentType or the signed content 
   * identifier is null.  
   */
  public ContentReference(ObjectID contentType, ContentIdentifier sci, byte originatorSignatureValue[]) {
    this();

    // The content type and the signed content identifier must not be null.
    if (contentType == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing content type!");
    }
    if (sci == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing signed content identifier!");
    }
    if (sci == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing originator signature value!");
    }
    this.contentType = contentType;
    this.signedContentIdentifier = sci;
    this.originatorSignatureValue = originatorSignatureValue;
  }

  /**
   * Decodes the given ASN.1 structure representing the content of this object.
   * 
   * @param asn1Object The ASN.1 structure representing the content of this object.
   * @exception CodingException If the given structure does not contain a syntactically 
   * correct ESS ContentReference attribute value.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    // Components are read by position with no type checks. The order must be content type,
    // identifier, signature value, matching toASN1Object.
    contentType = (ObjectID)asn1Object.getComponentAt(0);
    // The identifier component is decoded as an OCTET STRING by ContentIdentifier.
    signedContentIdentifier = new ContentIdentifier(asn1Object.getComponentAt(1));
    originatorSignatureValue = (byte[])asn1Object.getComponentAt(2).getValue();
  }

  /**
   * @see iaik.smime.ess.ESSAttributeValue#toASN1Object()
   */
  public ASN1Object toASN1Object() {
    // The component order must stay in step with decode.
    ConstructedType result = new SEQUENCE();
    
    result.addComponent(contentType);
    // The identifier must be non-null, since its own toASN1Object is called here.
    result.addComponent(signedContentIdentifier.toASN1Object());
    result.addComponent(new OCTET_STRING(originatorSignatureValue));
    
    return result;
  }

  /**
   * @see iaik.smime.ess.ESSAttributeValue#getAttributeType()
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  public boolean equals(Object o) {
    // Each field is compared in turn; a null field equals only a null field, and the signature
    // bytes are compared with CryptoUtils.equalsBlock.
    boolean result = true;
    
    if (this == o) {
      result = true;
    } else if (o instanceof ContentReference) {
      ContentReference cr = (ContentReference)o;
      
      if ((contentType != null) && (cr.contentType != null)) {
        if (!contentType.equals(cr.contentType)) {
          return false;
        }
      } else {
        if (!((contentType == null) && (cr.contentType == null))) {
          return false;
        }
      }

      if ((signedContentIdentifier != null) && (cr.signedContentIdentifier != null)) {
        if (!signedContentIdentifier.equals(cr.signedContentIdentifier)) {
          return false;
        }
      } else {
        if (!((signedContentIdentifier == null) && (cr.signedContentIdentifier == null))) {
          return false;
        }
      }

      if ((originatorSignatureValue != null) && (cr.originatorSignatureValue != null)) {
        result = CryptoUtils.equalsBlock(originatorSignatureValue, cr.originatorSignatureValue);
      } else {
        result = (originatorSignatureValue == null) && (cr.originatorSignatureValue == null);
      }
    } else {
      result = false;
    }
    
    return result;
  }

  /**
   * Returns the content type associated with the content.   
   * 
   * @return the content type.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Returns the originator signature value of the inner content.   
   * 
   * @return the originator signature value.
   */
  public byte[] getOriginatorSignatureValue() {
    return originatorSignatureValue;
  }

  /**
   * Returns the signed content identifier associated with the content.   
   * 
   * @return the signed content identifier.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }

  /**
   * Returns a hash code for this object.
   * 
   * @return a hash code.
   */
  public int hashCode() {
    // Uses only the signed content identifier, which equal objects always share. It must be
    // non-null.
    return signedContentIdentifier.hashCode();
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    
    // contentType and signedContentIdentifier must be set before this is called.
    result.append("contentType: " + contentType.getName() + "\n");
    result.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    result.append("originatorSignatureValue: " + Util.toString(originatorSignatureValue));
  
    return result.toString();
  }
}
