package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

/**
 * This class represents the attribute as defined in PKCS#9.
 * Unknown attribute values are resolved to their registered implementations.
 */
class DecodedAttribute extends Attribute {

  /**
   * Create an empty Attribute.
   */
  public DecodedAttribute() {
    super();
  }

  /**
   * Create an Attribute with the specified AttributeValue.
   *
   * @param attributeValue The value of this Attribute.
   */
  public DecodedAttribute(AttributeValue attributeValue) throws CodingException {
    super(attributeValue);
  }

  /**
   * Get the first attribute value of this attribute.
   * If the attribute has no values, this method
   * returns null.
   *
   * @return The first attribute value of this attribute.
   * @exception CodingException if the attribute value cannot
   * be decoded.
   */
  public AttributeValue getAttributeValue()
    throws CodingException
  {
      AttributeValue[] values = getAttributeValues();
      // An attribute without values gives null instead of an exception.
      return values.length > 0 ? values[0] : null;
  } // end getAttributeValue

  /**
   * Get the values of this attribute.
   * UnknownAttributeValues are resolved to their registered
   * counterparts where possible.
   *
   * @return The values of this attribute.
   * @exception CodingException if the attribute value cannot
   * be decoded.
   */
  public AttributeValue[] getAttributeValues()
    throws CodingException
  {
    // Each UnknownAttributeValue is replaced in the returned array by its resolved form. Values of
    // a type without an implementation stay unknown.
    AttributeValue[] values = super.getAttributeValues();
    int numValues = values.length;
        
    if (numValues > 0) {
        for (int i=0; i<numValues; i++) {
          AttributeValue value = values[i];
          if (value instanceof UnknownAttributeValue) {
            // decode the value
            values[i] = AttributeSet.resolveAttributeValue((UnknownAttributeValue)value);
          }
        } // end for all elements
    }

    return values;
  } // end getAttributeValues
  
  /**
   * Return the attribute as string.
   *
   * @return String
   */
  public String toString () {
    StringBuffer sb = new StringBuffer();
    ObjectID type = getType();
    if (type != null){
      sb.append(type.getName() + ":\n");
    }
    
    try {
      AttributeValue[] values = getAttributeValues();
      if (values != null && values.length > 0) {
        
        for (int i=0; i<values.length; i++){
          // Values are appended one after another with no separator.
          sb.append(values[i].toString());
        }
      } 
    } catch (Exception ex) {
      // A decoding error falls back to the base class text, so it does not escape toString.
      return super.toString();
    }
    
    return sb.toString();
  } // end toString

  
}
