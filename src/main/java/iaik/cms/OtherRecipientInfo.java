package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.Key;
import java.util.HashMap;

import javax.crypto.SecretKey;

/**
 *
 * <pre>
 *  OtherRecipientInfo ::= SEQUENCE {
 *    oriType OBJECT IDENTIFIER,
 *    oriValue ANY DEFINED BY oriType }
 * </pre>
 *
 */

public class OtherRecipientInfo
    extends RecipientInfo
{

    /**
     * Maps oriType OIDs to value classes. register and create are synchronized on the class.
     */
    private static HashMap registry;
    
    /**
    * The value of a OtherRecipientInfo
    */
    OtherRecipientInfoValue value;
    /**
    * The ID of the specific Type
    */
    ObjectID type;

//
// Initializer
//
    static {
        registry = new HashMap(5);
    }

    /**
     * Creates an empty OtherRecipientInfo.
     */
    public OtherRecipientInfo()
    {
        version_ = -1;
    }

    /**
     * Constructs a new OtherRecipientInfo with the data from the specified <code>ASN1Object</code>.
     *
     * @param asn1object the <code>ASN1Object</code> to decode
     * @exception CodingException if the initialization fails
     */
  public OtherRecipientInfo(ASN1Object asn1object)
                     throws CodingException
  {
        this();
        this.decode(asn1object);
    }

    /**
     * Constructs a new OtherRecipientInfo with the data from the specified <code>OtherRecipientInfoValue</code>.
     *
     * @param value the <code>OtherRecipientInfoValue</code> to use
     * @exception NullPointerException if the value or its type ID is missing
     */
  public OtherRecipientInfo(OtherRecipientInfoValue value)
  {
        this();
        // Checked before any dereference of value.
        if (value == null) {
            throw new NullPointerException("Cannot create OtherRecipientInfo from null value!");
        }
    this.value = value;
    this.type = this.value.getType();
    if (this.type == null) {
      throw new NullPointerException("Cannot create OtherRecipientInfo. Missing type ID!");
    }
    // The algorithm and provider are copied once from the value. Only setSecurityProvider later
    // keeps the provider in step on both sides.
    this.keyEncryptionAlgorithm_ = this.value.getKeyEncryptionAlgorithm();
        this.securityProvider_ = this.value.getSecurityProvider();
    }

    /**
     * Creates a OtherRecipientInfoValue instance out of the specified object identifier.
     *
     * @param id the object identifier of the OtherRecipientInfoValue to be created
     * @return an instance of <code>OtherRecipientInfoValue</code> for the specified object identifer
     * @throws InstantiationException if there is no such object
     */
    public static synchronized OtherRecipientInfoValue create(ObjectID id)
                                                       throws InstantiationException
    {
        Class recipientInfoClass = (Class)OtherRecipientInfo.registry.get(id);
        if (recipientInfoClass == null) {
            throw new InstantiationException("No known implementation for "+id.getName());
        }
        OtherRecipientInfoValue recInfo = null;
        try {
            recInfo = (OtherRecipientInfoValue)recipientInfoClass.newInstance();
        }
        catch (IllegalAccessException e) {
            throw new InstantiationException("Error when trying to create a "+recipientInfoClass+
                                             "instance for "+id+": "+e.getMessage());
        }
        return recInfo;
    }

    /**
     * Registers a class by providing its object identifier.
     * Note: you can register an extended OtherRecipientInfoValue class,
     * otherwise an exception is thrown!
     *
     * @param id the ObjectID to register
     * @param recipientInfoClass the class to register
     * @exception IllegalArgumentException if recipientInfoClass is not
     *            assignable to OtherRecipientInfoValue
     */
    public static synchronized void register(ObjectID id, Class recipientInfoClass)
    {
        if (!OtherRecipientInfoValue.class.isAssignableFrom(recipientInfoClass)) {
            throw new IllegalArgumentException("Only classes extended from OtherRecipientInfoValue can be registered!");
        }
        registry.put(id,recipientInfoClass);
    }

  /**
  * Decodes this other recipient info from given ASN.1 object.
  *
  * @param  asn1object the ASN.1 object this other recipient info is to decode from.
  * @exception CodingException if this others recipient info cannot be decoded from given
  *            ASN.1 object.
  */
    public void decode(ASN1Object asn1object)
                throws CodingException
    {
        // Exactly two components are required: oriValue is mandatory, unlike keyAttr in
        // OtherKeyAttribute.
        if (!asn1object.isA(ASN.SEQUENCE)) {
            throw new CodingException("Cannot parse OtherRecipientInfo. Invalid ASN.1 type ("+asn1object.getAsnType()+"). Expected SEQUENCE!");
        }
        else if (asn1object.countComponents() != 2) {
            throw new CodingException("Cannot parse OtherRecipientInfo. Invalid number of components ("+asn1object.countComponents()+"). Expected 2!");
        }
        // The cast requires the first component to be an OBJECT IDENTIFIER.
        this.type = (ObjectID)asn1object.getComponentAt(0);
    if (this.type == null) {
      throw new CodingException("Cannot create OtherRecipientInfo. Missing type ID!");
    }

        // Unlike the value constructor, decoding copies neither the key encryption algorithm nor
        // the provider from the value.
        try {
            // try to instantiate
            this.value = OtherRecipientInfo.create(this.type);
            // Exceptions thrown by a registered class's decode propagate; only a missing or
            // uninstantiable class falls back.
            this.value.decode(asn1object.getComponentAt(1));
        }
        catch (InstantiationException e) {
            // no custom class for this other recipient info type is available
            this.value = new UnknownOtherRecipientInfoValue(this.type);
            this.value.decode(asn1object.getComponentAt(1));
        }
    }

    /**
     * Every key operation delegates to value, so an instance from the no-argument constructor must
     * be decoded first.
     */
    public SecretKey decryptKey(Key recipientKey,
                                KeyIdentifier recipientKeyId,
                                String keyDecryptionAlgorithm)
    {
    return this.value.decryptKey(recipientKey, recipientKeyId,
                                 keyDecryptionAlgorithm);
    }

    public void encryptKey(SecretKey key)
    {
        this.value.encryptKey(key);
    }

    public byte[] getEncryptedKey(KeyIdentifier keyId)
    {
        return this.value.getEncryptedKey(keyId);
    }

    public KeyIdentifier[] getRecipientIdentifiers()
    {
        return this.value.getRecipientIdentifiers();
    }

    public CertificateIdentifier isRecipientInfoFor(X509Certificate cert)
    {
        return this.value.isRecipientInfoFor(cert);
    }

    public boolean isRecipientInfoFor(KeyIdentifier keyId)
    {
    return this.value.isRecipientInfoFor(keyId);
    }

    /**
     * Set the security provider.
     * This method is called by this RecipientInfo's ancestors.
     * 
     * @param securityProvider the security provider to set for this RecipientInfo
     */
    public void setSecurityProvider(SecurityProvider securityProvider)
    {
        // Sets the provider on both this info and its value, so the two use the same one. value
        // must already be set.
        this.securityProvider_ = securityProvider;
        this.value.setSecurityProvider(securityProvider);
    }

    public ASN1Object toASN1Object()
    {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(this.type);
        // oriValue is always written, matching decode's two-component requirement.
        seq.addComponent(this.value.toASN1Object());

        return seq;
  }

  public String toString()
  {
        StringBuffer buffer = new StringBuffer();
    // Requires type to be set, as with every method that uses type or value.
    buffer.append("oriType: "+type.getName()+"\n");
    buffer.append(this.value);
    return buffer.toString();
  }

}
