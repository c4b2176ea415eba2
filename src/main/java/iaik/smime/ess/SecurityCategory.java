package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * abstract class representing a security category.
 * 
 */

public abstract class SecurityCategory implements ASN1Type
{

  /**
   * constructs an internal representation of a concrete security category from
   * the DER encoded object.
   * 
   * @param in
   *          the DER encoded SecurityCategory
   */
  public abstract void decode(ASN1Object in);



  /**
   * Returns true if this object is equal to the parameter. Returns true, if
   * both are of the same type (e.g. the object ids are equal).
   * 
   * @param another
   *          the SecurityCategory to compare this object with.
   * @return true if the object is equal to this object, false otherwise.
   */
  public boolean equals(Object another)
  {
    // Equality rests only on the type OID. UnknownSecurityCategory calls this first and then also
    // compares the values.
    boolean b = (this == another);

    if (!b && another instanceof SecurityCategory) {

      b = getType()
          .equals(((SecurityCategory)another).getType());
    }

    return b;
  }



  /**
   * Gets the name (alias in OID) of this security category.
   * 
   * @return The name (alias) of this security category.
   */
  public String getName()
  {
    return getType().getName();
  }



  /**
   * Returns the ID (ObjectID) of this security category.
   * 
   * @return the ID of this security category
   */
  public abstract ObjectID getType();



  /**
   * Returns a hash code value for this object.
   * 
   * @return the hash code value for this object.
   */
  public int hashCode()
  {
    // Derived from the type OID alone, so it stays consistent with equals here and with subclasses
    // that only add checks on top of it.
    return getType().hashCode();
  }



  /**
   * Creates the ASN.1 representation of the object.
   * 
   * @return the ASN.1 DER encoding of the object.
   */
  public abstract ASN1Object toASN1Object();

  /**
   * Returns a String representation of the entries of this SecurityCategory.
   * 
   * @return a String representation of the entries of this SecurityCategory.
   */
  public abstract String toString();
}
