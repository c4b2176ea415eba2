// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.UnknownAttributeValue; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** The value of an attribute whose type has no registered class; it keeps the ASN1Object. */
public class UnknownAttributeValue extends AttributeValue {

  private final ObjectID attributeType;
  private ASN1Object value;

  public UnknownAttributeValue(ObjectID attributeType) {
    this.attributeType = attributeType;
  }

  public UnknownAttributeValue(ObjectID attributeType, ASN1Object value) {
    this.attributeType = attributeType;
    this.value = value;
  }

  public ObjectID getAttributeType() {
    return attributeType;
  }

  public ASN1Object getValue() {
    return value;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
