// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.AttributeValue; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/** The value of an Attribute, of a type registered with {@link Attribute#register}. */
public abstract class AttributeValue implements ASN1Type {

  /** The OID of the attribute this value belongs to. */
  public abstract ObjectID getAttributeType();

  /** The attribute's name. */
  public String getName() {
    return getAttributeType().getName();
  }
}
