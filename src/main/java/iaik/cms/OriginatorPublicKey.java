package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This class handles the OriginatorPublicKey.
 *
 * @see iaik.asn1.ASN
 * @see iaik.asn1.ASN1Object
 *
 */
public class OriginatorPublicKey
    implements KeyIdentifier
{

    /**
     * The security provider used to decode the ASN.1 encoding of the public key.
     */
    private SecurityProvider securityProvider;

    /**
     * The public key.
     */
    private PublicKey publicKey;

  /**
   * Creates an empty OriginatorPublicKey.
   *
   */
  public OriginatorPublicKey()
  {
  }

    /**
     * Constructs a new OriginatorPublicKey with the data from the specified <code>ASN1Object</code>.
     *
     * @param asn1object the <code>ASN1Object</code> to decode
     * @exception CodingException if the initialization fails
     */
  public OriginatorPublicKey(ASN1Object asn1object)
                      throws CodingException
  {
        this.decode(asn1object);
    }

    /**
     * Constructs a new OriginatorPublicKey with the data from the specified <code>ASN1Object</code>.
     *
     * @param asn1object the <code>ASN1Object</code> to decode
     * @param securityProvider the security provider to be used for some operations on the object
     * @exception CodingException if the initialization fails
     */
    public OriginatorPublicKey(ASN1Object asn1object, SecurityProvider securityProvider)
                        throws CodingException
    {
        // Stored before decode so that this provider, not the default, parses the key.
        this.securityProvider = securityProvider;
        this.decode(asn1object);
    }

    /**
     * Constructs a new <code>OriginatorPublicKey</code> with the specified <code>PublicKey</code>.
     *
     * @param pk the public key of this <code>OriginatorPublicKey</code>
     */
    public OriginatorPublicKey(PublicKey pk)
    {
        if (pk == null) {
            throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
        }
        this.publicKey = pk;
    }

    /**
     * Parses ASN.1 encoded OriginatorPublicKey.
     *
     * @param asn1object the <code>ASN1Object</code> to decode
     * @exception CodingException if the initialization fails
     */
  public void decode(ASN1Object asn1object)
                throws CodingException
  {
        // Falls back to the global provider when none was given. The fallback is looked up on
        // every call and never stored.
        SecurityProvider securityProvider = this.securityProvider;
        if (securityProvider == null) {
            securityProvider = SecurityProvider.getSecurityProvider();
        }

        try {
            // A CMSException from the provider becomes a CodingException that carries only its
            // message.
            this.publicKey = securityProvider.getOriginatorPublicKey(asn1object);
        }
        catch (CMSException cmsex) {
            throw new CodingException(cmsex.getMessage());
        }
  }

    /**
     * Compares a other object with this one.
     *
     * @param obj the other object to compare this object with
     * @return <code>true</code> if the two <code>OriginatorPublicKey</code>s are equal, <code>false</code> otherwise.
     */
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OriginatorPublicKey)) {
            return false;
        }

        OriginatorPublicKey opk = (OriginatorPublicKey)obj;

        // Keys are compared by their encoded bytes. Both sides need a key, and the no-argument
        // constructor leaves it null.
        return CryptoUtils.equalsBlock(this.publicKey.getEncoded(), opk.getPublicKey().getEncoded());
    }

    /**
     * Returns the type of this key identifier.
     *
     * @return  the KeyId type.
     */
  public int getKeyIdType()
  {
        return 4;
  }

    /**
     * Returns a name for the type of this key identifier.
     *
     * @return the name of this key identifier.
     */
  public String getKeyIdTypeName()
  {
        return "OriginatorPublicKey";
  }

    /**
     * Returns the public key of this <code>OriginatorPublicKey</code>.
     *
     * @return the public key
     */
    public PublicKey getPublicKey()
    {
        return this.publicKey;
    }

    /**
     * Returns a hash code value for this object.
     *
     * @return a hash code
     */
  public int hashCode()
  {
        // For ESDH keys only the public value Y is hashed. Equal encodings imply equal Y, so this
        // stays consistent with equals. The cast requires such a key to implement DHPublicKey.
        if (this.publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
            return ((DHPublicKey)this.publicKey).getY().hashCode();
        }
        else {
            return Util.calculateHashCode(this.publicKey.getEncoded());
        }
    }

    /**
     * Returns this OriginatorPublicKey's ASN.1 representation.
     *
     * @return  this object as an ASN.1 object.
     * @exception CodingException (undeclared) if the ASN.1 representation cannot be generated.
     */
  public ASN1Object toASN1Object()
  {
        // The outer catch rethrows the CodingException unchanged without it being declared.
        try {
            SecurityProvider securityProvider = this.securityProvider;
            if (securityProvider == null) {
                securityProvider = SecurityProvider.getSecurityProvider();
            }

            try {
                return securityProvider.getASN1OriginatorPublicKey(this.publicKey);
            }
            catch (CMSException cmsex) {
                throw new CodingException("Cannot get ASN.1 representation of public key: "+cmsex.toString());
            }
        }
        catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
  }

    /**
     * Returns a human readable string representation of this <code>OriginatorPublicKey</code>.
     *
     * @return a human readable string representation of this <code>OriginatorPublicKey</code>
     */
  public String toString()
  {
        return this.publicKey.getAlgorithm()+"key:\n"+this.publicKey;
  }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
