package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * KeyAttribute for a key attribute ID that has no dedicated implementation.
 * <p>
 * The key attribute ID is given on instance creation; the decoded ASN.1
 * value is kept as it is and returned unchanged by {@link #toASN1Object}.
 * </p>
 */
public class UnknownKeyAttribute extends KeyAttribute {

  private ASN1Object value;

  private ObjectID attributeType;

  public UnknownKeyAttribute(ObjectID keyAttributeID) {
    this.attributeType = keyAttributeID;
  }

  public void decode(ASN1Object encoded) {
    value = encoded;
  }

  public boolean equals(Object obj) {
    return false;
  }

  public ObjectID getKeyAttributeID() {
    return attributeType;
  }

  public String getName() {
    return attributeType.getID();
  }

  public int hashCode() {
    return attributeType.hashCode();
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public String toString() {
    return "Unknown key attribute:\n" + value.toString() + "\n";
  }

} // class UnknownKeyAttribute
