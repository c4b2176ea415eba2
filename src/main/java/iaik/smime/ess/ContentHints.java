package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;

/**
 * This attribute provides information about the inner content of a CMS object, which
 * may be useful when the CMS object is protected and, thus, at the MailBox no longer
 * inspectable. 
 *   
 * <pre>
 * ContentHints ::= SEQUENCE {
 *  contentDescription UTF8String (SIZE (1..MAX)) OPTIONAL,
 *  contentType ContentType
 * }
 * </pre>
 * 
 * The contentDescription attribute contains the textual name of the content. 
 * The attribute is structured to provide for unlimited characters from any language. 
 * 
 * The contentType attribute indicates the type of the content.
 * 
 * @see iaik.asn1.structures.Attribute  
 */
public class ContentHints extends ESSAttributeValue {
  /** 
   * The attribute object identifier. Its value is ObjectID.contentHint. 
   */
  public static final ObjectID oid = ObjectID.contentHint;
  
  /**
   * Because of the trailing "&& false" this flag is always false.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  static { Attribute.register(oid, ContentHints.class); };

  /**
   * The maximum number of allowed content descriptions,  
   */
  private static int maxContentDescriptions = 1;
  
  /**
   * Null means no description. When set, every element is encoded in array order ahead of
   * contentType.
   */
  private UTF8String contentDescriptions[];
  /**
   * Left null by the default constructor. toASN1Object, equals, hashCode and toString all
   * dereference it, so it must be set or decoded before any of them is called.
   */
  private ObjectID contentType;

  /**
   * Default constructor.
   */
  public ContentHints() { }

  /**
   * Constructor for decoding purpose.
   * 
   * @param content The ASN.1 structure representing the content of this object.
   * @exception CodingException If the content does not contain a syntactically 
   * correct ESS ContentHints attribute value.
   */
  public ContentHints(ASN1Object content) throws CodingException { 
    this();
    decode(content);
  }

  /**
   * Constructor with mandatory content type.
   * 
   * @param contentType The content type.
   */
  public ContentHints(ObjectID contentType) {
    this();

    if (contentType == null) {
      throw new IllegalArgumentException("Cannot create ContentHints. Missing content type!");
    }
    this.contentType = contentType;
  }

  /**
   * Sets the maximum number of allowed content descriptions.
   * A CodingException is thrown when decoding, and an IllegalArgumentException 
   * when setting, more content descriptions.  
   * 
   * @param maxNum The number of allowed content descriptions. Must be >= 0.  
   */
  public static void setMaxNumOfContentDescriptions(int maxNum) {
    // The limit is static and applies to every instance. With 0, decode accepts only a lone
    // content type and setContentDescriptions accepts only an empty array.
    if (maxNum < 0) {
      throw new IllegalArgumentException("max must be >= 0");
    }
    maxContentDescriptions = maxNum;
  }
  
  /**
   * Decodes the given ASN.1 structure representing the content of this object.
   * 
   * @param asn1Object The ASN.1 structure representing the content of this object.
   * @exception CodingException If the given structure does not contain a syntactically 
   * correct ESS ContentHints attribute value.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    // The content type is the last component, so up to maxContentDescriptions + 1 components are
    // allowed. With the default limit of 1, a sequence of 1 or 2 components passes and 3 is
    // rejected.
    int nComp = asn1Object.countComponents();
    if (nComp == 0) {
      throw new CodingException("Invalid number of components (" + nComp + "). Min 1 required!");
    } else if (nComp > maxContentDescriptions + 1) {
      throw new CodingException("Invalid number of components (" + nComp + "). Max " + maxContentDescriptions + " allowed!");
    }
    
    ASN1Object ai;
    int i = 0;
    int last;
    // All components but the last are descriptions. For example, nComp 3 gives last 2, reads
    // descriptions at 0 and 1, and leaves i at 2 for the content type.
    if (nComp > 1) {
      last = nComp - 1;
      nComp = last;
      contentDescriptions = new UTF8String[nComp];
      while (i < last) {
        ai = asn1Object.getComponentAt(i);
        if (!ai.isA(ASN.UTF8String)) {
          throw new CodingException("Invalid ASN.1 type (" + ai.getAsnType() + ") of content description field! Expected UTF8String!");
        }
        contentDescriptions[i++] = (UTF8String)ai;
      }
    } 

    // Here i is 0 when there are no descriptions, otherwise the index of the last component.
    ai = asn1Object.getComponentAt(i);
    if (!ai.isA(ASN.ObjectID)) {
      throw new CodingException("Invalid ASN.1 type (" + ai.getAsnType() + ") of content type field! Expected ObjectID!");
    }
    contentType = (ObjectID)asn1Object.getComponentAt(i);
  }

  /**
   * @see iaik.smime.ess.ESSAttributeValue#toASN1Object()
   */
  public ASN1Object toASN1Object() {
    // Descriptions must come first and contentType last, because decode reads the final component
    // as the content type.
    ConstructedType result = new SEQUENCE();

    if (contentDescriptions != null) {
      for (int i = 0; i < contentDescriptions.length; i++) {
        result.addComponent(contentDescriptions[i]);
      }
    }
    result.addComponent(contentType);
    
    return result;
  }

  /**
   * @see iaik.smime.ess.ESSAttributeValue#getAttributeType()
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Descriptions are compared element by element in order. Null matches only null, so a null array
   * and an empty array are unequal.
   */
  public boolean equals(Object o) {
    boolean result = false;
    
    if (this == o) {
      result = true;
    } else if (o instanceof ContentHints) {
      ContentHints ch = (ContentHints)o;
      
      if ((contentDescriptions != null) && (ch.contentDescriptions != null)) {
        if (contentDescriptions.length != ch.contentDescriptions.length) {
          return false;
        }
        for (int i = 0; i < contentDescriptions.length; i++) {
          if (!contentDescriptions[i].equals(ch.contentDescriptions[i])) {
            return false;
          }
        }
      } else {
        if (!((contentDescriptions == null) && (ch.contentDescriptions == null))) {
          return false;
        }
      }
      result = contentType.equals(ch.contentType);
    }
    
    return result;
  }

  /**
   * Returns the content description associated with the content.   
   * The content description is only allowed to be used if the content can 
   * be rendered for human viewing.
   *  
   * @return the content description, or null if not set.
   */
  public String getContentDescription() {
    // Only the first description is returned; use getContentDescriptions for the rest.
    return ((contentDescriptions == null) || (contentDescriptions.length == 0)) ? null : (String)contentDescriptions[0].getValue();
  }
  
  /**
   * Returns the content descriptions associated with the content.   
   * The content descriptions are only allowed to be used if the content can 
   * be rendered for human viewing.
   * 
   * NOTE: This method can only be called when the content descriptions have been extracted
   * during decoding (i.e. decode() has been called on this object) or if they have been 
   * set by setContentDescription() or setContentDescriptions().  
   *  
   * @return the content descriptions, or null if not set.
   */
  public String[] getContentDescriptions() {
    String cd[] = null;

    if (contentDescriptions != null) {
      // The values are copied into a new String array, so the caller never gets the internal
      // UTF8String array.
      cd = new String[contentDescriptions.length];
      for (int i = 0; i < contentDescriptions.length; i++) {
        cd[i] = (String)contentDescriptions[i].getValue();
      } 
    }
    
    return cd;
  }

  /**
   * Returns the content type associated with the content.   
   * 
   * NOTE: This method can only be called when the content type has been extracted
   * during decoding (i.e. decode() has been called on this object) or if it has been 
   * set by the constructor.  
   *  
   * @return the content type.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Uses contentType alone. This stays consistent with equals, since equal objects always share an
   * equal contentType. contentType must be non-null.
   */
  public int hashCode() {
    return contentType.hashCode();
  }

  /**
   * Sets a single content description associated with the content.   
   * The content description is only allowed to be used if the content can 
   * be rendered for human viewing.
   * Overwrites any previously set content descriptions.
   * 
   * @param contentDescription the content description, or null when the content description
   * should be removed.
   */
  public void setContentDescription(String contentDescription) {
    if (contentDescription != null) {
      // Replaces any earlier descriptions with a single-element array.
      this.contentDescriptions = new UTF8String[] { new UTF8String(contentDescription) };
    } else {
      this.contentDescriptions = null; 
    }
  }
  
  /**
   * Sets one or more content descriptions associated with the content.   
   * The content descriptions are only allowed to be used if the content can 
   * be rendered for human viewing.
   * Overwrites any previously set content descriptions.
   * Only needs to be used when more than one content description is present in the 
   * content.
   * 
   * @param contentDescriptions the content descriptions, or null when the content descriptions
   * should be removed.
   * @exception IllegalArgumentException If there are more content descriptions than 
   * allowed or if one of its elements is null.  
   */
  public void setContentDescriptions(String contentDescriptions[]) {
    if (contentDescriptions != null) {
      int cdLen = contentDescriptions.length;
      // The length is checked before the field is replaced, so an over-long argument leaves the
      // current descriptions untouched.
      if (cdLen > maxContentDescriptions) {
        throw new IllegalArgumentException("Too many contentDescription terms! Max " + maxContentDescriptions + " allowed!");
      }
      UTF8String cds[] = new UTF8String[cdLen];

      String str;
      for (int i = 0; i < cdLen; i++) {
        str = contentDescriptions[i];
        if (str == null) {
          throw new IllegalArgumentException("contentDescription element must not be null!");
        }
        cds[i] = new UTF8String(str); 
      }
      this.contentDescriptions = cds;
    } else {
      this.contentDescriptions = null;
    }
  }
  
  public String toString() {
    StringBuffer result = new StringBuffer();
    if (contentDescriptions != null) {
      for (int i = 0; i < contentDescriptions.length; i++) {
        result.append("contentDescription: " + contentDescriptions[i].getValue() + "\n");
      }
    }
    // contentType must be set, or getName fails.
    result.append("contentType: " + contentType.getName());
  
    return result.toString();
  }
}
