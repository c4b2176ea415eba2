package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.HashMap;

/**
 * From the CMS RFC:
 * <pre>
 * Users of the other key attribute provide for future extensibility. This is
 * particuarly important for per-recipient information, because there may be some
 * recipients that are capable of handling a new requirement while others are not.
 *
 * The other key attribute syntax must be specified in order to be included in a
 * signed attributes set. A new object identifier and a new ASN.1 type are
 * assigned for each other key attribute:
 *
 * 	 OtherKeyAttribute ::= SEQUENCE {
 * 	   keyAttrId OBJECT IDENTIFIER,
 * 	   keyAttr ANY DEFINED BY keyAttrId OPTIONAL }
 * </pre>
 *
 * @see KeyAttributes
 */

public class OtherKeyAttribute
    implements ASN1Type
{

    /**
     * Maps keyAttrId OIDs to KeyAttribute classes for decode. register and create access it
     * without synchronization.
     */
    private static HashMap registry;

    /**
     * The keyAttributeID of this OtherKeyAttribute
     */
    ObjectID keyAttributeID;
    /**
     * The keyAttr of this OtherKeyAttribute
     */
    KeyAttribute keyAttribute;

//
// Initializer
//
    static {
        registry = new HashMap(5);
    }

    /**
     * Creates an empty OtherKeyAttribute.
     */
    public OtherKeyAttribute()
    {
    }

    /**
     * Constructs a new OtherKeyAttribute with the data from the specified <code>ASN1Object</code>.
     *
     * @param asn1object the <code>ASN1Object</code> to decode
     * @exception CodingException if the initialization fails
     */
    public OtherKeyAttribute(ASN1Object asn1object)
                      throws CodingException
    {
        this.decode(asn1object);
    }

    /**
     * Constructs a new OtherKeyAttribute for the specified keyAttributeID.
     *
     * @param keyAttrID the keyAttributeID of this OtherKeyAttribute.
     */
    public OtherKeyAttribute(ObjectID keyAttrID)
    {
    if (keyAttrID == null) {
        throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
        this.keyAttributeID = keyAttrID;
    }

    /**
     * Constructs a new OtherKeyAttribute for the specified KeyAttribute.
     *
     * @param keyAttr the KeyAttribute of this OtherKeyAttribute.
     */
    public OtherKeyAttribute(KeyAttribute keyAttr)
    {
        this.keyAttribute = keyAttr;
        // keyAttr is dereferenced here, so a null argument throws NullPointerException rather than
        // the IllegalArgumentException below.
        this.keyAttributeID = keyAttr.getKeyAttributeID();
    if (this.keyAttributeID == null) {
        throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
    }

    /**
     * Creates a KeyAttribute instance out of the specified object identifier.
     *
     * @param id the object identifier of the KeyAttribute to be created
     * @return an instance of <code>KeyAttribute</code> for the specified object identifer
     * @throws InstantiationException if there is no such object
     */
    public static KeyAttribute create(ObjectID id)
                               throws InstantiationException
    {
        // Unregistered ids throw InstantiationException, and decode then falls back to
        // UnknownKeyAttribute.
        Class keyAttributeClass = (Class)OtherKeyAttribute.registry.get(id);
        if (keyAttributeClass == null) {
            throw new InstantiationException("No known implementation for "+id.getName());
        }
        KeyAttribute keyAttr = null;
        try {
            // Needs an accessible no-argument constructor. An abstract class also raises
            // InstantiationException, which decode treats like an unregistered id.
            keyAttr = (KeyAttribute)keyAttributeClass.newInstance();
        }
        catch (IllegalAccessException e) {
            throw new InstantiationException("Error when trying to create a "+keyAttributeClass+
                                             "instance for "+id+": "+e.getMessage());
        }
        return keyAttr;
    }

    /**
     * Registers a class by providing its object identifier.
     * Note: you can register an implementation of the KeyAttribute interface, or an
     * extended KeyAttribute class, otherwise an exception is thrown!
     *
     * @param id the ObjectID to register
     * @param keyAttributeClass the class to register
     * @exception IllegalArgumentException if keyAttributeClass is not
     *            assignable to KeyAttribute
     */
    public static void register(ObjectID id, Class keyAttributeClass)
    {
        // Checking here keeps the cast in create from failing. A later registration for the same
        // id replaces the earlier one.
        if (!KeyAttribute.class.isAssignableFrom(keyAttributeClass)) {
            throw new IllegalArgumentException("Only classes extended from KeyAttribute can be registered!");
        }
        registry.put(id,keyAttributeClass);
    }

    public void decode(ASN1Object asn1object)
                throws CodingException
    {
        // The cast requires the first component to be an OBJECT IDENTIFIER; anything else throws
        // ClassCastException.
        this.keyAttributeID = (ObjectID)asn1object.getComponentAt(0);
    if (this.keyAttributeID == null) {
        throw new CodingException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }

    // keyAttr is OPTIONAL. With one component, keyAttribute is left as it was, which is null for a
    // fresh instance.
    if (asn1object.countComponents() == 2) {
    try {
        // try to instantiate
        this.keyAttribute = OtherKeyAttribute.create(this.keyAttributeID);
        keyAttribute.decode(asn1object.getComponentAt(1));
    }
    catch (InstantiationException e) {
        // no custom class for this custom key attribute is available
        this.keyAttribute = new UnknownKeyAttribute(this.keyAttributeID);
        this.keyAttribute.decode(asn1object.getComponentAt(1));
    }
    }
    }

    /**
     * Compares a other object with this one.
     *
     * @param obj the other object to compare this object with
     * @return <code>true</code> if the two <code>OtherKeyAttribute</code>s are equal, <code>false</code> otherwise.
     */
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OtherKeyAttribute)) {
            return false;
        }

        OtherKeyAttribute oka = (OtherKeyAttribute)obj;

        // Requires keyAttributeID to be set; the no-argument constructor leaves it null.
        if (!this.keyAttributeID.equals(oka.getKeyAttributeID())) {
            return false;
        }

        KeyAttribute otherKeyAttr = oka.getKeyAttribute();

        // Equal only when both attributes match, or when both are absent.
        if ((this.keyAttribute != null) && (otherKeyAttr != null)) {
            return otherKeyAttr.equals(this.keyAttribute);
        }
        else if ((this.keyAttribute == null) && (otherKeyAttr == null)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the KeyAttribute that is associated with this <code>OtherKeyAttribute</code>.
     *
     * @return the KeyAttribute that is associated with this <code>OtherKeyAttribute</code>
     */
    public KeyAttribute getKeyAttribute()
    {
        return this.keyAttribute;
    }

    /**
     * Returns the id of this <code>OtherKeyAttribute</code>.
     *
     * @return the id of this <code>OtherKeyAttribute</code>
     */
    public ObjectID getKeyAttributeID()
    {
        return this.keyAttributeID;
    }

    /**
     * Returns a hash code value for this object.
     *
     * @return a hash code
     */
    public int hashCode()
    {
        // Hashing only the id keeps this consistent with equals, since equal objects share the id.
        return this.keyAttributeID.hashCode();
    }

    public ASN1Object toASN1Object()
    {
    ConstructedType seq = new SEQUENCE();
        seq.addComponent(this.keyAttributeID);
        // keyAttr is omitted when absent, matching the OPTIONAL field.
        if (this.keyAttribute != null) {
            seq.addComponent(this.keyAttribute.toASN1Object());
        }
    return seq;
    }

    /**
     * Returns a human readable string representation of the other key attribute.
     *
     * @return a human readable string representation of the other key attribute
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
    buffer.append(keyAttributeID.getName()+"\n");
    if (this.keyAttribute != null) {
      buffer.append(this.keyAttribute);
    }
    return buffer.toString();
    }

}
