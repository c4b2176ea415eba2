package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;

import java.util.Vector;

/**
 * This class implements the SMIMECapabilities attribute.
 */

public class SMIMECapabilities extends AttributeValue
{
  /**
   * This is the object identifier for this attribute type.
   */
  public static final ObjectID oid = ObjectID.smimeCapabilities;

  /**
   * Attach the debugging flag to this class.
   */

  private static boolean debugMode = false;


  /**
   * The class of this Attribute to register with the Attribute class.
   */
  static Class attributeClass;

  /**
   * The SMIMECapability class, used for parsing the capabilities sequence.
   */
  static Class capabilityClass;

  /*
   * Attach this AttributeValue to the factory.
   */
  static {
    // Debug output is on only when both the global CMS flag and this class's flag are set.
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // Registers this class under oid at class initialization. The Class is looked up by name only
    // while attributeClass is null.
    Attribute.register(SMIMECapabilities.oid,
                       SMIMECapabilities.attributeClass != null ?
                         attributeClass :
                         (attributeClass =
                            classForName("iaik.smime.attributes.SMIMECapabilities")));
  }


  /**
   * The SMIMECapabilities contained in this object.
   */
  private SMIMECapability[] capabilities;


  /**
   * Create an empty SMIMECapabilities. This constructor can be used in conjunction with
   * the decode method.
   */
  public SMIMECapabilities()
  {
  }


  /**
   * Create the SMIMECapabilities from the given ASN.1 encoded data.
   *
   * @param asn1Object the ASN.1 encoded SMIMECapabilities.
   * @exception CodingException if the ASN.1 structure does not represent a valid SMIMECapabilities.
   */
  public SMIMECapabilities(ASN1Object asn1Object) throws CodingException
  {
    this();
    decode(asn1Object);
  }


  /**
   * Create a SMIMECapabilities object with the specified SMIMECapability as content.
   *
   * @param capabilities the SMIMECapability to put in this SMIMECapabilities.
   */
  public SMIMECapabilities(SMIMECapability[] capabilities)
  {
    this();
    // The array is kept by reference and may be null. Later changes made by the caller show
    // through getCapabilities, equals and the encoding.
    this.capabilities = capabilities;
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
   * Decode the ASN.1 encoded SMIMECapabilities and perform the inverse transformation.
   *
   * @param asn1Object the ASN.1 encoded SMIMECapabilities.
   * @exception CodingException if the ASN.1 structure does not represent a valid SMIMECapabilities.
   */
  public void decode(ASN1Object asn1Object) throws CodingException
  {
    // Each SEQUENCE element is parsed as an SMIMECapability. That Class is looked up once and
    // cached in capabilityClass.
    capabilities = (SMIMECapability[])ASN.parseSequenceOf(asn1Object,
                                                          SMIMECapabilities.capabilityClass != null ?
                                                            capabilityClass :
                                                            (capabilityClass =
                                                               classForName("iaik.smime.attributes.SMIMECapability")));
  }


  /**
   * Check if two SMIMECapabilities are equal.
   *
   * @param obj the object to compare.
   * @return true if both SMIMECapabilities contain equal SMIMECapability objects in the same order,
   *         false otherwise.
   */
  public boolean equals(Object obj)
  {
    boolean result = false;

    if (this == obj) {
      // same object => equal
      return true;
    }

    if (obj instanceof SMIMECapabilities) {
      SMIMECapabilities sC = (SMIMECapabilities)obj;

      // The comparison is order-sensitive, so the same capabilities in another order are not
      // equal. A null array equals only another null array, and arrays of different length fall
      // through to false.
      if ((capabilities != null) && (sC.capabilities != null)) {
        if (capabilities.length == sC.capabilities.length) {
          for (int i=0; i < capabilities.length; i++) {
            if (!capabilities[i].equals(sC.capabilities[i])) {
              return false;
            }
          }
          return true;
        }
      }
      else if ((capabilities == null) && (sC.capabilities == null)) {
        result = true;
      }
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
   * Get these SMIMECapabilities.
   *
   * @return these SMIMECapabilities.
   */
  public SMIMECapability[] getCapabilities()
  {
    return capabilities;
  }


  /**
   * Get the SMIMECapability with the given capabilityID from these
   * SMIMECapabilities. The capabilityID is not necessarily unique, so
   * more than one SMIMECapability could be returned.
   *
   * @param capabilityID the OID of the SMIMECapability to get.
   * @return the SMIMECapability with the given capabilityID.
   */
  public SMIMECapability[] getCapabilities(ObjectID capabilityID)
  {
    // A capability ID may occur more than once, so all matches are collected in array order. For
    // example, IDs A, B, A queried for A give two entries.
    if (capabilities != null) {
      Vector results = new Vector();
      for (int i=0; i < capabilities.length; i++) {
        if (capabilities[i].getCapabilityID().equals(capabilityID)) {
          results.addElement(capabilities[i]);
        }
      }
      int size = results.size();
      // No match and a null array both return null, not an empty array.
      if (size > 0) {
        SMIMECapability[] resultArray = new SMIMECapability[size];
        results.copyInto(resultArray);
        return resultArray;
      }
    }
    return null;
  }


  /**
   * Get hashCode for this SMIMECapabilities.
   *
   * @return The hashcode for this SMIMECapabilities.
   */
  public int hashCode()
  {
    int hCode = oid.hashCode();
    // Only the first capability is hashed. Equal objects always share it, so this stays consistent
    // with the order-sensitive equals. A null or empty array gives the oid hash alone.
    if ((capabilities != null) && (capabilities.length > 0)) {
      hCode += capabilities[0].hashCode();
    }
    return(hCode);
  }


  /**
   * Encodes this SMIMECapabilities into an ASN1Object as a SEQUENCE OF SMIMECapability.
   *
   * @return the ASN.1 encoded SMIMECapabilities
   */
  public ASN1Object toASN1Object()
  {
    return(ASN.createSequenceOf(capabilities));
  }


  /**
   * Get String representation of this SMIMECapabilities.
   *
   * @return The String representation of this SMIMECapabilities.
   */
  public String toString()
  {
    return toString(false);
  }


  /**
   * Get String representation of this SMIMECapabilities.
   *
   * @param verbose <CODE>true</CODE> for a verbose dump,
   *                <CODE>false</CODE> otherwise.
   * @return The String representation of this SMIMECapabilities.
   */
  public String toString(boolean verbose)
  {
    StringBuffer result = new StringBuffer();
    if ((capabilities != null) && (capabilities.length > 0)) {
      int length = capabilities.length;
      // Chooses the singular or plural suffix: one entry gives "1 capability:", three give "3
      // capabilities:".
      result.append("This SMIMECapabilities contains ").append(length).append(" capabilit")
            .append((length == 1) ? "y:\n" : "ies:\n");
      for (int i=0; i < length; i++) {
        // Verbose output numbers entries from 1 and prints each in full. The short form lists only
        // the capability names, separated by commas.
        if (verbose) {
          result.append("Capability No ").append(i+1).append(":\n");
          result.append(capabilities[i]).append("\n");
        }
        else {
          if (i > 0) {
            result.append(", ");
          }
          result.append(capabilities[i].getCapabilityID().getName());
        }
      }
    }
    else {
      result.append("This SMIMECapabilities does not contain any capability");
    }
    return result.toString();
  }

} // SMIMECapabilities
