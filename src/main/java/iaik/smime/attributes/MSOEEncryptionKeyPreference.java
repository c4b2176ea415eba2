package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;

/**
 * This class implements the MSOEEncryptionKeyPreference attribute type.
 */

public class MSOEEncryptionKeyPreference extends AttributeValue
{
  /**
   * This is the object identifier for this attribute type.
   */
  public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.16.4",
                                                  "MSOE Encryption CertID");

  /**
   * Attach the debugging flag to this class.
   */

  private static boolean debugMode = false;


  /**
   * The class of this Attribute to register with the Attribute class.
   */
  static Class attributeClass;

  /*
   * Attach this AttributeValue to the factory.
   */
  static {
    // Debug output for this class is on only when both the global CMS debug flag and this class's
    // flag are set.
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // Registers this class under oid when the class is initialized. The Class is looked up by name
    // only while attributeClass is still null.
    Attribute.register(MSOEEncryptionKeyPreference.oid,
                       MSOEEncryptionKeyPreference.attributeClass != null ?
                         attributeClass :
                         (attributeClass =
                            classForName("iaik.smime.attributes.MSOEEncryptionKeyPreference")));
  }


  /**
   * The recipient identifier.
   */
  private IssuerAndSerialNumber issuerAndSerial;


  /**
   * Create an empty MSOEEncryptionKeyPreference. This constructor can be used in conjunction with
   * the decode method.
   */
  public MSOEEncryptionKeyPreference()
  {
  }


  /**
   * Create the MSOEEncryptionKeyPreference from the given ASN.1 encoded data.
   *
   * @param asn1Object the ASN.1 encoded MSOEEncryptionKeyPreference.
   * @exception CodingException if the ASN.1 structure does not represent a valid MSOEEncryptionKeyPreference.
   */
  public MSOEEncryptionKeyPreference(ASN1Object asn1Object) throws CodingException
  {
    this();
    decode(asn1Object);
  }


  /**
   * Create an MSOEEncryptionKeyPreference object with the specified issuerAndSerialNumber as
   * content.
   *
   * @param issuerAndSerial the issuerAndSerialNumber.
   */
  public MSOEEncryptionKeyPreference(IssuerAndSerialNumber issuerAndSerial)
  {
    this();
    // A null identifier is refused here because equals, hashCode and toASN1Object dereference it
    // without a check.
    if (issuerAndSerial == null) {
      throw new IllegalArgumentException("Cannot create MSOEEncryptionKeyPreference. Missing issuerAndSerialNumber!");
    }
    this.issuerAndSerial = issuerAndSerial;
  }


  /**
   * This helper method uses the passed class name to retrieve the corresponding class object.
   * This method will throw a NoClassDefFoundError in case the class for the given class
   * name cannot be found.
   *
   * @param  className  The name of the class for which the Class object is to be retrieved.
   * @return The class object corresponding to the passed class name.
   */
  static Class classForName(final String className)
  {
    Class result = null;
    try {
      result = Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // ClassNotFoundException is checked and cannot leave a static initializer, so it is rethrown
      // as an Error.
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return(result);
  } // classForName;


  /**
   * Decode the ASN.1 encoded MSOEEncryptionKeyPreference and perform the inverse transformation.
   *
   * @param asn1Object the ASN.1 encoded MSOEEncryptionKeyPreference.
   * @exception CodingException if the ASN.1 structure does not represent a valid MSOEEncryptionKeyPreference.
   */
  public void decode(ASN1Object asn1Object) throws CodingException
  {
    // The value is a bare IssuerAndSerialNumber with no context tag, unlike
    // SMIMEEncryptionKeyPreference. Any CodingException from parsing passes straight out.
    issuerAndSerial = new IssuerAndSerialNumber(asn1Object);
  }


  /**
   * Check if two MSOEEncryptionKeyPreferences are equal.
   *
   * @param obj the object to compare.
   * @return true if all fields of both encryption key preferences are equal, false otherwise.
   */
  public boolean equals(Object obj)
  {
    boolean result = false;

    if (this == obj) {
      // same object => equal
      return true;
    }

    if (obj instanceof MSOEEncryptionKeyPreference) {
      MSOEEncryptionKeyPreference sEKP = (MSOEEncryptionKeyPreference)obj;
      // Expects issuerAndSerial on this object to be set, either by the identifier constructor or
      // by decode.
      result = issuerAndSerial.equals(sEKP.issuerAndSerial);
    }

    return (result);

  } // equals


  /**
   * Get the OID for this AttributeValue.
   *
   * @return the oid for this AttributeValue.
   */
  public ObjectID getAttributeType()
  {
    return(oid);
  }


  /**
   * Get the issuer and serial from this object.
   *
   * @return the issuer and serial from this object.
   */
  public IssuerAndSerialNumber getEncryptionCertID()
  {
    return(issuerAndSerial);
  }


  /**
   * Get hashCode for this MSOEEncryptionKeyPreference.
   *
   * @return The hashcode for this MSOEEncryptionKeyPreference.
   */
  public int hashCode()
  {
    int hCode = oid.hashCode();
    // Equal objects share the identifier, so adding its hash to the fixed oid hash keeps hashCode
    // consistent with equals.
    return(hCode + issuerAndSerial.hashCode());
  }


  /**
   * Encodes this MSOEEncryptionKeyPreference into an ASN1Object as an IssuerAndSerialNumber.
   *
   * @return the ASN.1 encoded MSOEEncryptionKeyPreference data
   */
  public ASN1Object toASN1Object()
  {
    return(issuerAndSerial.toASN1Object());
  }


  /**
   * Get String representation of this MSOEEncryptionKeyPreference.
   *
   * @return The String representation of this MSOEEncryptionKeyPreference.
   */
  public String toString()
  {
    // String concatenation yields "null" for an empty object instead of throwing.
    return(issuerAndSerial + "");
  }

} // MSOEEncryptionKeyPreference
