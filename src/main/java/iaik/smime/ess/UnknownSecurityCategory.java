package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.CryptoUtils;

/**
 * represents a SecurityCategory that is not supported by this implementation
 * because for example a proprietary security label (maybe defined in a company
 * policy).
 * 
 */

public class UnknownSecurityCategory extends SecurityCategory
{

  /**
   * the object identifier identifying the security-category
   */
  private ObjectID type;

  /**
   * holds the encoded categories value
   */
  private ASN1Object encodedValue;



  /**
   * The value stays null until decode is called.
   */
  public UnknownSecurityCategory(ObjectID type)
  {
    this.type = type;
  }



  /**
   * constructs an internal representation of a concrete security category from
   * the DER encoded object.
   * 
   * @param in
   *          the DER encoded SecurityCategory
   */
  public void decode(ASN1Object in)
  {
    // Keeps the object as received; the value is never interpreted.
    encodedValue = in;
  }



  /**
   * Returns true if this object is equal to the parameter. Returns true, if the
   * same type (e.g. the object ids are equal) and the values are equal.
   * 
   * @param another
   *          the SecurityCategory to compare this object with.
   * @return true if the object is equal to this object, false otherwise.
   */
  public boolean equals(Object another)
  {
    // The type OIDs must match first; only then are the encodings compared.
    boolean b = super.equals(another);

    if (b) {
      // Compares DER bytes with the other category's toASN1Object. Any category with the same type
      // and an identical encoding therefore counts as equal.
      return CryptoUtils.equalsBlock(DerCoder.encode(encodedValue),
          DerCoder.encode(((SecurityCategory)another).toASN1Object()));
    }

    return b;
  }



  /**
   * Returns the ID (ObjectID) of this security category.
   * 
   * @return the ID of this security category.
   */
  public ObjectID getType()
  {
    return this.type;
  }



  /**
   * Creates the ASN.1 representation of the object.
   * 
   * @return the ASN.1 DER encoding of the object.
   */
  public ASN1Object toASN1Object()
  {
    return encodedValue;
  }



  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Unknown SecurityCategory:\n");
    sb.append(encodedValue.toString() + "\n");

    return sb.toString();
  }

}
