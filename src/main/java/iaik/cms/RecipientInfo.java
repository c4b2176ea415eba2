package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * All RecipientInfos shall derive from this class.
 * <p>
 * ASN.1 syntax:
 *
 * RecipientInfo ::= CHOICE {
 *    ktri                  KeyTransRecipientInfo,
 *    kari              [1] KeyAgreeRecipientInfo,
 *    kekri             [2] KEKRecipientInfo,
 *    pwri              [3] PasswordRecipientInfo,
 *    ori               [4] OtherRecipientInfo }
 */
public abstract class RecipientInfo implements ASN1Type {

  /**
   * Each subclass keeps version_ at the value createRecipientInfos expects, because that version,
   * not the class, chooses the CHOICE tag when encoding.
   */
  private static boolean debugMode = false;

  static {
    // Messages print only when both the shared CMS debug mode and this class flag are on.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The PasswordRecipientInfo tag.
   */
  public final static int PASSWORD_RECIPIENT_INFO = 3;

  /**
   * The KeyTransRecipientInfo tag.
   */
  public final static int KEY_TRANSPORT_RECIPIENT_INFO = 0;

  /**
   * The KeyAgreeRecipientInfo tag.
   */
  public final static int KEY_AGREE_RECIPIENT_INFO = 1;

  /**
   * The KEKRecipientInfo tag.
   */
  public final static int KEK_RECIPIENT_INFO = 2;

  /**
   * The OtherRecipientInfo tag.
   */
  public final static int OTHER_RECIPIENT_INFO = 4;

  /**
   * The security provider to be used for cryptographic operations.
   */
  protected SecurityProvider securityProvider_ = null;

  /**
   * The algorithm for encrypting the content-encryption key.
   */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /**
   * The syntax version number.
   *
   * <p>
   * A <code>ktri</code> has version 0 or 2, a <code>kari</code> version 3,
   * a <code>kekri</code> version 4 and a <code>pwri</code> version 0. An
   * <code>ori</code> is marked with the special version -1.
   */
  protected int version_;

  /**
   * Creates an empty RecipientInfo.
   */
  protected RecipientInfo() {
  }

  /**
   * Create an ASN1 set of recipientInfos from the given Vector of RecipientInfos.
   *
   * @param vector the vector containing the recipientInfos.
   * @return the ASN1 set of recipientInfos.
   * @exception CMSException if an error occurs during creating the ASN1 set of recipientInfos.
   */
  public static SET createRecipientInfos(Vector vector) throws CMSException {
    // The CHOICE alternative is picked from the version, not the class. The only exception is
    // version 0, which is split with instanceof. Vector order is kept, and an empty vector gives
    // an empty SET.
    SET recipientInfos = new SET();
    RecipientInfo recipientInfo;
    int version;
    Enumeration enumeration = vector.elements();

    try {

      while (enumeration.hasMoreElements()) {
        Object element = enumeration.nextElement();

        // Any other element aborts the whole call, and components added so far are discarded with
        // the set.
        if (!(element instanceof RecipientInfo)) {
          throw new CMSException("Only can add RecipientInfos to a SET OF RecipientInfos!");
        } else {
          recipientInfo = (RecipientInfo) element;
          version = recipientInfo.getVersion();

          switch (version) {
            case -1: // OtherRecipientInfo
              recipientInfos.addComponent(new CON_SPEC(OTHER_RECIPIENT_INFO, recipientInfo.toASN1Object(), true));
              break;
            // Version 0 is shared by ktri and pwri. Any version-0 info that is not a
            // KeyTransRecipientInfo is tagged [3].
            case 0: // KeyTransRecipientInfo or PasswordRecipientInfo
              if (recipientInfo instanceof KeyTransRecipientInfo) {
                recipientInfos.addComponent(recipientInfo.toASN1Object());
              } else { // -> PasswordRecipientInfo
                recipientInfos.addComponent(new CON_SPEC(PASSWORD_RECIPIENT_INFO, recipientInfo.toASN1Object(), true));
              }
              break;
            // Version 2 is also a ktri and stays untagged, like version 0.
            case 2: // KeyTransRecipientInfo, not tagged
              recipientInfos.addComponent(recipientInfo.toASN1Object());
              break;
            case 3: // KeyAgreeRecipientInfo
              recipientInfos.addComponent(new CON_SPEC(KEY_AGREE_RECIPIENT_INFO, recipientInfo.toASN1Object(), true));
              break;
            case 4: // KEKRecipientInfo
              recipientInfos.addComponent(new CON_SPEC(KEK_RECIPIENT_INFO, recipientInfo.toASN1Object(), true));
              break;
            // Version 1, or anything outside -1 to 4, has no alternative.
            default:
              throw new CMSException("Invalid RecipientInfo version: " + version);
          }
        }
      } // while
    } catch (CodingException ex) {
      throw new CMSException("Error creating recipientInfo ASN1Object: " + ex.getMessage());
    }

    return recipientInfos;
  }

  /**
   * Decodes a RecipientInfo from the given ASN.1-object.
   *
   * @param asn1Object the ASN.1-object to be converted into a RecipientInfo.
   * @exception CMSParsingException if a decoding error occurred.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object asn1Object) throws CMSParsingException {
    return parseRecipientInfo(asn1Object, null);
  }

  /**
   * Decodes a RecipientInfo from the given ASN.1-object.
   *
   * @param asn1Object the ASN.1-object to be converted into a RecipientInfo.
   * @param sp the <code>SecurityProvider</code> to be used.
   * @exception CMSParsingException if a decoding error occurred.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object asn1Object, SecurityProvider sp) throws CMSParsingException {
    RecipientInfo recipientInfo = null;

    try {
      // check for being KeyTransRecipientInfo (=SEQUENCE)
      if (asn1Object.isA(ASN.SEQUENCE)) { // KeyTransRecipientInfo

        recipientInfo = new KeyTransRecipientInfo(asn1Object);
        // The ktri is decoded by its constructor before the provider is set, so sp is not
        // available while it decodes. The tagged alternatives get sp at construction.
        recipientInfo.setSecurityProvider(sp);

      } else { // another RecipientInfo type
        // Anything that is neither a SEQUENCE nor a CON_SPEC fails this cast. The
        // ClassCastException is reported as CMSParsingException below.
        CON_SPEC constSpec = (CON_SPEC) asn1Object;

        // The tag is read before forceImplicitlyTagged changes how the value is seen.
        int implTag = constSpec.getAsnType().getTag();

        // Every tagged alternative is an implicitly tagged SEQUENCE, so the content is
        // reinterpreted once here for all cases.
        constSpec.forceImplicitlyTagged(ASN.SEQUENCE);

        switch (implTag) {
          case KEY_AGREE_RECIPIENT_INFO:
            recipientInfo = new KeyAgreeRecipientInfo((ASN1Object) constSpec.getValue(), sp);
            break;

          case KEK_RECIPIENT_INFO:
            recipientInfo = new KEKRecipientInfo((ASN1Object) constSpec.getValue(), sp);
            break;

          case PASSWORD_RECIPIENT_INFO:
            recipientInfo = new PasswordRecipientInfo((ASN1Object) constSpec.getValue(), sp);
            break;

          case OTHER_RECIPIENT_INFO:
            // OtherRecipientInfo receives no security provider.
            recipientInfo = new OtherRecipientInfo((ASN1Object) constSpec.getValue());
            break;

          // Tag 0 also lands here, because a ktri is always written untagged.
          default:
            throw new CMSParsingException("Invalid RecipientInfo tag: " + implTag);
        }
      }
    } catch (Exception ex) {
      // Every failure, including the unknown-tag exception thrown above, is rewrapped with this
      // prefix, keeping only its message.
      throw new CMSParsingException("Error parsing recipient info: " + ex.getMessage());
    }

    return recipientInfo;
  }

  /**
   * Decodes a RecipientInfo from the given <code>InputStream</code>.
   *
   * @param in the <code>InputStream</code> to be parsed into a RecipientInfo.
   * @exception CMSParsingException if a decoding error occurred.
   */
  public static RecipientInfo parseRecipientInfo(InputStream in) throws CMSParsingException {
    return parseRecipientInfo(in, null);
  }

  /**
   * Decodes a RecipientInfo from the given <code>InputStream</code>.
   *
   * @param in the <code>InputStream</code> to be parsed into a RecipientInfo.
   * @param sp the <code>SecurityProvider</code> to be used.
   * @exception CMSParsingException if a decoding error occurred.
   */
  public static RecipientInfo parseRecipientInfo(InputStream in, SecurityProvider sp) throws CMSParsingException {
    try {
      // An existing DerInputStream is used as is, so reading advances the caller's stream.
      // parseRecipientInfos depends on this to read one element after another from the same set.
      return RecipientInfo.parseRecipientInfo(DerCoder.decode((in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in)),
          sp);
    } catch (CodingException ce) {
      throw new CMSParsingException("Error parsing recipient infos: " + ce.getMessage());
    }
  }

  /**
   * Decode the recipientInfos from the given <code>InputStream</code>.
   *
   * @param in the <code>InputStream</code> to be parsed into recipientInfos.
   * @return the RecipientInfos.
   * @exception CMSParsingException if a decoding error occurred.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream in) throws CMSParsingException {
    return parseRecipientInfos(in, null);
  }

  /**
   * Decode the recipientInfos from the given <code>InputStream</code>.
   *
   * @param in the <code>InputStream</code> to be parsed into recipientInfos.
   * @param sp the security provider to be used for parsing recipientInfos.
   * @return the RecipientInfos.
   * @exception CMSParsingException if a decoding error occurred.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream in, SecurityProvider sp) throws CMSParsingException {
    DerInputStream derIn = ((in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in));
    // From here on, only the stream returned by readSet is read.
    derIn = derIn.readSet(); // should be a SET OF
    // Filled until nextTag() is negative. An empty SET yields a zero-length array, and elements
    // keep their encoded order.
    Vector recipients = new Vector();

    // now read the tags.
    while (derIn.nextTag() >= 0) {
      recipients.addElement(RecipientInfo.parseRecipientInfo(derIn, sp));
    }

    RecipientInfo[] result = new RecipientInfo[recipients.size()];

    recipients.copyInto(result);

    return result;
  }

  /**
   * Decodes a RecipientInfo from the given ASN.1-object.
   *
   * @param asn1Object the ASN.1-object to be converted into a RecipientInfo.
   * @exception CodingException if a decoding error occurred.
   */
  public abstract void decode(ASN1Object asn1Object) throws CodingException;

  /**
   * Decrypt the content-encryption key with the given key.
   *
   * @param key the key used for key decryption.
   * @return the decrypted content-encryption key.
   * @exception CMSException if an error occurs during key decryption.
   * @exception java.security.InvalidKeyException if the given
   *              <code>PrivateKey</code> is invalid.
   */
  public SecretKey decryptKey(Key key) throws CMSException, InvalidKeyException {
    // "RAW" is the default transformation. PasswordRecipientInfo treats it like null and takes the
    // transformation from the algorithm name.
    return decryptKey(key, null, "RAW");
  }

  /**
   * Decrypt the content-encryption key with the given key and recipient.
   *
   * @param key the key used for key decryption.
   * @param recipient The recipient for which the key should be decrypted.
   * @return the decrypted content-encryption key.
   * @exception CMSException if an error occurs during key decryption.
   * @exception java.security.InvalidKeyException if the given
   *              <code>PrivateKey</code> is invalid.
   */
  public SecretKey decryptKey(Key key, KeyIdentifier recipient) throws CMSException, InvalidKeyException {
    return decryptKey(key, recipient, "RAW");
  }

  /**
   * Decrypt the content-encryption key with the given key.
   *
   * @param key the key used for key decryption.
   * @param recipient The recipient for which the key should be decrypted.
   * @param transformation name of transformation, e.g., <tt>AES/CBC/PKCS5Padding</tt>.
   *          The default is "RAW".
   * @return the decrypted content-encryption key.
   * @exception CMSException if an error occurs during key decryption.
   * @exception java.security.InvalidKeyException if the given
   *              <code>PrivateKey</code> is invalid.
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier recipient, String transformation) throws CMSException, InvalidKeyException;

  /**
   * Decrypt the content-encryption key with the given key.
   *
   * @param key the key used for key decryption.
   * @param transformation name of transformation, e.g., <tt>AES/CBC/PKCS5Padding</tt>.
   *          The default is "RAW".
   * @return the decrypted content-encryption key.
   * @exception CMSException if an error occurs during key decryption.
   * @exception java.security.InvalidKeyException if the given
   *              <code>PrivateKey</code> is invalid.
   */
  public SecretKey decryptKey(Key key, String transformation) throws CMSException, InvalidKeyException {
    return decryptKey(key, null, transformation);
  }

  /**
   * Encrypt the given content-encryption key.
   *
   * @param key the content-encryption key used to encrypt the data.
   * @exception CMSException if an error occurs during key encryption.
   */
  public abstract void encryptKey(SecretKey key) throws CMSException;

  /**
   * Get the encrypted content-encryption key.
   *
   * @param recipient The recipient for which the key should be encrypted.
   * @return the encrypted content-encryption key.
   * @exception CMSException if an error occurs.
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipient) throws CMSException;

  /**
   * Gets the key-encryption algorithm used to encrypt the
   * content-encryption-key.
   *
   * @return the key-encryption algorithm.
   */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm_;
  }

  /**
   * Get the recipient identifiers of this RecipientInfo.
   *
   * @return the recipient identifiers.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Returns the type of the RecipientInfo. This is one of
   * KEY_TRANSPORT_RECIPIENT_INFO, KEY_AGREE_RECIPIENT_INFO,
   * KEK_RECIPIENT_INFO, PASSWORD_RECIPIENT_INFO or OTHER_RECIPIENT_INFO.
   *
   * @return the type of the RecipientInfo.
   */
  public int getRecipientInfoType() {
    // Reverses the version mapping of createRecipientInfos. Version 2 gives 0, version 4 gives 2,
    // version -1 gives 4. Version 0 gives 0 for a KeyTransRecipientInfo and 3 otherwise. Any other
    // version is returned unchanged as the type.
    int tag = version_;

    switch (version_) {
      case 4:
        tag = KEK_RECIPIENT_INFO;
        break;
      case 3:
        tag = KEY_AGREE_RECIPIENT_INFO;
        break;
      case 2:
        tag = KEY_TRANSPORT_RECIPIENT_INFO;
        break;
      case -1:
        tag = OTHER_RECIPIENT_INFO;
        break;
      case 0:
        tag = (this instanceof KeyTransRecipientInfo) ? KEY_TRANSPORT_RECIPIENT_INFO : PASSWORD_RECIPIENT_INFO;
        break;
      default:
        break;
    }

    return tag;
  }

  /**
   * Returns the security-provider to be used by this RecipientInfo.
   *
   * @return the SecurityProvider.
   */
  public SecurityProvider getSecurityProvider() {
    // May be null when none was set. The default provider is not substituted here.
    return securityProvider_;
  }

  /**
   * Get the syntax version of this RecipientInfo.
   *
   * @return the syntax version.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Tests if this RecipientInfo is for the given recipient.
   *
   * @param recipientCert the recipient's X.509 certificate.
   * @return a CertificateIdentifier when there is a match, <code>null</code>
   *         otherwise.
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert);

  /**
   * Tests if this RecipientInfo is for the given recipient.
   *
   * @param identifier the recipient's key identifier.
   * @return <code>true</code> when there is a match, <code>false</code>
   *         otherwise.
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier identifier);

  /**
   * Sets the <code>SecurityProvider</code> to be used for cryptographic
   * operations.
   *
   * @param securityProvider_ the security-provider to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider_) {
    // null is allowed. PasswordRecipientInfo then uses SecurityProvider.getSecurityProvider() each
    // time it needs a provider.
    this.securityProvider_ = securityProvider_;
  }

  /**
   * Returns this RecipientInfo as an ASN.1 object.
   *
   * @return the ASN.1 object representing this object.
   */
  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Returns the state of this RecipientInfo as a string.
   *
   * @return the state of this RecipientInfo as a string.
   */
  @Override
  public abstract String toString();

}
