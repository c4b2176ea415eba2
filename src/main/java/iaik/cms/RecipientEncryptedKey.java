package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * Recipient entry of a key agreement recipient info: the recipient's certificate identifier and
 * the wrapped content encryption key. publicKey is the recipient's key and is used only by
 * wrapContentKey; unwrapping gets the originator key as an argument.
 */
class RecipientEncryptedKey implements ASN1Type {

  private static boolean debug = false; // enable/disable debugging

  CertificateIdentifier rid;  

  PublicKey  publicKey;  

  byte [] encryptedKey; 
  
  static {
    // Debug output is on only when both the global CMS debug mode and the local flag are set.
    debug = (DebugCMS.getDebugMode() && debug);
  }

  public RecipientEncryptedKey () {
  }
  
  public RecipientEncryptedKey (ASN1Object object) throws CodingException {
    decode(object);
  }

  public RecipientEncryptedKey (CertificateIdentifier rid, PublicKey publicKey) {
    this.rid = rid;
    this.publicKey = publicKey;
  }
  
  public RecipientEncryptedKey (CertificateIdentifier rid, byte[] encryptedKey) {
    this.rid = rid;
    this.encryptedKey = encryptedKey;
  }

  /**
   * Unwraps the content encryption key from this recipient info.
   * 
   * @param keyAgreeAlgId
   *            the key agreement algorithm used for encryption.
   * @param keyWrapAlgorithm
   *            the key wrap algorithm contained in the EnvelopedData structure
   *            (may be null).
   * @param privateKey
   *            out recipient's private key.
   * @param originatorKey
   *            the public key of the originator.
   * @param ukm
   *            the user keying material, might be null
   * @param contentEncAlg
   *            the content encryption algorithm.
   * @param provider
   *            the security provider to use, or null for the default one
   * 
   * @return the unwrapped content encryption key.
   * @exception CMSException
   *              if the key agreement fails for some reason.
   */
  public SecretKey unwrapContentKey(AlgorithmID keyAgreeAlgId,
      AlgorithmID keyWrapAlgorithm,
      PrivateKey privateKey,
      PublicKey originatorKey,
      byte[] ukm,
      String contentEncAlg, SecurityProvider provider) throws CMSException {
    SecurityProvider securityProvider;
    if (provider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    } else {
      securityProvider = provider;
    }
    SecretKey sharedKey;
    // -1 means no fixed length; only the user defined algorithm branch leaves it at -1.
    int keyLength = -1; // the key length of the content encryption key if
                        // defined in the algorithm identifier
    AlgorithmParameters keyWrapAlgParams;
    AlgorithmID origKeyWrapAlg;
    String contentKeyAlgName;
    try {
      if (keyWrapAlgorithm == null) {
        // the KeyWrapAlgorithm is contained in the key encryption algorithm id
        ASN1Object keyWapAlg = keyAgreeAlgId.getParameter();
        // This CMSException is caught below and reported again as "Error creating shared key
        // encryption key".
        if (keyWapAlg == null) {
          throw new CMSException("Missing key wrap algorithm id!");
        }
        keyWrapAlgorithm = new AlgorithmID(keyWapAlg);
      }
      // Keeps the identifier, with any parameters, that the later unwrap step has to use.
      origKeyWrapAlg = keyWrapAlgorithm;
      // may contain more constraints
      keyWrapAlgParams = securityProvider
          .getAlgorithmParameters(keyWrapAlgorithm);

      String keyWrapAlgName;
      // Starts as the caller's name. The 3DES, RC2, IDEA and CAST5 branches replace it with the
      // wrap cipher's name; the AES, Camellia and HMAC branches keep the caller's name.
      contentKeyAlgName = contentEncAlg;
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = contentKeyAlgName = "3DES";
      } else if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        contentKeyAlgName = keyWrapAlgName = "RC2";
      } else if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        contentKeyAlgName = keyWrapAlgName = "IDEA";
      } else if (keyWrapAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
        // flexible keylength, defined in parameter
        keyLength = 128; // default keylength
        ASN1Object param = keyWrapAlgorithm.getParameter();
        if (param != null && param.isA(ASN.INTEGER)) {
          // The CAST5 key length comes in bits from an INTEGER parameter. If the parameter is
          // absent or not an INTEGER, 128 is used.
          keyLength = ((BigInteger) param.getValue()).intValue();
        }
        contentKeyAlgName = keyWrapAlgName = "CAST128";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes128_wrap)) {
        keyLength = 128;
        keyWrapAlgName = "AES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes192_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = "AES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes256_wrap)) {
        // fixed keylength of 256 bit
        keyLength = 256;
        keyWrapAlgName = "AES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        keyWrapAlgName = "Camellia";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = "Camellia";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
        // fixed keylength of 256 bit
        keyLength = 256;
        keyWrapAlgName = "Camellia";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = "3DES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        keyWrapAlgName = "AES";
      } else {
        // we assume that the local Provider has a user defined algorithm
        // where the ObjectIdentifier
        // has been registered for a specific implementation name,
        // so we assume that the key wrap algorithm name is the implementation
        // name up to the first
        // occurrence of "Wrap"
        String name = keyWrapAlgorithm.getRawImplementationName();
        String constraint = "Wrap";
        // The name is split at the first "Wrap": the part before is the wrap cipher, and the part
        // after names the content key only if the caller gave no name or "RAW". Without "Wrap",
        // the wrap cipher takes the content key algorithm's name.
        int index = name.indexOf(constraint);
        if (index != -1 && index < name.length()) {
          keyWrapAlgName = name.substring(0, index);
          if (contentKeyAlgName == null || contentKeyAlgName.equalsIgnoreCase("RAW")) {
            // try to find the content key algorithm
            contentKeyAlgName = name.substring(index + constraint.length());
          }  
        } else {
          keyWrapAlgName = contentKeyAlgName;
        }
      } // else 
      // generate the shared secret key encryption key for wrapping the content encryption
      // key
      sharedKey = securityProvider.createSharedKeyEncryptionKey(keyAgreeAlgId,
          privateKey, originatorKey, keyWrapAlgorithm, keyLength, ukm,
          keyWrapAlgName);
 
    } catch (Exception ex) {
      // Any failure up to here is reported with the cause's text only; the cause itself is not
      // attached.
      throw new CMSException("Error creating shared key encryption key: "
          + ex.toString());
    }

    try {
      /*
       * Unwrap the content key with the generated shared-secret key.
       */
      return securityProvider.unwrapKey(encryptedKey, origKeyWrapAlg, sharedKey, keyWrapAlgParams,
          contentKeyAlgName);
    } catch (Exception e) {
      throw new CMSException("Error unwrapping content encryption key: "
          + e.toString());
    }
  }
  
  /**
   * Wraps the provided content encryption key using specified algorithm.
   *
   * @param contentKey the content encryption key to be wrapped
   * @param keyAgreeAlgId the key agreement algorithm; gets the key wrap algorithm as parameter
   * @param privateKey the originator's private key
   * @param keyWrapAlgorithm the key wrap algorithm
   * @param keyLength the requested key length, if not fixed by the key wrap algorithm
   * @param ukm The user keying material, if available
   * @param provider the security provider to use, or null for the default one
   * @return the shared key encryption key.
   * @throws CMSException if the key cannot be created or wrapped
   */
  public SecretKey wrapContentKey(SecretKey contentKey,
      AlgorithmID keyAgreeAlgId,
      PrivateKey privateKey,
      AlgorithmID keyWrapAlgorithm, int keyLength, byte[] ukm, SecurityProvider provider) throws CMSException {
    // Wraps with the recipient's publicKey, so that field must be set first. On success this also
    // sets encryptedKey and overwrites the parameter of keyAgreeAlgId. For RC2 it also changes the
    // parameters of keyWrapAlgorithm.
    SecurityProvider securityProvider;
    if (provider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    } else {
      securityProvider = provider;
    }
    AlgorithmParameters keyWrapAlgParams;
    SecretKey sharedKey;
    try {
      // "RAW" stays only for a user defined algorithm whose name has no "Wrap".
      String keyWrapAlgName = "RAW";
      // may contain more constraints
      keyWrapAlgParams = null;
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = "3DES";
      } else if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
        // the parameter keeps the requested key length, or 128 if none is given
        INTEGER keyLenInt = new INTEGER(keyLength < 0 ? 128 : keyLength);
        switch (keyLength) {
          default:
            if (keyLength < 128) {
              keyLength = 128;
            }
        }
        keyWrapAlgName = "RC2";
        keyWrapAlgParams = securityProvider.getAlgorithmParameters("RC2WrapRC2");
        keyWrapAlgParams.init(DerCoder.encode(keyLenInt));
        // Attaching the parameters here makes the encoding written into keyAgreeAlgId after
        // wrapping carry the RC2 length.
        keyWrapAlgorithm.setAlgorithmParameters(keyWrapAlgParams);
      } else if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        keyWrapAlgName = "IDEA";
      } else if (keyWrapAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
        // flexible keylength, defined in parameter
        if (keyLength < 0) {
          keyLength = 128; // default keylength
        }
        keyWrapAlgName = "CAST128";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes128_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        keyWrapAlgName = "AES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes192_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = "AES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes256_wrap)) {
        // fixed keylength of 256 bit
        keyLength = 256;
        keyWrapAlgName = "AES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        keyWrapAlgName = "Camellia";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = "Camellia";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
        // fixed keylength of 256 bit
        keyLength = 256;
        keyWrapAlgName = "Camellia";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        // fixed keylength of 192 bit
        keyLength = 192;
        keyWrapAlgName = "3DES";
      } else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
        // fixed keylength of 128 bit
        keyLength = 128;
        keyWrapAlgName = "AES";
      } else {
        // we assume that the local Provider has a user defined algorithm
        // where the ObjectIdentifier
        // has been registered for a specific implementation name,
        // so we assume that the key wrap algorithm name is the implementation
        // name up to the first
        // occurrence of "Wrap"
        String name = keyWrapAlgorithm.getRawImplementationName(); 
        String constraint = "Wrap";
        int index = name.indexOf(constraint);
        if (index != -1 && index < name.length()) {
          name = name.substring(0, index);
          keyWrapAlgName = name;
        }
      }
      // generate a key encryption key of type keyWrapAlgorithm
      sharedKey = securityProvider.createSharedKeyEncryptionKey(keyAgreeAlgId,
          privateKey, publicKey, keyWrapAlgorithm, keyLength, ukm,
          keyWrapAlgName);
    } catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: "
          + ex.getMessage());
    }
    try {
      /*
       * Wrap the content key with the generated shared-secret key.
       */
      encryptedKey = securityProvider.wrapKey(contentKey, keyWrapAlgorithm, sharedKey,
          keyWrapAlgParams);
      // Runs only after wrapping succeeds, so a failed wrap leaves keyAgreeAlgId unchanged.
      // unwrapContentKey reads the wrap algorithm back from this parameter when it is given no
      // separate one.
      keyAgreeAlgId.setParameter(keyWrapAlgorithm.toASN1Object());
      // Returns the shared key encryption key; the wrapped content key is read with
      // getEncryptedKey.
      return sharedKey;
    } catch (Exception e) {
      throw new CMSException("Error wrapping content encryption key: "
          + e.getMessage());
    }
  }
  
  /**
   * Check, if the supplied certificate identifier matches this recipient info.
   * @param certId The certificate identifier.
   * @return True if matches.
   */
  public boolean matches(CertificateIdentifier certId) {
    // rid must be set; a null rid throws NullPointerException.
    return rid.equals(certId);
  }
  
  /**
   * Returns the encrypted content encryption key.
   *
   * @return the encrypted content encryption key.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Returns the recipients certificate identifier.
   *
   * @return the recipients certificate identifier.
   */
  public CertificateIdentifier getRid() {
    return rid;
  }

  /**
   * Decode this object from the given ASN1Object.
   *
   * @param object the ASN1Object containing the DER encoding of this object.
   * @exception CodingException if an error occurs while decoding this object.
   */
  public void decode(ASN1Object object) throws CodingException {
    // get the certificate identifier
    rid = new SignerIdentifier(object.getComponentAt(0)).getSignerIdentifier();
    // Components are read by position: index 0 is the identifier, index 1 the octet string with
    // the wrapped key. Any further components are ignored.
    encryptedKey = (byte []) object.getComponentAt(1).getValue();
  }

  /**
   * Returns the DER encoding of this object as an ASN1Object.
   *
   * @return the DER encoding of this object.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();
    // Must keep the order that decode reads.
    sequence.addComponent(new SignerIdentifier(rid).toASN1Object());
    sequence.addComponent(new OCTET_STRING(encryptedKey));
    return sequence;
  }

  /**
   * This method returns a string representation of this object.
   *
   * @return the string representation of this object.
   */
  public String toString() {
    // Shows only the first five bytes of the wrapped key.
    return "rid: " + rid + "\n" + "encryptedKey: "
        + (encryptedKey == null ? "not set" :
          Util.toString(encryptedKey, 0, 5)) + "...";
  }


  
}
