package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This class encapsulates a password derived recipient info.
 */
public class PasswordRecipientInfo extends RecipientInfo {

  /**
   * This class is a password-based recipient. A key-encryption key is supplied directly or derived
   * from a password, and it wraps the content-encryption key. The encoding is a SEQUENCE of
   * version, optional [0] keyDerivationAlgorithm, keyEncryptionAlgorithm, and the encrypted key as
   * an OCTET STRING.
   */
  private static boolean debugMode = false;

  static {
    // Messages print only when both the shared CMS debug mode and this class flag are on.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The key derivation algorithm, may be null.
   */
  AlgorithmID keyDerivationAlgorithm;

  /**
   * The encrypted key. This is result of encrypting the content-encryption key
   * with the symmetric key-encryption key.
   */
  byte[] encryptedKey;

  /**
   * The symmetric key used to encrypt the content-encryption key.
   */
  Key keyEncryptionKey;

  /**
   * Paramaters of the key encryption algorithm.
   */
  AlgorithmParameters algorithmParameters;

  /**
   * Creates an empty PasswordRecipientInfo.
   */
  public PasswordRecipientInfo() {
    // Version 0, on an object that is not a KeyTransRecipientInfo, is what createRecipientInfos
    // and getRecipientInfoType use to choose the [3] tag. decode overwrites this with the encoded
    // value.
    version_ = 0;
  }

  /**
   * Creates a PasswordRecipientInfo from the given ASN1Object.
   *
   * @param asn1Object
   *          the ASN.1-object to be converted into a PasswordRecipientInfo.
   * @exception CodingException
   *              if a decoding error occurred.
   */
  public PasswordRecipientInfo(ASN1Object asn1Object) throws CodingException {
    this();
    decode(asn1Object);
  }

  /**
   * Creates a PasswordRecipientInfo from the given ASN1Object.
   *
   * @param asn1Object
   *          the ASN.1-object to be converted into a PasswordRecipientInfo.
   * @param securityProvider_
   *          the security-provider to be used to perform cryptographic
   *          functions.
   * @exception CodingException
   *              if a decoding error occurred.
   */
  public PasswordRecipientInfo(ASN1Object asn1Object, SecurityProvider securityProvider_) throws CodingException {
    this();

    this.securityProvider_ = securityProvider_;
    decode(asn1Object);
  }

  /**
   * Creates a PasswordRecipientInfo object with the given values.
   *
   * @param keyDerivationAlgorithm
   *          the algorithm used to derive the key-encryption key from the
   *          password. May be null.
   * @param encryptionAlgorithm
   *          the algorithm used to encrypt the content-encryption key.
   * @param encryptedKey
   *          the encrypted content-encryption key.
   */
  public PasswordRecipientInfo(AlgorithmID keyDerivationAlgorithm, AlgorithmID encryptionAlgorithm, byte[] encryptedKey) {
    this();

    // A null keyDerivationAlgorithm stays null and is then left out of the encoding.
    // encryptionAlgorithm is cloned unconditionally and must not be null.
    if (keyDerivationAlgorithm != null) {
      this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
    }
    this.keyEncryptionAlgorithm_ = (AlgorithmID) encryptionAlgorithm.clone();

    // The array is stored by reference, so later changes by the caller show up in the encoding.
    this.encryptedKey = encryptedKey;
  }

  /**
   * Creates a PasswordRecipientInfo object with the given derived key.
   *
   * @param encryptionAlgorithm
   *          the algorithm used to encrypt the content-encryption key.
   * @param derivedKey
   *          the key used to encrypt the content-encryption key.
   */
  public PasswordRecipientInfo(AlgorithmID encryptionAlgorithm, Key derivedKey) {
    this(encryptionAlgorithm, derivedKey, null);
  }

  /**
   * Creates a PasswordRecipientInfo object with the given derived key.
   *
   * @param encryptionAlgorithm
   *          the algorithm used to encrypt the content-encryption key.
   * @param derivedKey
   *          the key used to encrypt the content-encryption key.
   * @param algorithmParameters
   *          the paramaters of the key encryption algorithm.
   */
  public PasswordRecipientInfo(AlgorithmID encryptionAlgorithm, Key derivedKey, AlgorithmParameters algorithmParameters) {
    this();

    this.keyEncryptionAlgorithm_ = (AlgorithmID) encryptionAlgorithm.clone();
    // encryptedKey stays null until encryptKey runs, and toASN1Object refuses to encode before
    // that.
    this.keyEncryptionKey = derivedKey;
    this.algorithmParameters = algorithmParameters;
  }

  /**
   * Creates a PasswordRecipientInfo object with the given values.
   *
   * @param encryptionAlgorithm
   *          the algorithm used to encrypt the content-encryption key.
   * @param encryptedKey
   *          the encrypted content-encryption key.
   */
  public PasswordRecipientInfo(AlgorithmID encryptionAlgorithm, byte[] encryptedKey) {
    this();

    this.keyEncryptionAlgorithm_ = (AlgorithmID) encryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;
  }

  /**
   * Creates a PasswordRecipientInfo object from the given password.
   *
   * @param password
   *          the password.
   * @param keyDerivationAlgorithm
   *          the algorithm used to derive the key-encryption key from the
   *          password.
   * @param keyDerivationParams
   *          The parameters for the key derivation algorithm. May be null.
   * @param encryptionAlgorithm
   *          the algorithm used to encrypt the content-encryption key.
   * @param algorithmParameters
   *          the paramaters of the key encryption algorithm.
   */
  public PasswordRecipientInfo(char[] password, AlgorithmID keyDerivationAlgorithm, AlgorithmParameterSpec keyDerivationParams,
      AlgorithmID encryptionAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidAlgorithmParameterException {
    this(password, keyDerivationAlgorithm, keyDerivationParams, encryptionAlgorithm, algorithmParameters, null);
  }

  /**
   * Creates a PasswordRecipientInfo object from the given password.
   *
   * @param password
   *          the password.
   * @param keyDerivationAlgorithm
   *          the algorithm used to derive the key-encryption key from the
   *          password.
   * @param keyDerivationParams
   *          The parameters for the key derivation algorithm. May be null.
   * @param encryptionAlgorithm
   *          the algorithm used to encrypt the content-encryption key.
   * @param algorithmParameters
   *          the paramaters of the key encryption algorithm.
   * @param securityProvider_
   *          the security-provider to be used to perform cryptographic
   *          functions.
   */
  public PasswordRecipientInfo(char[] password, AlgorithmID keyDerivationAlgorithm, AlgorithmParameterSpec keyDerivationParams,
      AlgorithmID encryptionAlgorithm, AlgorithmParameters algorithmParameters, SecurityProvider securityProvider_)
      throws InvalidAlgorithmParameterException {
    this();
    // The field keeps the caller's value, possibly null, so later operations resolve the default
    // provider again on each call.
    this.securityProvider_ = securityProvider_;
    SecurityProvider securityProvider = (this.securityProvider_ == null) ? SecurityProvider.getSecurityProvider()
        : this.securityProvider_;

    // Unlike the three-value constructor, a null keyDerivationAlgorithm is not accepted here,
    // because the derivation needs it.
    this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
    this.keyEncryptionAlgorithm_ = (AlgorithmID) encryptionAlgorithm.clone();
    this.algorithmParameters = algorithmParameters;

    // The key is derived once, here. The password is not kept in any field, so decrypting later
    // needs it passed again.
    keyEncryptionKey = securityProvider.deriveKey(password, this.keyDerivationAlgorithm, keyDerivationParams);
  }

  /**
   * Decodes a PasswordRecipientInfo from the given ASN.1-object.
   *
   * @param asn1Object
   *          the ASN.1-object to be converted into a PasswordRecipientInfo.
   * @exception CodingException
   *              if a decoding error occurred.
   */
  @Override
  public void decode(ASN1Object asn1Object) throws CodingException {
    // Resolved before decoding because getAlgorithmParameters below needs it.
    SecurityProvider securityProvider = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider()
        : securityProvider_;

    int i = 0;

    // decode version
    version_ = ((BigInteger) asn1Object.getComponentAt(i++).getValue()).intValue();

    // Four components means the [0] keyDerivationAlgorithm sits between version and
    // keyEncryptionAlgorithm. With three it is absent, and keyDerivationAlgorithm keeps its
    // current value, which is null for a newly created object.
    if (asn1Object.countComponents() == 4) { // the OPTIONAL keyDerivationAlgorithm
                                             // component is present
      CON_SPEC conSpec = (CON_SPEC) asn1Object.getComponentAt(i++);
      // The [0] tag replaces the SEQUENCE tag of the AlgorithmIdentifier, so its contents have to
      // be reinterpreted as a SEQUENCE before AlgorithmID can read them. toASN1Object writes the
      // component the same way, so the two must stay in step.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      keyDerivationAlgorithm = new AlgorithmID((ASN1Object) conSpec.getValue());
    }

    // get keyEncryptionAlgorithm
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1Object.getComponentAt(i++));

    // get encryptedKey
    encryptedKey = (byte[]) asn1Object.getComponentAt(i++).getValue();

    // create corresponding AlgorithmParameters if available
    try {
      // Missing or unreadable parameters are not fatal. algorithmParameters then keeps its
      // previous value, and unwrapKey receives that value.
      algorithmParameters = securityProvider.getAlgorithmParameters(keyEncryptionAlgorithm_);
    } catch (Exception ex) {
      if (debugMode) {
        System.out.println("Cannot create AlgorithmParameters for " + keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }

  /**
   * Decrypt the content-encryption key with the given key.
   *
   * @param key
   *          the key used to decrypt the encrypted content-encryption-key.
   * @param recipient
   *          the recipient for which the key should be decrypted (not used in
   *          this implementation).
   * @param routingTransformation
   *          name of transformation, e.g., <code>AES/CBC/PKCS5Padding</code>.
   *          If this parameter is "RAW" or <code>null</code>, the
   *          transformation is taken from the part of the raw implementation
   *          name of the keyEncryptionAlgorithm that follows "Wrap", if any.
   * @return the decrypted content-encryption key.
   * @exception CMSException
   *              if an error occurs during key decryption.
   */
  @Override
  public SecretKey decryptKey(Key key, KeyIdentifier recipient, String routingTransformation) throws CMSException {
    SecurityProvider secProv = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;

    try {
      String transformation = null;
      // here, the transformation is the algorithm for the keyEncryptionAlgorithm
      if ((routingTransformation == null) || (routingTransformation.equalsIgnoreCase("RAW"))) {
        transformation = keyEncryptionAlgorithm_.getRawImplementationName();
        int ix = transformation.indexOf("Wrap") + 4;
        // use the part after "Wrap" if present, otherwise keep the given transformation
        if (ix != 3 && ix < transformation.length()) {
          transformation = transformation.substring(ix);
        } else {
          transformation = routingTransformation;
        }
      } else {
        transformation = routingTransformation;
      }

      // recipient is ignored. Only key, the stored parameters and the chosen transformation reach
      // the provider. Any exception from resolving the name or unwrapping is reported as
      // CMSException carrying that exception's message.
      return secProv.unwrapKey(encryptedKey, keyEncryptionAlgorithm_, key, algorithmParameters, transformation);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }

  /**
   * Decrypt the content-encryption key with the given password.
   *
   * @param password
   *          the password used to derive the key-encryption key.
   * @return the decrypted content-encryption key.
   * @exception CMSException
   *              if an error occurs during key decryption.
   */
  public SecretKey decryptKey(char[] password) throws CMSException, InvalidAlgorithmParameterException {
    // Uses the keyDerivationAlgorithm taken from the encoding, with null derivation parameters and
    // a null transformation. The transformation is therefore taken from the algorithm name.
    return decryptKey(password, keyDerivationAlgorithm, null, null);
  }

  /**
   * Decrypt the content-encryption key with the given password.
   *
   * @param password
   *          the password used to derive the key-encryption key.
   * @param keyDerivationAlgorithm
   *          the algorithm for deriving the key-encryption key.
   * @param keyDerivationParams
   *          The parameters for the key derivation algorithm. May be null.
   * @param routingTransformation
   *          name of transformation, e.g., <code>AES/CBC/PKCS5Padding</code>.
   *          If this parameter is "RAW" or <code>null</code>, the
   *          transformation is taken from the keyEncryptionAlgorithm field.
   * @return the decrypted content-encryption key.
   * @exception CMSException
   *              if an error occurs during key decryption.
   */
  public SecretKey decryptKey(char[] password, AlgorithmID keyDerivationAlgorithm,
      AlgorithmParameterSpec keyDerivationParams, String routingTransformation) throws CMSException,
      InvalidAlgorithmParameterException {
    SecurityProvider secProv = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    // The derived key replaces keyEncryptionKey, so a later encryptKey on this object uses the key
    // from the last password passed here.
    keyEncryptionKey = secProv.deriveKey(password, keyDerivationAlgorithm, keyDerivationParams);
    return decryptKey(keyEncryptionKey, null, routingTransformation);
  }

  /**
   * Decrypt the content-encryption key with the given password.
   *
   * @param password
   *          the password used to derive the key-encryption key.
   * @param routingTransformation
   *          name of transformation, e.g., <code>AES/CBC/PKCS5Padding</code>.
   *          If this parameter is "RAW" or <code>null</code>, the
   *          transformation is taken from the keyEncryptionAlgorithm field.
   * @return the decrypted content-encryption key.
   * @exception CMSException
   *              if an error occurs during key decryption.
   */
  public SecretKey decryptKey(char[] password, String routingTransformation) throws CMSException,
      InvalidAlgorithmParameterException {
    return decryptKey(password, keyDerivationAlgorithm, null, routingTransformation);
  }

  /**
   * Encrypt the given content-encryption key.
   *
   * @param key
   *          the content-encryption key used to encrypt the data.
   * @exception CMSException
   *              if an error occurs during key encryption.
   */
  @Override
  public void encryptKey(SecretKey key) throws CMSException {
    SecurityProvider secProv = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;

    // The checks run before any provider call, so a partly built object fails with a message
    // naming the missing piece.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    }
    if (keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
    }
    if (key == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      // Replaces any earlier encryptedKey; algorithmParameters may be null here.
      encryptedKey = secProv.wrapKey(key, keyEncryptionAlgorithm_, keyEncryptionKey, algorithmParameters);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * Returns the encrypted content-encryption key.
   *
   * @return the encrypted content-encryption key, may be null if not yet set.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Get the encrypted content-encryption key.
   *
   * @param recipient
   *          not used in this implementation.
   * @return the encrypted content-encryption key, may be null if not yet set.
   */
  @Override
  public byte[] getEncryptedKey(KeyIdentifier recipient) {
    return encryptedKey;
  }

  /**
   * Gets the key derivation algorithm. May be null, if not used.
   *
   * @return the key derivation algorithm.
   */
  public AlgorithmID getKeyDerivationAlgorithm() {
    return keyDerivationAlgorithm;
  }

  /**
   * Get the RecipientIdentifiers of this PasswordRecipientInfo. Not used in
   * this implementation.
   *
   * @return an array with no KeyIdentifiers in it.
   */
  @Override
  public KeyIdentifier[] getRecipientIdentifiers() {
    // A password recipient carries no identifier. This array is empty, the certificate test always
    // returns null and the key-identifier test always false, so such an info is found only by its
    // type.
    return new KeyIdentifier[] {};
  }

  /**
   * Tests if this PasswordRecipientInfo is for the given recipient
   * certificate.
   *
   * @param cert
   *          the recipient certificate.
   * @return always null;
   */
  @Override
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return null;
  }

  /**
   * Tests if this PasswordRecipientInfo is for the given recipient key
   * identifier.
   *
   * @param recipient
   *          the recipient key identifier.
   * @return always false.
   */
  @Override
  public boolean isRecipientInfoFor(KeyIdentifier recipient) {
    return false;
  }

  /**
   * Returns the PasswordRecipientInfo as an ASN.1-object.
   *
   * @return the PasswordRecipientInfo as an ASN.1-object.
   */
  @Override
  public ASN1Object toASN1Object() {

    // An object built from a derived key cannot be encoded until encryptKey has set encryptedKey.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
    }
    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this PasswordRecipientInfo not set!");
    }

    SEQUENCE result = new SEQUENCE();

    result.addComponent(new INTEGER(version_));
    // the OPTIONAL keyDerivationAlgorithm
    if (keyDerivationAlgorithm != null) {
      // Tag [0] with the implicit flag pairs with decode, which forces the tagged value back to a
      // SEQUENCE.
      result.addComponent(new CON_SPEC(0, keyDerivationAlgorithm.toASN1Object(), true));
    }
    result.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    result.addComponent(new OCTET_STRING(encryptedKey));

    return result;
  }

  /**
   * Returns the state of the PasswordRecipientInfo as a string.
   *
   * @return the state of the PasswordRecipientInfo as a string.
   */
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("version: " + version_ + "\n");
    if (keyDerivationAlgorithm != null) {
      result.append("keyDerivationAlgorithm: " + keyDerivationAlgorithm + "\n");
    }
    result.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    result.append("encryptedKey: " + ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return result.toString();
  }
}
