package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * An AttributeSet object represents an unordered set of Attributes as defined in PKCS#9.
 * Parsed attributes are DecodedAttribute instances, which resolve their values
 * to the registered attribute implementations.
 */
class AttributeSet extends Attributes {

  /**
   * Mapping of the Attribute object identifiers to the classes that implement them.
   */
  private static HashMap attributeClassNames;

  static {
    // Fallback table from attribute type to implementation class name. It is consulted only when
    // Attribute.create cannot build a value. Classes are loaded by name, so packages not on the
    // classpath are only needed when their attribute is met.
    attributeClassNames = new HashMap(20);
    attributeClassNames.put(ObjectID.contentType, "iaik.cms.attributes.CMSContentType");
    attributeClassNames.put(ObjectID.messageDigest, "iaik.cms.attributes.CMSMessageDigest");
    attributeClassNames.put(ObjectID.signingTime, "iaik.cms.attributes.SigningTime");
    attributeClassNames.put(ObjectID.countersignature, "iaik.cms.attributes.CounterSignature");
    
    attributeClassNames.put(ObjectID.smimeCapabilities, "iaik.smime.attributes.SMIMECapabilities");

    attributeClassNames.put(ObjectID.encrypKeyPref, "iaik.smime.attributes.SMIMEEncryptionKeyPreference");
    attributeClassNames.put(ObjectID.timeStampToken, "iaik.smime.attributes.SignatureTimeStampToken");
    attributeClassNames.put(new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID"), "iaik.smime.attributes.MSOEEncryptionKeyPreference");

    attributeClassNames.put(ObjectID.contentHint, "iaik.smime.ess.ContentHints");
    attributeClassNames.put(ObjectID.contentIdentifier, "iaik.smime.ess.ContentIdentifier");
    attributeClassNames.put(ObjectID.contentReference, "iaik.smime.ess.ContentReference");
    attributeClassNames.put(ObjectID.equivalentLabels, "iaik.smime.ess.EquivalentLabels");
    attributeClassNames.put(ObjectID.securityLabel, "iaik.smime.ess.ESSSecurityLabel");
    attributeClassNames.put(ObjectID.mlExpandHistory, "iaik.smime.ess.MLExpansionHistory");
    attributeClassNames.put(ObjectID.msgSigDigest, "iaik.smime.ess.MsgSigDigest");
    attributeClassNames.put(ObjectID.receiptRequest, "iaik.smime.ess.ReceiptRequest");
    attributeClassNames.put(ObjectID.signingCertificate, "iaik.smime.ess.SigningCertificate");

    attributeClassNames.put(new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2"), "iaik.smime.ess.SigningCertificateV2");
  }

  /**
   * Create an AttributeSet which contains no attributes.
   */
  AttributeSet ()
  {
    super();
  }

  /**
   * Create an AttributeSet with attributes from the specified DER encoded 
   * ASN1Object.
   *
   * @param asn_object DER ASN1Object.
   * @exception CodingException if the object cannot be parsed.
   */
  AttributeSet (ASN1Object asn_object)
    throws CodingException
  {
    super ();
    // Appended in encoding order; several attributes of the same type are all kept.
    Attribute[] attributes = parseAttributes (asn_object);
    for (int i = 0; i < attributes.length; i++) 
      attributes_.addElement (attributes[i]);
  }

  /**
   * Create an AttributeSet with attributes from the specified InputStream.
   *
   * @param in The InputStream to be read. The data MUST be der-encoded!
   * @exception CodingException if the object cannot be read from the stream.
   */
  AttributeSet (InputStream in)
    throws CodingException
  {
    super ();
    Attribute[] attributes = readAttributes (in);
    for (int i = 0; i < attributes.length; i++) 
      attributes_.addElement (attributes[i]);
  }

  /**
   * Create an AttributeSet from the specified attributes.
   *
   * @param attributes some attributes 
   */
  AttributeSet (Attribute[] attributes)
  {
    super (attributes);
  }

  /**
   * Return the number of attributes in this attribute set.
   *
   * @return int
   */
  public int size () {
    return attributes_.size();
  }

  /**
   * Builds a DecodedAttribute from a SEQUENCE of type and SET of values. Each value is kept as an
   * UnknownAttributeValue; it is resolved to its class only when the values are read. A component
   * of the wrong ASN.1 type fails with ClassCastException.
   */
  static Attribute parseAttribute (ASN1Object asn_object)
    throws CodingException
  {
    Attribute attribute = null;

    // component 0 is the attribute type, component 1 the SET of values
    ObjectID type = (ObjectID) asn_object.getComponentAt(0);
    SET values = (SET) asn_object.getComponentAt(1);

    AttributeValue[] attributeValues = new AttributeValue[values.countComponents()];
    for (int f = 0; f < values.countComponents(); f++) {
      attributeValues[f] = decodeUnknownAttributeValue(type, values.getComponentAt(f));
    }

    // An empty value SET still yields an attribute, built with no value; the parsed type is not
    // passed to it.
    if (attributeValues.length != 0) {
      // The first value goes to the constructor and the rest are added in encoding order.
      attribute = new DecodedAttribute(attributeValues[0]);
      for (int f = 1; f < attributeValues.length; f++) {
        attribute.addAttributeValue(attributeValues[f]);
      }
    } else {
      attribute = new DecodedAttribute();
    }
    
    return attribute;
  }

  /**
   * Creates an empty value object for an attribute type. If none is registered, the class named in
   * the table is loaded and registered, and creation is tried once more. Throws
   * InstantiationException when the type is not in the table or its class is not found.
   */
  static AttributeValue createAttributeValue(ObjectID attribute)
    throws InstantiationException
  {
    AttributeValue resolvedValue = null;
    try {
        // Any exception, not only a missing registration, leads to the fallback.
        resolvedValue = Attribute.create(attribute);
    } catch (Exception ex) {
      // cannot instantiate the object since the class does not exist yet!
      // try to register the class
      String className = (String) attributeClassNames.get(attribute);
      if (className == null) {
        throw new InstantiationException("No Attribute implementation for " + attribute.getName());
      }

      try {
       Class clazz = Class.forName(className);
       if (clazz != null) {
         Attribute.register(attribute, clazz);
         // now try to create the object again!
         resolvedValue = Attribute.create(attribute);
       } else {
           throw new InstantiationException("No Attribute implementation for " + attribute.getName());
       }
      } catch (ClassNotFoundException ex2) {
          throw new InstantiationException(ex2.toString());
      }
    }

    return resolvedValue;
  }
  
  /**
   * Keeps the encoded value under its type, so resolution can be done later by
   * resolveAttributeValue.
   */
  static AttributeValue decodeUnknownAttributeValue(ObjectID attributeType, ASN1Object attrValue)
    throws CodingException
  {
      UnknownAttributeValue unknownValue = new UnknownAttributeValue(attributeType);
      unknownValue.decode(attrValue);
      return unknownValue;
  }

  /**
   * Re-decodes an unknown value with its registered implementation. If no implementation can be
   * created, the unknown value itself is returned, so a value is always returned. CodingException
   * from decoding propagates.
   */
  static AttributeValue resolveAttributeValue(UnknownAttributeValue unknownValue)
    throws CodingException
  {
    AttributeValue resolvedValue = null;
    
    ObjectID attributeType = unknownValue.getAttributeType();

    try {
      resolvedValue = createAttributeValue(attributeType);
    } catch (InstantiationException ex) {
      // cannot instantiate the object since the class does not exist yet!
      // just return the unknownValue ...
      return unknownValue;
    }
    
    resolvedValue.decode(unknownValue.toASN1Object());

    return resolvedValue;
  }

  /**
   * Reads DER encoded attributes from the specified stream.
   *
   * @param in the InputStream to be read.
   * @exception CodingException if the object cannot be parsed.
   */
  static Attribute[] readAttributes (InputStream in)
    throws CodingException
  {
    try {
      // Reads one DER object from the stream; I/O errors become CodingException with the cause's
      // text.
      ASN1Object object = DerCoder.decode (in);
      return parseAttributes (object);
    } catch (IOException ex) {
      throw new CodingException ("Error parsing attributes: " + ex.toString());
    }
  } // end readAttributes 

  /**
   * Parses each component of the SET OF Attribute in order. A null object throws
   * NullPointerException, and an empty set gives an empty array.
   */
  static Attribute[] parseAttributes (ASN1Object asn_object)
    throws CodingException
  {
    if (asn_object == null) {
      throw new NullPointerException ("Cannot parse null attributes!");
    }
    int count = asn_object.countComponents ();
    Attribute[] attributes = new Attribute[count];
    for (int i = 0; i < count; i++) {
      ASN1Object entry = asn_object.getComponentAt(i);
      attributes[i] = parseAttribute(entry);
    }
    return attributes;
  } // end parseAttributes

}
