package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Abstract class for other recipient info types.
 *
 */

public abstract class OtherRecipientInfoValue
    implements ASN1Type
{

    /**
     * This RecipientInfo key encryption algorithm
     */
    protected AlgorithmID keyEncryptionAlgorithm_;

    /**
     * The security provider used to decode the ASN.1 encoding of this RecipientInfo.
     */
    protected SecurityProvider securityProvider_;

    /**
     * Subclasses registered with OtherRecipientInfo.register are created via newInstance, so they
     * need an accessible no-argument constructor.
     */
    public OtherRecipientInfoValue()
    {
    }

  /**
  * Decodes this other recipient info value from given ASN.1 object.
  *
  * @param  asn1object the ASN.1 object this other recipient info value is to decode from.
  */
    public abstract void decode(ASN1Object asn1object);

  /**
  * Decrypts the session (content encryption) key with given key using given
  * key decryption algorithm. The key decryption algorithm must be the same as
  * used by the sender of this recipient info. The decryption key may be a
  * {@link java.security.PrivateKey PrivateKey} or a secret key (e.g. a
  * symmetric key) depending on the key encryption algorithm used by the sender.
  *
  * @param recipientKey the key to be used for the decryption. It will be either a
  *                     {@link java.security.PrivateKey PrivateKey} or a secret key (e.g. a
  *                     symmetric key, acting as KEK).
  * @param recipientKeyId recipient key identifier
  * @param contentEncryptionAlgorithm the key decryption algorithm to be used to
  *        decrypt the ASN.1 encoded session key This algorithm must be the same
  *        as the one, used for encryption.
  * @return the session key
  */
  public abstract SecretKey decryptKey(Key recipientKey,
                                       KeyIdentifier recipientKeyId,
                                       String contentEncryptionAlgorithm);

    /**
     * Creates an encrypted key with given key to this recipient info.
     *
     * @param sessionKey the session (content encryption) key
     */
    public abstract void encryptKey(SecretKey sessionKey);
    
    /**
     * Retrieves the encrypted key for the given recipient key identifier.
     *
     * @param keyId recipient key identifier
     * @return the encrypted key
     */
    public abstract byte[] getEncryptedKey(KeyIdentifier keyId);

    /**
     * Returns the key encryption algorithm of this <code>OtherRecipientInfoValue</code>.
     *
     * @return the key encryption algorithm
     */
    public AlgorithmID getKeyEncryptionAlgorithm()
    {
        // Stays null unless a subclass sets it. OtherRecipientInfo copies it only when constructed
        // from a value.
        return this.keyEncryptionAlgorithm_;
    }

    public String getName()
    {
    // Requires getType() to return non-null.
    return getType().getName();
    }

  /**
  * Returns the set of recipient key identifiers for which this recipient info
  * value holds encrypted session keys.
  * @return the set of recipient key identifiers.
  */
    public abstract KeyIdentifier[] getRecipientIdentifiers();

    /**
     * Returns the security provider.
     * @return the security provider to be used to handle key encryption algorithms transparently
     */
    public SecurityProvider getSecurityProvider()
    {
        // May be null. OtherRecipientInfo.setSecurityProvider pushes its provider here.
        return this.securityProvider_;
    }

    /**
     * The result is used as the oriType. OtherRecipientInfo's value constructor rejects null with
     * NullPointerException.
     */
    public abstract ObjectID getType();

    /**
     * Returns the recipient identifier that corresponds to the recipient info stored
     * in this OtherRecipientInfo value for specified certificate.
     * The ASN.1 encoded key is not decrypted.
     *
     * @param cert X.509 certificate identifying the recipient.
     * @return the recipient identifier
     */
    public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate cert);

    /**
     * Returns true if this OtherRecipientInfo value contains a RecipientInfo for specified key.
     * The ASN.1 encoded key is not decrypted.
     *
     * @param keyId recipient identifier
     * @return whether a recipient info for the given key is contained
     */
    public abstract boolean isRecipientInfoFor(KeyIdentifier keyId);

    /**
     * Set the security provider.
     * This method is called by this RecipientInfo's ancestors.
     *
     * @param securityProvider the security provider to set for this RecipientInfo
     */
    public void setSecurityProvider(SecurityProvider securityProvider)
    {
        // OtherRecipientInfo.setSecurityProvider calls this so both objects hold the same
        // provider.
        this.securityProvider_ = securityProvider;
    }

  /**
  * Returns ASN.1 representation of this other recipient info value.
  *
  * @return the ASN.1 representation of this other recipient info value.
  */
  public abstract ASN1Object toASN1Object();

}
