package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The value of an OtherKeyAttribute, identified by its key attribute ID. Implementations are
 * looked up in the OtherKeyAttribute registry by ID; UnknownKeyAttribute takes any other ID.
 */
public abstract class KeyAttribute implements ASN1Type {

  /**
   * Gets the object identifier of this key attribute.
   * @return the key attribute ID
   */
  public abstract ObjectID getKeyAttributeID();

  /**
   * Decodes the key attribute value from its ASN.1 representation.
   * @param obj the key attribute value as ASN1Object
   * @exception CodingException if the value cannot be parsed
   */
  public abstract void decode(ASN1Object obj) throws CodingException;

  /**
   * Returns the ASN.1 representation of the key attribute value.
   * @return the key attribute value as ASN1Object
   */
  public abstract ASN1Object toASN1Object();

}
