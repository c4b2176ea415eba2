package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Security label attribute value: a mandatory policy identifier plus optional classification,
 * privacy mark and security categories. A classification below 0 and a null mark or category array
 * mean the field is absent, and it is left out of the encoding.
 */
public class ESSSecurityLabel extends ESSAttributeValue {

  /** confidential security classification */
  public static final int CONFIDENTIAL = 3;
  /** restricted security classification */
  public static final int RESTRICTED = 2;
  /** secret security classification */
  public static final int SECRET = 4;
  /** top secret security classification */
  public static final int TOP_SECRET = 5;
  /** Upper bound for security classification */
  public static final int UB_INTEGER_OPTIONS = 256;
  /** Maximium length of a PrivacyMark */
  public static final int UB_PRIVACY_MARK_LENGTH = 128;
  /** Maximum number of SecurityCategories */
  public static final int UB_SECURITY_CATEGORIES = 64;
  /** unclassified security classification */
  public static final int UNCLASSIFIED = 1;
  /** unmarked security classification */
  public static final int UNMARKED = 0;

  /**
   * Cached SecurityCategory class, loaded on the first register call.
   */
  static Class categoryClass;
  /**
   * Debug flag
   */
  private static boolean debugMode = false;
  /** The ObjectID of ESSSecurityLabel */
  public static final ObjectID oid;
  /**
   * Maps a category type ObjectID to its registered implementation class; accessed through the
   * synchronized create and register.
   */
  private static HashMap categoryImplementations;
  private static Hashtable classificationNames;
  static Class labelClass;
  private ASN1Object privacyMark;
  private SecurityCategory[] securityCategories;
  /**
   * -1 marks no classification; toASN1Object omits any negative value.
   */
  private int securityClassification = -1;
  private ObjectID securityPolicyIdentifier;
  static {
	    ESSSecurityLabel.debugMode = DebugCMS.getDebugMode() && ESSSecurityLabel.debugMode;
	    ObjectID so=null;
	    Class c=null;
	    so=ObjectID.securityLabel;
	    if(labelClass != null) {
	      c=labelClass;
	    }
	    else {
	      c=loadClass("iaik.smime.ess.ESSSecurityLabel");
	      labelClass=c;
	    }
	    // Registers this class for the security label OID so that generic attribute decoding can
	    // instantiate it.
	    Attribute.register(so,c);
	    oid = ObjectID.securityLabel;
	    categoryImplementations = new HashMap(5);
	    classificationNames = new Hashtable();

	    // Keys are Integer objects because every lookup wraps the level with new Integer.
	    classificationNames.put(new Integer(UNMARKED), "unmarked");
	    classificationNames.put(new Integer(UNCLASSIFIED), "unclassified");
	    classificationNames.put(new Integer(RESTRICTED), "restricted");
	    classificationNames.put(new Integer(CONFIDENTIAL), "confidential");
	    classificationNames.put(new Integer(SECRET), "secret");
	    classificationNames.put(new Integer(TOP_SECRET), "top-secret");
	  }

  public ESSSecurityLabel() {
  }

  /**
  * Creates a new <tt>ESSSecurityLabel</tt> attribute value from
  * the ASN.1 encoded data.
  * @param in the ASN.1 encoded security label data.
  * @exception CodingException If the passed data have not been successfully decoded.
  */
  public ESSSecurityLabel(ASN1Object in) throws CodingException {
    this();
    decode(in);
  }

  /**
   * Creates a new empty <tt>ESSSecurityLabel</tt> attribute value.
   * @param securityPolicyIdentifier identifies the security policy in effect.
   */
   public ESSSecurityLabel(ObjectID securityPolicyIdentifier) {
    this();
    if (securityPolicyIdentifier == null) {
      throw new NullPointerException("securityPolicyIdentifier must not be null!");
    }
    this.securityPolicyIdentifier = securityPolicyIdentifier;
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }catch(ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * This method allows to create a implementation of a <tt>SecurityCategory</tt>. The implementation
   * has to be registered for a certain <tt>ObjectID</tt> first.
   * @param type <tt>ObjectID</tt> to identify the type of the implemented <tt>SecurityCategory</tt>
   * @return a subclass of <tt>SecurityCategory</tt> for the passed <tt>ObjectID</tt>
   * @see iaik.smime.ess.SecurityCategory
   */
  public static synchronized SecurityCategory create(ObjectID type)
    throws InstantiationException {
    // implClass needs an accessible no-argument constructor; Class.newInstance reports a missing
    // one as InstantiationException, and an IllegalAccessException is converted to the same type.
    Class implClass = (Class)categoryImplementations.get(type);
    if (implClass == null) {
      throw new InstantiationException("No known implementation for " + type.getName());
    }
    try {
      return (SecurityCategory)implClass.newInstance();
      }catch(IllegalAccessException e) {
        throw new InstantiationException("Error when trying to create a " + implClass +
         "instance for " + type + ": " + e.getMessage());
      }
  }

  /**
   * Returns the name corresponding to an security classification level.
   * @param value an security classification level
   * @return the security classification level name, null if a name is not available
   */
  public static String getSecurityClassificationName(int value) {
    // The table may have been replaced by null or may hold non-String values; both yield null.
    if (classificationNames != null) {
      Object o = classificationNames.get(new Integer(value));
      if (o instanceof String) {
        return (String)o;
      }
    }

    // fallback
    return null;
  }

  /**
   * Allows to register a <tt>SecurityCategory</tt> implementation.
   * The category implementation will be used if an incoming
   * <tt>ESSSecurityLabel</tt> would contain such an <tt>SecurityCategory</tt>.
   * @param implemented is the <tt>ObjectID</tt> of the <tt>SecurityCategory</tt> implementation.
   * @param impl is a subtype of <tt>SecurityCategory</tt>.
   */
  public static synchronized void register(ObjectID implemented, Class impl) {
    Class c=null;
    if (categoryClass != null) {
      c = categoryClass;
    } else {
      c=loadClass("iaik.smime.ess.SecurityCategory");
      categoryClass=c;
    }
    // Rejects classes not assignable to SecurityCategory so that create can cast the new instance.
    // A second registration for the same ObjectID replaces the first.
    if (c.isAssignableFrom(impl)) {
      categoryImplementations.put(implemented, impl);
    } else {
      throw new IllegalArgumentException("Only classes extended from SecurityCategory"+
      " can be registered!");
    }
  }

  /**
   * Allows to define names for your own supported security classification levels.
   * If a classification level is not contained in this table, <tt>getSecurityClassificationName</tt>
   * will return <code>null</code>. The names defined here are also used by
   * <tt>toString</tt> to verbose the classification level.
   * @param names <tt>Hashtable</tt> containing equivalence notes for yourself
   * defined security classification levels. The <tt>Hashtable</tt> keys have
   * to be <tt>Integer</tt> values representing the levels, the <tt>Hashtable</tt> values
   * have to be <tt>String</tt> objects with your own defined names.
   */
  public static void setSecurityClassificationNames(Hashtable names) {
    // Replaces the whole table, including the built-in names; null is accepted and turns off all
    // names.
    classificationNames = names;
  }

  /**
   * Decodes the passed <tt>ASN.1</tt> encode data and updates this
   * <tt>ESSSecurityLabel</tt>.
   * @param asn1 The <tt>ASN1Object</tt> to be decoded.
   * @exception CodingException If the passed <tt>ASN1Object</tt> has not been decoded successfully
   */
  public void decode(ASN1Object asn1)
        throws CodingException {
    int components = asn1.countComponents();
    // A label has at most four fields: policy identifier, classification, privacy mark and
    // category set.
    if ((components <= 0) || (components > 4)) {
        throw new CodingException("Invalid number of components: "+components);
    }
    boolean securityPolicyIdentifierFound=false;
    // Components are recognized by ASN.1 type, not by position, so any order is accepted and a
    // repeated type overwrites the earlier value. Fields absent from asn1 keep their current
    // values.
    for(int i=0; i<components; i++) {
      ASN1Object value=asn1.getComponentAt(i);
      ASN type = value.getAsnType();
      if(type.equals(ASN.ObjectID)) {
        securityPolicyIdentifier=(ObjectID)value;
        securityPolicyIdentifierFound=true;
      }
      else if(type.equals(ASN.INTEGER)) {
        // intValue keeps only the low 32 bits of the decoded INTEGER.
        securityClassification=((BigInteger)value.getValue()).intValue();
      }
      else if(type.equals(ASN.PrintableString) || type.equals(ASN.UTF8String)) {
        privacyMark=value;
      }
      else if(type.equals(ASN.SET)) {
        int categoryCount=value.countComponents();
        // Each element is SEQUENCE { [0] type OID, value }.
        securityCategories=new SecurityCategory[categoryCount];
        for(int j=0; j<categoryCount; j++) {
          ASN1Object security=value.getComponentAt(j);
          CON_SPEC current=(CON_SPEC)security.getComponentAt(0);
          // The [0] tag is implicit, as toASN1Object writes it, so the content has to be
          // reinterpreted as an ObjectID before it is read.
          current.forceImplicitlyTagged(ASN.ObjectID);
          ObjectID categoryType=(ObjectID)current.getValue();
          SecurityCategory sc=null;
          try {
            sc=create(categoryType);
          }catch(InstantiationException e) {
            // no registered implementation: fall back to a generic category
            sc=new UnknownSecurityCategory(categoryType);
          }
          sc.decode(security.getComponentAt(1));
          securityCategories[j]=sc;
        }
      }
      else {
        throw new CodingException("Invalid component type: "+type);
      }
    }
    // The policy identifier is the only mandatory field.
    if(!securityPolicyIdentifierFound) {
      throw new CodingException("Invalid ESSSecurityLabel encoding! Missing Security policy identifier!");
    }
  }

  /**
   * Compares this ESSSecurityLabel with another object for equality.
   * Two ESSSecurityLabels are equal if they contain the same values.
   * @param obj The object this ESSSecurityLabel is compared with.
   * @return true if both objects are equal; false otherwise.
   */
  public boolean equals(Object obj) {
    boolean result=false;
    if(this==obj) { // if obj reference is identical to this objects reference
      result=true;
    }
    else {
      if(obj instanceof ESSSecurityLabel) {
        ESSSecurityLabel temp=(ESSSecurityLabel)obj;
        try {
          // Equality is byte equality of the DER encodings. A label without policy identifier
          // makes toASN1Object throw a CodingException, which lands in the catch below, so such a
          // label equals only itself.
          byte[] own=DerCoder.encode(this.toASN1Object());
          byte[] remote=DerCoder.encode(temp.toASN1Object());
          result=CryptoUtils.equalsBlock(own,remote);
        }catch(CodingException cdex) {}
      }
    }
    return result;
  }

  /**
   * Returns the <tt>ObjectID</tt> of a <tt>ESSSecurityLabel</tt>
   * attribute value.
   * @return <tt>ObjectID</tt> of a <tt>ESSSecurityLabel</tt>
   * attribute value.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the <tt>ASN1Object</tt> representation of the <tt>PrivacyMark</tt> field.
   * @return the <tt>ASN1Object</tt> representation of the <tt>PrivacyMark</tt> field.
   */
  public ASN1Object getPrivacyMark() {
    return privacyMark;
  }

  /**
   * Returns the String representation of the PrivacyMark field
   * @return String the string representation of the PrivacyMark field,
   * null if no PrivacyMark is set
   */
   public String getPrivacyMarkString() {
    return (privacyMark != null) ? (String) privacyMark.getValue() : null;
   }

  /**
   * Returns the <tt>SecurityCategories</tt> of this <tt>ESSSecurityLabel</tt>.
   * @return an array of instances of class security category implementations.
   *         null if no <tt>SecurityCategory</tt> is contained.
   */
  public SecurityCategory[] getSecurityCategories() {
    return securityCategories;
  }

  /**
   * Returns the <tt>SecurityClassification</tt> in <tt>ESSSecurityLabel</tt>.
   * @return An <tt>int</tt> the encoded <tt>SecurityClassification</tt> value in <tt>ESSSecurityLabel</tt>.
   * -1 will be returned if no <tt>SecurityClassification</tt> is contained.
   */
  public int getSecurityClassification() {
    return securityClassification;
  }

  /**
   * Gives the name for this <tt>ESSSecurityLabel</tt> object's classification level.
   * @return the name for this <tt>ESSSecurityLabel</tt> object's classification level
   * strings are defined for the following security classification levels:
   * unmarked, unclassified, restricted, confidential, secret and top-secret.
   * @see #getSecurityClassificationName(int)
   */
  public String getSecurityClassificationName() {
    return getSecurityClassificationName(this.securityClassification);
  }

  /**
  * Returns the <tt>ObjectID</tt> of this <tt>ESSSecurityLabel</tt>.
  * @return <tt>ObjectID</tt> of this <tt>ESSSecurityLabel</tt>.
  */
  public ObjectID getSecurityPolicyIdentifier() {
    return securityPolicyIdentifier;
  }

  /**
   * Returns a hash code value for this object.
   * @return a hash code value for this object.
   */
  public int hashCode() {
    // Consistent with equals: equal encodings contain the same policy identifier.
    return (securityPolicyIdentifier != null) ? securityPolicyIdentifier.hashCode() : 0;
  }

  /**
   * This method allows to set a new <tt>PrivacyMark</tt>.
   * @param privacyMark an <tt>PrintableString</tt> or <tt>UTF8String</tt>
   *                    as value for the <tt>PrivacyMark</tt>
   */
  public void setPrivacyMark(ASN1Object privacyMark) {
    if(privacyMark!=null) {
      ASN type=privacyMark.getAsnType();
      if(type.equals(ASN.PrintableString)) {
        // Only PrintableString marks are length checked, 1 to UB_PRIVACY_MARK_LENGTH characters; a
        // UTF8String mark is stored as given.
        int length = ((String)privacyMark.getValue()).length();
        if (length > 0 && length <= UB_PRIVACY_MARK_LENGTH) {
          this.privacyMark=privacyMark;
        } else {
          throw new IllegalArgumentException("ESSPrivacyMark has invalid length: "+length);
        }
      }
      else if(type.equals(ASN.UTF8String)) {
        this.privacyMark=privacyMark;
      }
      else {
        throw new IllegalArgumentException("Invalid essPrivacyMark type: "+type);
      }
    }
    else {
      this.privacyMark=null;
    }
  }

  /**
  * Set the privacy mark to the passed string.
  * @param mark the mark to be set; if <code>mark</code> is <code>null</code>, the
  *        privacy mark will be removed; All other value than <code>null</code>
  *        will be encoded as UTF8String
  */
  public void setPrivacyMarkString(String mark) {
    if(mark != null) {
      // No length check applies on this path.
      privacyMark = new UTF8String(mark);
    }
    else {
      privacyMark = null;
    }
  }

  /**
   * Allowes to set the <tt>SecurityCategories</tt> of <tt>ESSSecurityLabel</tt>.
   * @param sc in an array of <tt>SecurityCategory</tt> object which have to be set
   */
  public void setSecurityCategories(SecurityCategory[] sc) {
    if(sc!=null) {
      // Up to UB_SECURITY_CATEGORIES entries; the array is kept by reference, not copied. An empty
      // array is stored but not encoded.
      if (sc.length <= UB_SECURITY_CATEGORIES) {
        securityCategories=sc;
      } else {
        throw new IllegalArgumentException("Only up to "+UB_SECURITY_CATEGORIES+" security categories allowed!");
      }
    }
    else {
      securityCategories=null;
    }
  }

  /**
   * Allowes to set a <tt>SecurityClassification</tt> in <tt>ESSSecurityLabel</tt>.
   * @param id The <tt>int</tt> value which has to be set. <tt>id</tt> should be the value
   * of a <tt>SecurityClassification</tt> which is defined by this class.
   */
  public void setSecurityClassification(int id) {
    // Only the upper bound is checked, and it is inclusive: 256 is accepted, 257 rejected.
    // Negative values are stored and mean not encoded.
    if(id<=UB_INTEGER_OPTIONS) {
      securityClassification=id;
    }
    else {
      throw new IllegalArgumentException("Classification ("+id+") out of range!");

    }
  }

  /**
   * Encodes this <tt>ESSSecurity label</tt>.
   * @return An <tt>ASN1Object </tt> containing the encoded <tt>ESSSecurity label</tt>.
   */
  public ASN1Object toASN1Object() throws CodingException {
    try {
    if(securityPolicyIdentifier==null) {
      throw new CodingException("Cannot encode ESSSecurityLabel. Missing security policy identifier!");
    }
    ConstructedType label=new SET(true);
    label.addComponent(securityPolicyIdentifier);
    if(securityClassification>=0) {
      label.addComponent(new INTEGER(securityClassification));
    }
    if(privacyMark!=null) {
      label.addComponent(privacyMark);
    }
    if(securityCategories!=null && securityCategories.length>0) {
      ConstructedType encodedSecurityCategories=new SET(true);
      for(int i=0;i<securityCategories.length;i++) {
        ASN1Object secCategory=new SEQUENCE();
        // The category type goes under an implicit [0] tag, which decode undoes with
        // forceImplicitlyTagged.
        secCategory.addComponent(new CON_SPEC(0,securityCategories[i].getType(),true));
        secCategory.addComponent(securityCategories[i].toASN1Object());
        encodedSecurityCategories.addComponent(secCategory);
      }
      label.addComponent(encodedSecurityCategories);
    }
     return label;
    }catch(Throwable t) {
      // Rethrows any failure, including a checked CodingException, without wrapping; callers such
      // as equals catch it by type.
      throw sneakyThrow(t);
    }
  }

  /**
  * Returns a <tt>String</tt> object representing this <tt>ESSSecurityLabel</tt>'s value.
  * @return a <tt>String</tt> representation of this <tt>ESSSecurityLabel</tt> attribute value.
  */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a representation of this <tt>ESSSecurityLabel</tt> in <tt>String</tt> format.
   * @param verbose Verbose form (<tt>verbose==true</tt>) or short form (<tt>verbose==false</tt>)
   * @return A <tt>String</tt> which lists only the security category types
   * if <tt>verbose==false</tt>, each security category in full otherwise.
   */
  public String toString(boolean verbose) {
    StringBuffer result=new StringBuffer();
    result.append("security-policy-identifier: "+((securityPolicyIdentifier != null) ? securityPolicyIdentifier.getName() : null)+"\n");
    if(securityClassification>=0) {
      result.append("security-classification: "+securityClassification);
      if(classificationNames!=null) {
        Object o=classificationNames.get(new Integer(securityClassification));
        if(o!=null) {
          result.append(" ("+o+")");
        }
      }
      result.append("\n");
    }
    if(privacyMark!=null) {
        result.append("privacy-mark: "+privacyMark.getValue()+"\n");
    }
    if(securityCategories!=null && securityCategories.length>0) {
      int count=securityCategories.length;
      // With 1 category the heading ends in "category:", otherwise in "categories:".
      result.append("This ESSSecurityLabel contains "+count+(" security categor")+((count==1)?("y:\n"):("ies:\n")));
      for(int i=0;i<count;i++) {
        if(verbose) {
          result.append("SecurityCategory No "+(i+1)+" (type: "+securityCategories[i].getType().getName()+"):\n");
          result.append(securityCategories[i]+"\n");
        }
        else {
          if(i>0) {
            result.append(", ");
          }
          result.append(securityCategories[i].getType().getName());
        }
      }
    }
    return result.toString();
  }

  /**
   * Rethrows the given throwable without having to declare it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast to T is erased, so t is thrown as it is, checked or not.
    throw (T) t;
  }
}
