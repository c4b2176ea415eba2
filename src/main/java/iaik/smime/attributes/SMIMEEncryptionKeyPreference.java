package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * This class implements the SMIMEEncryptionKeyPreference attribute type.
 * The SMIMEEncryptionKeyPreference identifies the certificate which
 * should be used for encryption when selecting among multiple
 * certificates associated with a particular user.
 *
 * <PRE>
   SMIMEEncryptionKeyPreference ::= CHOICE {
     issuerAndSerialNumber [0] IssuerAndSerialNumber,
     receipentKeyId        [1] RecipientKeyIdentifier,
     subjectAltKeyIdentifier [2] SubjectKeyIdentifier }
   </PRE>
 */

public class SMIMEEncryptionKeyPreference extends AttributeValue
{

  /**
   * Attach the debugging flag to this class.
   */

  private static boolean debugMode = false;


  /**
   * This is the object identifier for this attribute type.
   */
  public static final ObjectID oid = ObjectID.encrypKeyPref;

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
    Attribute.register(SMIMEEncryptionKeyPreference.oid,
                       SMIMEEncryptionKeyPreference.attributeClass != null ?
                         attributeClass :
                         (attributeClass =
                            classForName("iaik.smime.attributes.SMIMEEncryptionKeyPreference")));
  }


  /**
   * The recipient identifier.
   */
  private CertificateIdentifier certificateIdentifier;


  /**
   * Create an empty SMIMEEncryptionKeyPreference. This constructor can be used in conjunction with
   * the decode method.
   */
  public SMIMEEncryptionKeyPreference()
  {
  }


  /**
   * Create the SMIMEEncryptionKeyPreference from the given ASN.1 encoded data.
   *
   * @param asn1Object the ASN.1 encoded SMIMEEncryptionKeyPreference.
   * @exception CodingException if the ASN.1 structure does not represent a valid SMIMEEncryptionKeyPreference.
   */
  public SMIMEEncryptionKeyPreference(ASN1Object asn1Object) throws CodingException
  {
    this();
    decode(asn1Object);
  }


  /**
   * Create an SMIMEEncryptionKeyPreference object with the specified certificateIdentifier as
   * content.
   *
   * @param certificateIdentifier the certificateIdentifier.
   */
  public SMIMEEncryptionKeyPreference(CertificateIdentifier certificateIdentifier)
  {
    this();
    // A null identifier is refused because equals and hashCode dereference it without a check.
    if (certificateIdentifier == null) {
      throw new IllegalArgumentException("Cannot create SMIMEEncryptionKeyPreference. Missing certificate identifier!");
    }
    this.certificateIdentifier = certificateIdentifier;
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
      // The checked ClassNotFoundException becomes an Error so this can be called from static
      // initializers.
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return(result);
  } // classForName;


  /**
   * Decode the ASN.1 encoded SMIMEEncryptionKeyPreference and perform the inverse transformation.
   *
   * @param asn1Object the ASN.1 encoded SMIMEEncryptionKeyPreference.
   * @exception CodingException if the ASN.1 structure does not represent a valid SMIMEEncryptionKeyPreference.
   */
  public void decode(ASN1Object asn1Object) throws CodingException
  {
    // Each CHOICE alternative is carried in a context-specific tag. Anything else is rejected
    // before the cast.
    if (!asn1Object.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid ASN.1 SMIMEEncryptionKeyPreference. Expected context specific.");
    }
    CON_SPEC conSpecObj = (CON_SPEC)asn1Object;
    switch (conSpecObj.getAsnType().getTag()) {
      case 0: // IssuerAndSerialNumber
        // The implicit tag replaced the inner universal tag, so the content type must be forced
        // before parsing. It is SEQUENCE for tags 0 and 1 and OCTET STRING for tag 2.
        conSpecObj.forceImplicitlyTagged(ASN.SEQUENCE);
        certificateIdentifier = new IssuerAndSerialNumber((ASN1Object)conSpecObj.getValue());
        break;
      case 1: // RecipientKeyIdentifier
        conSpecObj.forceImplicitlyTagged(ASN.SEQUENCE);
        certificateIdentifier = new RecipientKeyIdentifier((ASN1Object)conSpecObj.getValue());
        break;
      case 2: // SubjectKeyIdentifier
        conSpecObj.forceImplicitlyTagged(ASN.OCTET_STRING);
        certificateIdentifier = new SubjectKeyID((ASN1Object)conSpecObj.getValue());
        break;
      // Tags other than 0, 1 and 2 are not part of the CHOICE.
      default:
        throw new CodingException("Invalid recipient id for "+
                                  "SMIMEEncryptionKeyPreference attribute: "+
                                  conSpecObj.getAsnType().getTag());
    }
  }


  /**
   * Check if two SMIMEEncryptionKeyPreferences are equal.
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

    if (obj instanceof SMIMEEncryptionKeyPreference) {
      SMIMEEncryptionKeyPreference sEKP = (SMIMEEncryptionKeyPreference)obj;
      // Expects certificateIdentifier on this object to be set. Identifiers of different classes
      // are compared by their own equals.
      result = certificateIdentifier.equals(sEKP.certificateIdentifier);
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
   * Get the certificate identifier from this object.
   *
   * @return the certificate identifier from this object.
   */
  public CertificateIdentifier getEncryptionCertID()
  {
    return(certificateIdentifier);
  }


  /**
   * Get hashCode for this SMIMEEncryptionKeyPreference.
   *
   * @return The hashcode for this SMIMEEncryptionKeyPreference.
   */
  public int hashCode()
  {
    int hCode = oid.hashCode();
    return(hCode + certificateIdentifier.hashCode());
  }


  /**
   * Encodes this SMIMEEncryptionKeyPreference into an ASN1Object according to the ASN.1 syntax above.
   * A CodingException is passed on unchecked if the encryption cert id is missing or of unknown type.
   *
   * @return the ASN.1 encoded SMIMEEncryptionKeyPreference data
   */
  public ASN1Object toASN1Object()
  {
    try {
      // Checked here because the empty constructor leaves the identifier null.
      if (certificateIdentifier == null) {
        throw new CodingException("Cannot encode SMIMEEncryptionKeyPreference with missing encryption cert id!");
      }
      int tag;
      // The key id type number is not the CHOICE tag: types 1 and 2 become tags 2 and 1. This must
      // stay the inverse of the tag switch in decode, or a round trip produces a different
      // identifier class.
      switch (certificateIdentifier.getKeyIdType()) {
        case 0 : tag = 0; break; // issuerAndSerialNumber
        case 1 : tag = 2; break; // subjectAltKeyIdentifier
        case 2 : tag = 1; break; // receipentKeyId
        default:
          throw new CodingException("Invalid recipient id for "+
                                    "SMIMEEncryptionKeyPreference attribute: "+
                                    certificateIdentifier.getKeyIdType());
      }
      // Encoded implicitly tagged, which decode undoes with forceImplicitlyTagged.
      return new CON_SPEC(tag, certificateIdentifier.toASN1Object(), true);
    }
    catch (Throwable ex) {
      // Every Throwable, including the CodingException thrown above, leaves unchanged, even though
      // toASN1Object declares no checked exception.
      throw SMIMEEncryptionKeyPreference.<RuntimeException>throwUnchecked(ex);
    }
  }


  /**
   * Get String representation of this SMIMEEncryptionKeyPreference.
   *
   * @return The String representation of this SMIMEEncryptionKeyPreference.
   */
  public String toString()
  {
    return(certificateIdentifier + "");
  }


  /**
   * Throws the given throwable without requiring it to be declared.
   *
   * @param thrown the throwable to throw
   * @return never returns
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call site, so no throws clause is required while
    // the original object is rethrown as is. The return type only lets callers write throw.
    throw (T)thrown;
  }

} // SMIMEEncryptionKeyPreference
