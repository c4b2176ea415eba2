package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

/**
 * This class implements the SignatureTimeStampToken attribute.
 */

public class SignatureTimeStampToken extends AttributeValue
{

  /**
   * This is the object identifier for this attribute type.
   */
  public static final ObjectID oid = ObjectID.timeStampToken;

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
    // Debug output is on only when both the global CMS flag and this class's flag are set.
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // Registers this class under oid at class initialization. The Class is looked up by name only
    // while attributeClass is null.
    Attribute.register(SignatureTimeStampToken.oid,
                       SignatureTimeStampToken.attributeClass != null ?
                         attributeClass :
                         (attributeClass =
                            classForName("iaik.smime.attributes.SignatureTimeStampToken")));
  }


  /**
   * The attribute value of this SignatureTimeStampToken.
   */
  private ASN1Object token;


  /**
   * Create an empty SignatureTimeStampToken. This constructor can be used in conjunction with
   * the decode method.
   */
  public SignatureTimeStampToken()
  {
  }


  /**
   * Create a SignatureTimeStampToken from the given ASN.1 encoded data.
   *
   * @param asn1Object the ASN.1 encoded SignatureTimeStampToken.
   */
  public SignatureTimeStampToken(ASN1Object asn1Object)
  {
    this();
    // decode accepts any ASN1Object without checks, so this constructor declares no
    // CodingException.
    decode(asn1Object);
  }


  /**
   * This helper method uses the passed class name to retrieve the corresponding
   * class object. This method will throw a NoClassDefFoundError in case
   * the class for the given class name cannot be found.
   *
   * @param className
   *          The name of the class for which the Class object is to be
   *          retrieved.
   * @return The class object corresponding to the passed class name.
   */
  static Class classForName(final String className)
  {
    Class result = null;
    try {
      result = Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // The checked ClassNotFoundException becomes an Error so this can be called from static
      // initializers.
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return(result);
  } // classForName;


  /**
   * Decode the ASN.1 encoded SignatureTimeStampToken and perform the
   * inverse transformation.
   *
   * @param asn1Object
   *          the ASN.1 encoded SignatureTimeStampToken.
   */
  public void decode(ASN1Object asn1Object)
  {
    // The token is stored as given, not parsed, and the same object is what toASN1Object returns.
    token = asn1Object;
  }


  /**
   * Check if two SignatureTimeStampTokens are equal.
   *
   * @param obj
   *          the object to compare.
   * @return true if the DER encodings of both SignatureTimeStampTokens are
   *         equal, false otherwise.
   */
  public boolean equals(Object obj)
  {
    if (this == obj) {
      // same object => equal
      return true;
    }

    if (!(obj instanceof SignatureTimeStampToken)) {
      return false;
    }

    SignatureTimeStampToken sTST = (SignatureTimeStampToken)obj;

    // Tokens are equal when their DER encodings match byte for byte, so differently built objects
    // with the same encoding compare equal. A null token equals only another null token.
    if ((token != null) && (sTST.token != null)) {
      byte[] derToken = DerCoder.encode(token);
      byte[] derSTST  = DerCoder.encode(sTST.token);
      return CryptoUtils.equalsBlock(derToken, derSTST);
    }
    else if ((token == null) && (sTST.token == null)) {
      return true;
    }
    return false;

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
   * Get hashCode for this SignatureTimeStampToken.
   *
   * @return The hashcode for this SignatureTimeStampToken.
   */
  public int hashCode()
  {
    // Every instance hashes to the oid hash, which stays consistent with the encoding-based equals
    // without encoding the token.
    return(oid.hashCode());
  }


  /**
   * Returns the time stamp token of this SignatureTimeStampToken as ASN1Object.
   *
   * @return the ASN.1 encoded SignatureTimeStampToken.
   * @exception NullPointerException
   *              if the token is null.
   */
  public ASN1Object toASN1Object()
  {
    // An empty object cannot be encoded, and this check reports that instead of returning null.
    if (token == null) {
      throw new NullPointerException("Missing time stamp token!");
    }
    return(token);
  }


  /**
   * Get String representation of this SignatureTimeStampToken.
   *
   * @return The String representation of this SignatureTimeStampToken.
   */
  public String toString()
  {
    // Concatenation yields "null" when no token is set.
    return token + "";
  }

} // SignatureTimeStampToken
