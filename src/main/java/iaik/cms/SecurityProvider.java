package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains some utility methods mainly for encryption/decryption/(de)coding(both generating and parsing)
 * needed for CMS operations. It also contains methods dealing with secret keys. CMS implementations may extend this
 * class to implement their own methods.
 *
 */

public class SecurityProvider {

  /**
   * The cipher constant indicating encryption.
   */
  public static final int CIPHER_ENCRYPT = 1;

  /**
   * The cipher constant indicating decryption.
   */
  public static final int CIPHER_DECRYPT = 2;

  /**
   * The cipher constant indicating wrapping.
   */
  public static final int CIPHER_WRAP = 3;

  /**
   * The cipher constant indicating unwrapping.
   */
  public static final int CIPHER_UNWRAP = 4;

  /**
   * The cipher constant indicating no cipher action.
   */
  public static final int CIPHER_NONE = 0;

  /**
   * The signature constant indicating signing.
   */
  public static final int SIGNATURE_SIGN = 1;

  /**
   * The signature constant indicating verifying.
   */
  public static final int SIGNATURE_VERIFY = 2;

  /**
   * The signature constant indicating no signature action.
   */
  public static final int SIGNATURE_NONE = 0;

  /**
   * The compression constant indicating compression.
   */
  public static final int COMPRESS = 0;

  /**
   * The compression constant indicating decompression.
   */
  public static final int DECOMPRESS = 1;

  /**
   * Key exchange algorithm name.
   */
  public static final String ALG_KEYEX_DH = "DH";

  /**
   * Key exchange algorithm name.
   */
  public static final String ALG_KEYEX_SSDH = "SSDH";

  /**
   * Key exchange algorithm name.
   */
  public static final String ALG_KEYEX_ESDH = "ESDH";

  /**
   * Signature algorithm name.
   */
  public static final String ALG_SIGNATURE_RAWDSA = "RawDSA";

  /**
   * Signature algorithm name.
   */
  public static final String ALG_SIGNATURE_RAWRSAPSS = "RawRSASSA-PSS";

  /**
   * Signature algorithm name.
   */
  public static final String ALG_SIGNATURE_RAWECDSA = "RawECDSA";

  /**
   * Signature algorithm name.
   */
  public static final String ALG_SIGNATURE_RAWECDSA_PLAIN = "RawECDSAPlain";

  /**
   * Signature algorithm name.
   */
  public static final String ALG_SIGNATURE_SHADSA = "SHA1withDSA";

  /**
   * Message digest name.
   */
  public static final String ALG_DIGEST_MD5 = "MD5";

  /**
   * Message digest name.
   */
  public static final String ALG_DIGEST_SHA = "SHA";

  /**
   * Cipher name.
   */
  public static final String ALG_CIPHER_RSA = "RSA/ECB/PKCS1Padding";

  /**
   * Cipher name.
   */
  public static final String ALG_CIPHER_RSA_ENCRYPT = "RSA/ECB/PKCS1Padding/Encrypt";

  /**
   * Cipher name.
   */
  public static final String ALG_CIPHER_RSA_DECRYPT = "RSA/ECB/PKCS1Padding/Decrypt";

  /**
   * Cipher name.
   */
  public static final String ALG_CIPHER_RSA_SIGN = "RSA/ECB/PKCS1Padding/Sign";

  /**
   * Cipher name.
   */
  public static final String ALG_CIPHER_RSA_VERIFY = "RSA/ECB/PKCS1Padding/Verify";

  /**
   * MAC algorithm name.
   */
  public static final String ALG_HMAC_MD5 = "HmacMD5";

  /**
   * HMAC algorithm name.
   */
  public static final String ALG_HMAC_SHA = "HmacSHA1";

  /**
   * The security provider name for password based RI key derivation.
   */
  public static final String IMPLEMENTATION_NAME_PWRI_KEK = "PWRI-KEK";

  /**
   * The security provider name for password based key derivation.
   */
  public static final String IMPLEMENTATION_NAME_PBKDF2 = "PBKDF2";

  /**
   * The security provider name for rsa.
   */
  public static final String IMPLEMENTATION_NAME_RSA = "RSA";

  /**
   * The security provider name for rsa pss.
   */
  public static final String IMPLEMENTATION_NAME_RSA_PSS = "RSASSA-PSS";

  /**
   * The security provider name for rsa oaep.
   */
  public static final String IMPLEMENTATION_NAME_RSA_OAEP = "RSAES-OAEP";

  /**
   * The security provider name for dsa.
   */
  public static final String IMPLEMENTATION_NAME_DSA = "SHA-1/DSA";

  /**
   * The security provider name for ecdsa.
   */
  public static final String IMPLEMENTATION_NAME_ECDSA = "ECDSA";

  /**
   * The security provider name for ecdsa plain.
   */
  public static final String IMPLEMENTATION_NAME_ECDSA_PLAIN = "ECDSAPlain";

  private static boolean debugMode = false;

  
  
  static Class signatureClass = null;
  static Class algorithmParameterSpecClass = null;

  /**
   * A single instance shared by all callers of getSecurityProvider. setSecurityProvider(null)
   * makes the next get create it again.
   */
  private static SecurityProvider instance;
  /**
   * When non-null, this name is tried first for each instance lookup. Failures fall back to the
   * installed providers.
   */
  protected String providerName_;
  /**
   * null means getSecureRandom creates a new SecureRandom on each call.
   */
  protected SecureRandom random_;

  // digest algorithm names and OIDs mapped to their algorithm IDs
  private final static HashMap algorithmIds = new HashMap();

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // add hashes
    algorithmIds.put("MD5", AlgorithmID.md5);
    algorithmIds.put("RSA-MD5", AlgorithmID.md5);
    algorithmIds.put("1.2.840.113549.2.5", AlgorithmID.md5);
    algorithmIds.put("SHA", AlgorithmID.sha1);
    algorithmIds.put("SHA-1", AlgorithmID.sha1);
    algorithmIds.put("SHA1", AlgorithmID.sha1);
    algorithmIds.put("RSA-SHA1", AlgorithmID.sha1);
    algorithmIds.put("1.3.14.3.2.26", AlgorithmID.sha1);
    algorithmIds.put("1.3.14.3.2.18", AlgorithmID.sha1);
    algorithmIds.put("SHA-224", CMSAlgorithmID.sha224);
    algorithmIds.put("SHA224", CMSAlgorithmID.sha224);
    algorithmIds.put("RSA-SHA224", CMSAlgorithmID.sha224);
    algorithmIds.put("2.16.840.1.101.3.4.2.4", CMSAlgorithmID.sha224);
    algorithmIds.put("SHA-256", AlgorithmID.sha256);
    algorithmIds.put("SHA256", AlgorithmID.sha256);
    algorithmIds.put("RSA-SHA256", AlgorithmID.sha256);
    algorithmIds.put("2.16.840.1.101.3.4.2.1", AlgorithmID.sha256);
    algorithmIds.put("SHA-384", AlgorithmID.sha384);
    algorithmIds.put("SHA384", AlgorithmID.sha384);
    algorithmIds.put("RSA-SHA384", AlgorithmID.sha384);
    algorithmIds.put("2.16.840.1.101.3.4.2.2", AlgorithmID.sha384);
    algorithmIds.put("SHA-512", AlgorithmID.sha512);
    algorithmIds.put("SHA512", AlgorithmID.sha512);
    algorithmIds.put("RSA-SHA512", AlgorithmID.sha512);
    algorithmIds.put("2.16.840.1.101.3.4.2.3", AlgorithmID.sha512);
    algorithmIds.put("RIPEMD128", AlgorithmID.ripeMd128);
    algorithmIds.put("RIPEMD-128", AlgorithmID.ripeMd128);
    algorithmIds.put("1.3.36.3.2.2", AlgorithmID.ripeMd128);
    algorithmIds.put("RIPEMD160", AlgorithmID.ripeMd160);
    algorithmIds.put("RIPEMD-160", AlgorithmID.ripeMd160);
    algorithmIds.put("1.3.36.3.2.1", AlgorithmID.ripeMd160);
    algorithmIds.put("RIPEMD256", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("RIPEMD-256", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("1.3.36.3.2.3", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("WHIRLPOOL", CMSAlgorithmID.whirlpool);
    algorithmIds.put("1.0.10118.3.0.55", CMSAlgorithmID.whirlpool);
  }

  /**
   * Create a new SecurityProvider with no explicit provider name.
   */
  public SecurityProvider() {
    // A null provider name makes every lookup use the installed providers in their preference
    // order.
    this(null);
  }// SecurityProvider

  /**
   * Create a new SecurityProvider with given provider name.
   * 
   * @param providerName
   *          the provider name.
   */
  public SecurityProvider(String providerName) {
    providerName_ = providerName;
  }// SecurityProvider

  private static AlgorithmID lookupAlgorithmId(String algName) {
    AlgorithmID algorithmId = null;

    if (algName != null) {
      // Locale.US is used so that case folding does not depend on the default locale (for example,
      // the Turkish dotless i). Every key in algorithmIds must therefore be stored in upper case,
      // or it can never match. OIDs contain no letters and are unaffected.
      String upperCaseName = algName.toUpperCase(Locale.US);
      algorithmId = (AlgorithmID) algorithmIds.get(upperCaseName);
      if (algorithmId == null) {
        // Names missing from the local table are handed to AlgorithmID.getAlgorithmID, in upper
        // case as well. A null result there means the name is unknown, and null is returned.
        algorithmId = AlgorithmID.getAlgorithmID(upperCaseName);
      }
      if (algorithmId != null) {
        // A clone is returned instead of the shared map entry. A caller that later sets parameters
        // on the result then does not work on the same object as the AlgorithmID constants held in
        // the table.
        algorithmId = (AlgorithmID) algorithmId.clone();
      }
    }

    return algorithmId;
  }

  // returns true when algorithm ID implName is an RSA algorithm
  static boolean isRsaAlgorithm(String implName, boolean retrieveWrapKeyAlg) {
    // Exact match on "RSA". With retrieveWrapKeyAlg set, any implementation name ending in "/RSA"
    // also counts, for example "SHA256/RSA". "RSASSA-PSS" and "RSAES-OAEP" never count, because
    // they neither equal "RSA" nor end in "/RSA".
    boolean rsa = implName.equals(IMPLEMENTATION_NAME_RSA);
    if (retrieveWrapKeyAlg && !rsa) {
      rsa = implName.endsWith("/" + IMPLEMENTATION_NAME_RSA);
    }
    return rsa;
  }

  
  /**
   * A missing class becomes NoClassDefFoundError, an unchecked Error, so callers do not have to
   * declare it.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }// classForName

  /**
   * Convert given cipher mode that does not match the Cipher constants to the fitting Cipher constant, e.g. Cipher
   * constants as used in the SecurityProvider. This method converts CIPHER_ENCRYPT to Cipher.ENCRYPT_MODE, and
   * CIPHER_DECRYPT to Cipher.DECRYPT_MODE.
   * 
   * @param mode
   *          the cipher mode.
   * @return the converted cipher mode.
   */
  public static int convertCipherMode(int mode) {
    // The four constants have the same values as the JCE Cipher modes 1 to 4. The switch keeps the
    // mapping explicit. CIPHER_NONE and every other value give -1.
    switch (mode) {
      case CIPHER_ENCRYPT:
        return Cipher.ENCRYPT_MODE;
      case CIPHER_DECRYPT:
        return Cipher.DECRYPT_MODE;
      case CIPHER_WRAP:
        return Cipher.WRAP_MODE;
      case CIPHER_UNWRAP:
        return Cipher.UNWRAP_MODE;
      default:
        return -1;
    }// switch
  }// convertCipherMode

  /**
   * Return the current installed security provider. If no security provider was installed using
   * {@link #setSecurityProvider}, an iaik.cms.IaikProvider is created if available, otherwise a default security
   * provider.
   * 
   * @return the installed security provider.
   */
  public static SecurityProvider getSecurityProvider() {
    // The instance is created lazily without synchronization. Concurrent first calls may each
    // create one, and the last assignment wins.
    if (instance == null) {
      try {
        // The subclass is created by reflection with its public no-argument constructor. Any
        // Throwable, including a missing class or an error thrown by that constructor, is ignored
        // and the base class is used instead.
        instance = (SecurityProvider) Class.forName("iaik.cms.IaikProvider").newInstance();
      } catch (Throwable ex) {
        // ignore
      }
      if (instance == null) {
        instance = new SecurityProvider();
      }
    }
    return instance;
  }// getSecurityProvider

  /**
   * Install the given security provider.
   * 
   * @param provider
   *          the security provider to install.
   */
  public static void setSecurityProvider(SecurityProvider provider) {
    // Replaces the instance for all later callers. Objects already obtained from the previous
    // provider keep using it.
    instance = provider;
  }// setSecurityProvider

  /**
   * Set the algorithm parameters with the given spec to the given signature object.
   * 
   * @param signature
   *          the signature.
   * @param spec
   *          the algorithm parameter spec specifying the parameters.
   */
  public static void setSignatureParameters(Signature signature, java.security.spec.AlgorithmParameterSpec spec) {
    boolean success = false;

    String versionString = (String) System.getProperties().get("java.version");
      // The version is compared as a string, not as a number. For example "1.8.0_292" and "17"
      // both sort at or above "1.2" ('7' > '.' at the second character), so current runtimes
      // always take the reflective branch. If the property is missing or sorts below "1.2", the
      // two-argument setParameter below is used instead.
      if ((versionString != null) && (versionString.compareTo("1.2") >= 0)) {
        try {
          // Signature has only the setParameter(AlgorithmParameterSpec) method in Java 1.2 and higher
          java.lang.reflect.Method setParameterMethod = null;

          Class[] argumentTypes = new Class[1];
          // The Class objects are cached in static fields without synchronization. Concurrent
          // first calls only resolve the class more than once and store the same Class object, so
          // the race does no harm.
          if (algorithmParameterSpecClass != null) {
            argumentTypes[0] = algorithmParameterSpecClass;
          } else {
            argumentTypes[0] = classForName("java.security.spec.AlgorithmParameterSpec");
            algorithmParameterSpecClass = argumentTypes[0];
          }

          Class signatureClass;
          if (SecurityProvider.signatureClass != null) {
            signatureClass = SecurityProvider.signatureClass;
          } else {
            signatureClass = classForName("java.security.Signature");
            SecurityProvider.signatureClass = signatureClass;
          }
          // The method is looked up on java.security.Signature itself and not on
          // signature.getClass(). getDeclaredMethod does not search superclasses, so a provider's
          // Signature subclass would not report it.
          setParameterMethod = signatureClass.getDeclaredMethod("setParameter", argumentTypes);

          // The spec is passed inside an Object[] because Method.invoke takes its arguments as an
          // array. Exceptions from the provider's setParameter arrive wrapped and are caught below,
          // and the fallback further down is then used.
          setParameterMethod.invoke(signature, new Object[] { spec });
          // success is set only after the reflective call returns, so a failure there reaches the
          // fallback below.
          success = true;
        } catch (Throwable ex) { // don't care
        }
      }// if
    if (!success) {
      try {
        // If the call with "" as the first argument throws anything, it is repeated with a null
        // first argument. Exceptions from that second call propagate to the caller.
        signature.setParameter("", spec);
      } catch (Throwable e) {
        signature.setParameter(null, spec);
      }
    }
  }// setSignatureParameters

  /**
   * Create a Cipher object for the given transformation.
   * 
   * @param transformation
   *          the name of the transformation, e.g., DES/CBC/PKCS5Padding.
   * @param provider
   *          not used; the provider name of this SecurityProvider is tried first, then the installed providers.
   */

  Cipher createCipher(String transformation, String provider) throws NoSuchAlgorithmException {
    Cipher cipher = null;
    // If a provider name is set, that provider is tried first. Any failure there is ignored and
    // the lookup repeats over all installed providers, so a missing or unusable named provider
    // never causes an error by itself. The same pattern is used by every factory method below.
    if (providerName_ != null) {
      try {
        cipher = Cipher.getInstance(transformation, providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    try {
      return (cipher == null) ? Cipher.getInstance(transformation) : cipher;
    } catch (NoSuchPaddingException nspe) {
      // NoSuchPaddingException is reported as NoSuchAlgorithmException, so callers handle a single
      // exception type for an unknown transformation.
      throw new NoSuchAlgorithmException(nspe.toString());
    }
  }// createCipher

  /**
   * Calculate the Message Authentication Code (MAC) of the given data with the given parameters.
   *
   * @param algorithmId
   *          the algorithm identifier, e.g. AlgorithmID.hmacWithSHA256. Not the algorithm identifier used in the MAC
   *          token, e.g. AlgorithmID.sha256.
   * @param macKey
   *          the MAC generation key. Must not be null.
   * @param params
   *          the MAC generation algorithm parameter. Maybe null.
   * @param data
   *          the data.
   */
  public byte[] calculateMac(AlgorithmID algorithmId, Key macKey, AlgorithmParameterSpec params, byte[] data)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    if (macKey == null) {
      // The key is checked here because getMac returns an uninitialized Mac when the key is null,
      // and doFinal would then fail with a less direct error.
      throw new NullPointerException("Mac key must not be null!");
    }
    if (data == null) {
      throw new NullPointerException("Cannot calculate MAC from null data!");
    }
    // A new Mac is created and initialized for each call, so no state is kept between calls.
    return getMac(algorithmId, macKey, params).doFinal(data);
  }// calculateMac

  /**
   * Calculate the shared secret for the two given keys according to the given key agreement algorithm.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param privateKey
   *          the private key to use.
   * @param publicKey
   *          the public key to use.
   * @param keyDerivationParameters
   *          the key derivation parameters. Maybe null.
   * @return the secret key.
   * @throws InvalidAlgorithmParameterException
   *           if the key exchange algorithm parameter is invalid.
   * @throws InvalidKeyException
   *           if the given key(pair) is invalid.
   * @throws NoSuchAlgorithmException
   *           if no such algorithm is available.
   */
  public byte[] calculateSharedSecret(AlgorithmID algorithmId, Key privateKey, Key publicKey,
      AlgorithmParameterSpec keyDerivationParameters) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {
    KeyAgreement keyAgreement = null;
    if (providerName_ != null) {
      try {
        keyAgreement = algorithmId.getKeyAgreementInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    // The named provider is tried first. Failures there fall back to the installed providers.
    keyAgreement = (keyAgreement == null) ? algorithmId.getKeyAgreementInstance() : keyAgreement;
    if (keyDerivationParameters != null) {
      // The key derivation spec is optional. Without one the agreement is initialized only with
      // the key and random source.
      keyAgreement.init(privateKey, keyDerivationParameters, getSecureRandom());
    } else {
      keyAgreement.init(privateKey, getSecureRandom());
    }
    // Called with lastPhase true, so exactly one other party's public key is used, and
    // generateSecret can be called right after.
    keyAgreement.doPhase(publicKey, true);

    return keyAgreement.generateSecret();
  }// calculateSharedSecret

  /**
   * Calculate the signature of the given hash value(the message digest) using the given private key and the signature
   * algorithm. For RSA, a DigestInfo is built from the hash and encrypted with the PKCS#1 RSA cipher.
   * 
   * @param signAlgorithmId
   *          the signature algorithm. Note, this may be the RSA signature algorithm, even if a plain RSA ID is used in
   *          the signer info!
   * @param digestAlgorithmId
   *          the message digest algorithm. Needed only for RSA signatures.
   * @param privateKey
   *          the signer's signature private key.
   * @param hash
   *          the hash value.
   * @return signature value.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the required signature algorithm is not available.
   * @throws SignatureException
   *           if the signature cannot be created.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signAlgorithmId, AlgorithmID digestAlgorithmId,
      PrivateKey privateKey, byte[] hash) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    String implementationName = signAlgorithmId.getImplementationName();

    byte[] signatureValue;
    // The order of these tests matters. The RSA test (which accepts names ending in "/RSA") comes
    // first, then an exact match for "RSASSA-PSS", then the DSA names, and last a substring test
    // for ECDSA. Anything else is rejected.
    if (isRsaAlgorithm(implementationName, true)) {
      // RSA signature algorithm, build DigestInfo, pad and encrypt
      DigestInfo digestInfo = new DigestInfo(digestAlgorithmId, hash);
      // For RSA the DER-encoded DigestInfo (digest AlgorithmID plus hash) is what gets padded and
      // encrypted, so digestAlgorithmId must be the algorithm that produced hash.
      // verifySignatureFromHash checks this same structure.
      byte[] digestEncoding = digestInfo.toByteArray();
      try {
        // "Signing" here is PKCS#1 encryption with the private key. getCipher strips the "/Sign"
        // suffix, and every failure, including a wrong key type, is reported as
        // SignatureException.
        Cipher cipher = getCipher(ALG_CIPHER_RSA_SIGN, SecurityProvider.CIPHER_ENCRYPT, privateKey,
            (AlgorithmParameters) null);
        signatureValue = cipher.doFinal(digestEncoding);
      } catch (Exception ex) {
        throw new SignatureException("Cannot calculate RSA siganture: " + ex.toString());
      }
    } else {
      // Exact comparison, so only the implementation name "RSASSA-PSS" selects the raw PSS
      // signature over the precomputed hash.
      if (implementationName.equals(IMPLEMENTATION_NAME_RSA_PSS)) {
        // RSA/PSS signature algorithm, sign hash with given PSS parameters
        Signature signature = getSignature(ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_SIGN, privateKey);
        AlgorithmParameterSpec params = null;
        try {
          params = getAlgorithmParameterSpec(signAlgorithmId);
          if (params != null) {
            // When the subclass supplies a spec from the AlgorithmID, the spec is applied before
            // update and sign. The base getAlgorithmParameterSpec always returns null, so with the
            // base class this never runs.
            signature.setParameter("", params);
          }
        } catch (InvalidParameterSpecException ex) {
          throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: " + ex.toString());
        }
        // try again to check whether the parameters may be generated from the signature...
        if (params == null) {
          try {
            Object algParams = signature.getParameter("");
            if ((algParams != null) && (algParams instanceof AlgorithmParameters)) {
              signAlgorithmId.setAlgorithmParameters((AlgorithmParameters) algParams);
            }
          } catch (Exception ex) {
            // not supported?
            if (debugMode) {
              System.out.println("Error getting and setting PSS algorithm parameters: ");
              ex.printStackTrace();
            }
          }
        }
        // The raw signature receives the hash, not the message, so hash must already be the output
        // of the digest named in signAlgorithmId.
        signature.update(hash);
        signatureValue = signature.sign();
      } else if (   implementationName.equals(IMPLEMENTATION_NAME_DSA)
                 || implementationName.equals("SHA/DSA")
                 || implementationName.equals("DSA")) {
        // DSA signature algorithm, sign hash
        Signature signature = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_SIGN, privateKey);
        // The implementation names "SHA-1/DSA", "SHA/DSA" and "DSA" all select raw DSA over the
        // precomputed hash. Any other DSA-like name falls through to the checks below.
        signature.update(hash);
        signatureValue = signature.sign();
      } else {
        // other signature algorithm, e.g. ECDSA, create raw signature
        if (implementationName.indexOf(IMPLEMENTATION_NAME_ECDSA) != -1) {
          Signature signature;
          // "ECDSAPlain" contains "ECDSA", which is why the plain check is nested inside the ECDSA
          // substring test. Any name containing "ECDSAPlain" selects the plain raw signature;
          // every other name containing "ECDSA" selects the standard raw ECDSA.
          if (implementationName.indexOf(IMPLEMENTATION_NAME_ECDSA_PLAIN) == -1) {
            signature = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_SIGN, privateKey);
          } else {
            signature = getSignature(ALG_SIGNATURE_RAWECDSA_PLAIN, SIGNATURE_SIGN, privateKey);
          }

          signature.update(hash);
          signatureValue = signature.sign();
        } else {

          // Names that match none of the families above are rejected, even when a JCA provider
          // could sign with them.
          throw new NoSuchAlgorithmException("Algorithm " + signAlgorithmId.getAlgorithm().getName() + " not supported!");
        }

      }
    }// if
    return signatureValue;
  }// calculateSignatureFromHash

  /**
   * Calculate the signature of the given data using the given private key and the signature algorithm.
   * 
   * @param signAlgorithmId
   *          the signature algorithm.
   * @param digestAlgorithmId
   *          the message digest algorithm. Needed only for RSA signatures.
   * @param privateKey
   *          the signer's signature private key.
   * @param dataToSign
   *          the data to sign.
   * @return signature value.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the required signature algorithm is not available.
   * @throws SignatureException
   *           if the signature cannot be created.
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signAlgorithmId, AlgorithmID digestAlgorithmId,
      PrivateKey privateKey, byte[] dataToSign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    byte[] signatureValue;
    // For RSA, dataToSign is hashed with digestAlgorithmId here and signed as a hash. Every other
    // algorithm hashes inside the Signature engine, and digestAlgorithmId is ignored.
    if (isRsaAlgorithm(signAlgorithmId.getImplementationName(), true)) {
      // RSA signature algorithm, hash with digestAlgorithm, build DigestInfo, pad and encrypt
      byte[] hash = getHash(digestAlgorithmId, dataToSign);
      signatureValue = calculateSignatureFromHash(signAlgorithmId, digestAlgorithmId, privateKey, hash);
    } else {
      // other signature algorithms, e.g. ECDSA, PSS, DSA
      Signature signature = getSignature(signAlgorithmId, SIGNATURE_SIGN, privateKey);
      // Non-RSA path: the full AlgorithmID picks the Signature instance, so the engine digests
      // dataToSign itself. The parameter handling and the write-back into signAlgorithmId are the
      // same as for PSS in calculateSignatureFromHash.
      AlgorithmParameterSpec params = null;
      try {
        params = getAlgorithmParameterSpec(signAlgorithmId);
        if (params != null) {
          signature.setParameter("", params);
        }
      } catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException("Error getting parameters from algorithm ID: " + ex.toString());
      }
      // try again to check whether the parameters may be generated from the signature...
      if (params == null) {
        try {
          Object algParams = signature.getParameter("");
          if ((algParams != null) && (algParams instanceof AlgorithmParameters)) {
            // signAlgorithmId is updated in place with the parameters the engine generated, so a
            // caller that encodes the ID afterwards includes them.
            signAlgorithmId.setAlgorithmParameters((AlgorithmParameters) algParams);
          }
        } catch (Exception ex) {
          // not supported?
          if (debugMode) {
            System.out.println("Error getting and setting signature algorithm parameters: ");
            ex.printStackTrace();
          }
        }
      }
      signature.update(dataToSign);
      signatureValue = signature.sign();
    }// if

    return signatureValue;
  }// calculateSignatureFromSignedAttributes

  /**
   * Check domain parameters of key pair.
   * 
   * @param privateKey
   *          the private key.
   * @param publicKey
   *          the public key.
   * @throws InvalidParameterException
   *           the parameters do not match.
   */
  public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey) {
    // The DH test goes by the algorithm name, ignoring case. The keys are then cast, so a key
    // named "DH" that does not implement DHPrivateKey or DHPublicKey raises ClassCastException.
    if (privateKey.getAlgorithm().equalsIgnoreCase(ALG_KEYEX_DH)) {
      DHKey privKey = (DHPrivateKey) privateKey;
      DHKey pubKey = (DHPublicKey) publicKey;
      DHParameterSpec privParams = privKey.getParams();
      DHParameterSpec pubParams = pubKey.getParams();

      // If either key has no DH parameters, the pair is accepted without comparison.
      if ((privParams != null) && (pubParams != null)) {
        // Only p and g are compared. Two keys that differ only in other parameter fields pass.
        if (!privParams.getP().equals(pubParams.getP()) || !privParams.getG().equals(pubParams.getG())) {
          throw new InvalidParameterException("Different domain parameters for DH!");
        }
      }
    } else {
      try {
        // get params of key, check if params are set, if yes, then check if they are equal
        ASN1Object privateKeyInfo = DerCoder.decode(privateKey.getEncoded());
        // The private key encoding is read as a PKCS#8 PrivateKeyInfo. Component 0 is the version,
        // so the AlgorithmIdentifier is component 1.
        AlgorithmID privKeyAlgID = new AlgorithmID(privateKeyInfo.getComponentAt(1));
        ASN1Object algParams = privKeyAlgID.getParameter();
        // A private key without algorithm parameters is accepted without looking at the public
        // key.
        if (algParams != null) {
          // get corresponding public key, compare domain parameters
          ASN1Object publicKeyInfo = DerCoder.decode(publicKey.getEncoded());
          // The public key encoding is read as an X.509 SubjectPublicKeyInfo, where the
          // AlgorithmIdentifier is component 0.
          AlgorithmID pubKeyAlgID = new AlgorithmID(publicKeyInfo.getComponentAt(0));
          ASN1Object pubKeyParams = pubKeyAlgID.getParameter();

          // Parameters are compared as DER bytes, so equal values with different encodings count
          // as different. A public key without parameters is accepted.
          if ((pubKeyParams != null)
              && !CryptoUtils.equalsBlock(DerCoder.encode(algParams), DerCoder.encode(pubKeyParams))) {
            throw new InvalidParameterException("Different domain parameters for " + privateKey.getAlgorithm());
          }
        }

      } catch (Exception ex) {
        // assume that the parameters are different!!!
        throw new InvalidParameterException("Different domain parameters for " + privateKey.getAlgorithm());
      }
    }
  }// checkDomainParameters

  /**
   * Compress or decompress given byte array with the given algorithm identifier.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param data
   *          the data.
   * @param operation
   *          must be one of [COMPRESS|DECOMPRESS].
   * @return the compressed or decompressed data.
   * @throws IOException
   *           if a coding problem occurs or the given data contains bad or insufficient input.
   * @throws NoSuchAlgorithmException
   *           if the required compression algorithm is not available.
   */
  public byte[] compress(AlgorithmID algorithmId, byte[] data, int operation) throws IOException,
      NoSuchAlgorithmException {
    byte[] result = null;

    // null data yields null, not an empty array. An empty array goes through the engine like any
    // other input.
    if (data != null) {
      // 1024 is only the engine's internal buffer size. The whole result is still collected in
      // memory.
      InputStreamCompressEngine per = getInputStreamCompressEngine(algorithmId, new ByteArrayInputStream(data),
          operation, 1024);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // The stream is read to its end, so decompressing bad or short input surfaces as IOException
      // from here.
      Utils.copyStream(per.getInputStream(), baos, null);
      result = baos.toByteArray();
    }// if

    return result;
  }// compress

  /**
   * Create the shared key encyption key using the given key agreement algorithm.
   * 
   * @param keyAgreementId
   *          the key agreement algorithm.
   * @param privateKey
   *          the sender's private agreement key.
   * @param publicKey
   *          the recipient's public agreement key
   * @param shemeId
   *          the key sceme id specifying the encryption scheme parameter.
   * @param keyLength
   *          the length of the shared key encryption key. Must be a valid encryption key length.
   * @param senderInfo
   *          the sender specific information. Maybe null.
   * @param wrapAlgName
   *          the key encryption algorithm name, for example "DESede".
   * @return the shared key encryption key.
   * @throws InvalidAlgorithmParameterException
   *           if the key exchange algorithm parameter is invalid.
   * @throws InvalidKeyException
   *           if the given key(pair) is invalid.
   * @throws NoSuchAlgorithmException
   *           if no such algorithm is available.
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementId, PrivateKey privateKey, PublicKey publicKey,
      AlgorithmID shemeId, int keyLength, byte[] senderInfo, String wrapAlgName)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // This base implementation always throws. ESDH gets its own message, and every other key
    // agreement is reported as unsupported.
    if (keyAgreementId.equals(AlgorithmID.esdhKeyAgreement)) {
      throw new NoSuchAlgorithmException(
          "Cannot provider independently init ESDH key agreement ESDHKEKParameterSpec! You may use the IaikProvider");
    } else {
      throw new NoSuchAlgorithmException("Key Agreement method " + keyAgreementId.getAlgorithm().getName() + " not supported!");
    }
  }// createSharedKeyEncryptionKey

  /**
   * Decrypt a content encryption key using an asymmetric key decrypting algorithm and the given recipient's private
   * key.
   * 
   * @param encryptedKey
   *          the encrypted CEK.
   * @param algorithmId
   *          the algorithm id of the used key encryption algorithm. This may be the the "plain" RSA algorithm id using
   *          PKCS#1 padding scheme, e.g. in case of CMS.
   * @param keyEncryptionKey
   *          the recipient's private key. Must be the asymmetric key used in the key encryption step.
   * @return the content encryption key.
   * @throws InvalidKeyException
   *           if the given key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the used algorithm is not supported.
   * @throws BadPaddingException
   *           if an error occurs.
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID algorithmId, PrivateKey keyEncryptionKey)
      throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException {
    // Without an algorithm name the key is labeled "RAW".
    return decryptKey(encryptedKey, algorithmId, keyEncryptionKey, "RAW");
  }// decryptKey

  /**
   * Decrypt a content encryption key using an asymmetric key decrypting algorithm and the given recipient's private
   * key.
   * 
   * @param encryptedKey
   *          the encrypted CEK.
   * @param algorithmId
   *          the algorithm id of the used key encryption algorithm. This may be the the "plain" RSA algorithm id using
   *          PKCS#1 padding scheme, e.g. in case of CMS.
   * @param keyEncryptionKey
   *          the recipient's private key. Must be the asymmetric key used in the key encryption step.
   * @param algorithmName
   *          algorithm name associated with the shared secret, e.g. "AES".
   * @return the content encryption key.
   * @throws InvalidKeyException
   *           if the given key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the used algorithm is not supported.
   * @throws BadPaddingException
   *           if an error occurs.
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID algorithmId, PrivateKey keyEncryptionKey, String algorithmName)
      throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException {
    Cipher cipher;
    byte[] cek;
    String implementationName = algorithmId.getImplementationName();

    try {
      // Here only the exact implementation name "RSA" selects PKCS#1 decryption. A name ending in
      // "/RSA" goes through getCipher with the AlgorithmID, unlike in the signature methods.
      if (isRsaAlgorithm(implementationName, false)) {
        cipher = getCipher(ALG_CIPHER_RSA_DECRYPT, CIPHER_DECRYPT, keyEncryptionKey, (AlgorithmParameters) null);
      } else {
        cipher = getCipher(algorithmId, CIPHER_DECRYPT, keyEncryptionKey, (AlgorithmParameters) null);
      }// if
      cek = cipher.doFinal(encryptedKey);
    } catch (InvalidAlgorithmParameterException ex) {
      // Parameter and block-size failures are both reported as InvalidKeyException.
      // BadPaddingException from doFinal passes through unchanged.
      throw new InvalidKeyException("Invalid parameters: " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException("Illegal block size: " + ex.getMessage());
    }// try

    // The decrypted bytes become the key as they are. SecretKeySpec rejects an empty array with
    // IllegalArgumentException, so an empty decryption result does not yield a key.
    return new SecretKeySpec(cek, algorithmName);
  }// decryptKey

  /**
   * Derive a secret key using the key generator of the given key derivation function.
   * 
   * @param password
   *          the password.
   * @param algorithmId
   *          the algorithm identifier.
   * @param keyDerivationParameters
   *          the key derivation algorithm parameters. Maybe null.
   * @return a new SecretKey object.
   * @throws InvalidAlgorithmParameterException
   *           if the key derivation parameters are invalid.
   */
  public Key deriveKey(char[] password, AlgorithmID algorithmId, AlgorithmParameterSpec keyDerivationParameters)
      throws InvalidAlgorithmParameterException {
    // algorithmId names the key derivation function whose KeyGenerator does the work. The
    // derivation parameters are passed on unchanged and may be null.
    if (algorithmId != null) {
      return getKeyGenerator(algorithmId, keyDerivationParameters).generateKey();
    } else {
      throw new NullPointerException("Cannot derive key with null key derivation function!");
    }
  }// deriveKey

  /**
   * Encrypt the given key using the given asymmetric key encrypting algorithm and the given recipient's public key.
   * 
   * @param key
   *          the key to encrypt.
   * @param algorithmId
   *          the algorithm id of the used key encryption algorithm. This may be the the "plain" RSA algorithm id using
   *          PKCS#1 padding scheme, e.g. in case of CMS.
   * @param keyEncryptionKey
   *          the recipient's public key to use in the encryption step.
   * @return the encrypted key.
   * @throws InvalidKeyException
   *           if the given key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the used algorithm is not supported.
   * @throws BadPaddingException
   *           if an error occurs.
   */
  public byte[] encryptKey(SecretKey key, AlgorithmID algorithmId, PublicKey keyEncryptionKey) throws InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException {
    Cipher cipher;
    String implementationName = algorithmId.getImplementationName();

    try {
      // Only the exact name "RSA" uses the PKCS#1 RSA cipher. Other key transport algorithms go
      // through the AlgorithmID, and any parameters the cipher generates are written back into
      // algorithmId.
      if (isRsaAlgorithm(implementationName, false)) {
        cipher = getCipher(ALG_CIPHER_RSA_ENCRYPT, CIPHER_ENCRYPT, keyEncryptionKey, (AlgorithmParameters) null);
      } else {
        cipher = getCipher(algorithmId, CIPHER_ENCRYPT, keyEncryptionKey, (AlgorithmParameters) null);
      }// if
      // The raw encoding of the key is encrypted, so a key without an encoding cannot be
      // encrypted.
      return cipher.doFinal(key.getEncoded());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException("Invalid parameters: " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException("Illegal block size: " + ex.getMessage());
    }// try
  }// encryptKey

  /**
   * Generate a secret key using the given algorithm and keysize.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param keySize
   *          the length of the key in bits.
   * @return a new SecretKey object.
   */
  public SecretKey generateKey(AlgorithmID algorithmId, int keySize) {
    // keySize -1 lets getKeyGenerator choose: 256, 192 or 128 bits for the three AES-CBC IDs, and
    // the provider default for all others.
    return getKeyGenerator(algorithmId, keySize).generateKey();
  }// generateKey

  /**
   * Generate a secret key using the given algorithm and parameters.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param keyGenParameters
   *          the key generation parameter.
   * @return a new SecretKey object.
   */
  public SecretKey generateKey(AlgorithmID algorithmId, AlgorithmParameterSpec keyGenParameters)
      throws InvalidAlgorithmParameterException {
    return getKeyGenerator(algorithmId, keyGenParameters).generateKey();
  }// generateKey

  /**
   * Generate a new key pair using the given domain parameters from the given public key.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param publicKey
   *          the public key.
   * @return the new generated key pair.
   * @throws InvalidAlgorithmParameterException
   *           if the parameters are not set.
   * @throws InvalidKeyException
   *           if the public key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not available.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID algorithmId, PublicKey publicKey)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // This base implementation always throws.
    throw new NoSuchAlgorithmException(
        "Cannot provider independently init key agreement key pair generator with parameters from public key!");
  }// generateKeyAgreementKeyPair

  /**
   * Get the originator key encoding of given public key. Default encoding for given public key is used.
   * 
   * @param publicKey
   *          the public agreement key
   * @return the ASN1Object decoded from the public key encoding.
   * @throws CMSException
   *           if the public key encoding cannot be decoded.
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
    ASN1Object originatorPublicKey_ = null;
    try {
      // The returned object is the decoded X.509 SubjectPublicKeyInfo of the key.
      // getOriginatorPublicKey reverses this.
      originatorPublicKey_ = DerCoder.decode(publicKey.getEncoded());
    } catch (iaik.asn1.CodingException ex) {
      throw new CMSException(ex.toString());
    }// catch
    return originatorPublicKey_;
  }// getASN1OriginatorPublicKey

  /**
   * Get the AlgorithmParameterSpec corresponding to the given algorithm identifier. This default implementation
   * returns null.
   * 
   * @param algorithmID
   *          the algorithm identifier.
   * @return the corresponding algorithm parameter.
   * @throws InvalidParameterSpecException
   *           if the parameters cannot be parsed from the given algorithm identifier.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID algorithmID) throws InvalidParameterSpecException {
    // This base implementation always returns null. Every caller treats null as "no spec" and then
    // falls back to the AlgorithmID's own parameter or to the engine's defaults.
    return null;
  }// getAlgorithmParameterSpec

  /**
   * Get AlgorithmParameters for given AlgorithmID. If a provider name is set, the parameters are requested from that
   * provider first; if that fails, they are retrieved from the installed security providers.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @return AlgorithmParameter object or null if no security provider is installed that supports the specified
   *         algorithm.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithmId) {
    if (providerName_ != null) {
      try {
        // A result from the named provider, including null, is returned directly. The installed
        // providers are asked only when that call throws.
        return algorithmId.getAlgorithmParameters((String) null, providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    return algorithmId.getAlgorithmParameters();
  }// getAlgorithmParameters

  /**
   * Get AlgorithmParameters for given AlgorithmID using the provider name of this SecurityProvider.
   * 
   * @param providerName
   *          the name passed on to the AlgorithmID together with this SecurityProvider's provider name.
   * @param algorithmId
   *          the algorithm identifier.
   * @return AlgorithmParameter object or null if no security provider is installed that supports the specified
   *         algorithm.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithmId, String providerName) {
    // Both names go to the AlgorithmID, which decides how they are combined.
    return algorithmId.getAlgorithmParameters(providerName, providerName_);
  }// getAlgorithmParameters

  /**
   * Get AlgorithmParameters for given algorithm from the provider of this SecurityProvider. If that fails, an instance
   * is retrieved from the installed security providers. Without a provider name the installed providers are used.
   * 
   * @param algorithm
   *          the algorithm name.
   * @return new AlgorithmParameters instance.
   * @throws NoSuchAlgorithmException
   *           if no security provider is available that supports the given algorithm.
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
    AlgorithmParameters parameters = null;

    // Without a provider name the installed providers are searched.
    if (providerName_ != null) {
      try {
        parameters = AlgorithmParameters.getInstance(algorithm, providerName_);
      } catch (Exception ex) {
        // The installed providers are used only when the named provider fails. Their
        // NoSuchAlgorithmException propagates.
        parameters = AlgorithmParameters.getInstance(algorithm);
      }
    }
    return (parameters == null) ? AlgorithmParameters.getInstance(algorithm) : parameters;
  }// getAlgorithmParameters

  /**
   * Create an AuthCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote an
   * block or stream cipher algorithm.
   * 
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param algParameters
   *          the AlgorithmParameters. Maybe null if the AlgorithmID contains the required parameters.
   * @param additionalAuthenticationData
   *          the additional authentication data (AAD) to be processed since it will not be part of the ciphering. May
   *          be null, if no additional authentication data is used.
   */
  public AuthCipherEngine getAuthCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
      AlgorithmParameters algParameters, byte[] additionalAuthenticationData) {

    AuthCipherEngineImpl cipherEngine = new AuthCipherEngineImpl();
    // The additional authentication data is passed to the engine before initCipher. null means no
    // AAD.
    cipherEngine.setAdditionalAuthData(additionalAuthenticationData);
    cipherEngine.initCipher(algorithmID, cipherFunction, key, algParameters);

    // Cipher engines write their parameters back only for encryption or wrapping, and only when
    // the AlgorithmID has no parameter yet. Parameters already in the ID are never replaced, and
    // decryption never changes the ID.
    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters params = cipherEngine.getParameters();
        if (params != null) {
          algorithmID.setAlgorithmParameters(params);
        }
      }// if
    }// if ENCRYPT
    return cipherEngine;
  }// getAuthCipherEngine

  /**
   * Create an AuthCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote an
   * authenticated block or stream cipher algorithm.
   * 
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param params
   *          the AlgorithmParameterSpec. Maybe null if the AlgorithmID contains the required parameters.
   * @param additionalAuthenticationData
   *          the additional authentication data (AAD) to be processed since it will not be part of the ciphering. May
   *          be null, if no additional authentication data is used.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public AuthCipherEngine getAuthCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
      AlgorithmParameterSpec params, byte[] additionalAuthenticationData) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {
    AuthCipherEngineImpl cipherEngine = new AuthCipherEngineImpl();
    // Same order as the AlgorithmParameters overload: AAD first, then initCipher, then write-back
    // of the parameters for encryption or wrapping only.
    cipherEngine.setAdditionalAuthData(additionalAuthenticationData);
    cipherEngine.initCipher(algorithmID, cipherFunction, key, params);
    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters algParams = cipherEngine.getParameters();
        if (algParams != null) {
          algorithmID.setAlgorithmParameters(algParams);
        }
      }
    }// if ENCRYPT
    return cipherEngine;
  }// getAuthCipherEngine

  /**
   * Create a ByteArrayAuthCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote
   * an block or stream cipher algorithm.
   *
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param algParameters
   *          the AlgorithmParameters. Maybe null if the AlgorithmID contains the required parameters.
   * @param additionalAuthData
   *          the additional authentication data (AAD) to be processed since it will not be part of the ciphering. May
   *          be null, if no additional authentication data is used.
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
                                                                AlgorithmParameters algParameters,
                                                                byte[] additionalAuthData) {
    ByteArrayAuthCipherEngineImpl cipherEngine = new ByteArrayAuthCipherEngineImpl();
    // AAD is set before initCipher. Parameters are copied into an AlgorithmID without parameters
    // only when encrypting or wrapping.
    cipherEngine.setAdditionalAuthData(additionalAuthData);
    cipherEngine.initCipher(algorithmID, cipherFunction, key, algParameters);

    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters params = cipherEngine.getParameters();
        if (params != null) {
          algorithmID.setAlgorithmParameters(params);
        }
      }// if
    }// if ENCRYPT
    return cipherEngine;
  }// getByteArrayAuthCipherEngine

  /**
   * Create a ByteArrayAuthCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote
   * an authenticated block or stream cipher algorithm.
   *
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param algParams
   *          the AlgorithmParameterSpec. Maybe null if the AlgorithmID contains the required parameters.
   * @param additionalAuthData
   *          the additional authentication data (AAD) to be processed since it will not be part of the ciphering. May
   *          be null, if no additional authentication data is used.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
                                                                AlgorithmParameterSpec algParams,
                                                                byte[] additionalAuthData)
      throws InvalidAlgorithmParameterException,
             InvalidKeyException,
             NoSuchAlgorithmException {
    ByteArrayAuthCipherEngineImpl cipherEngine = new ByteArrayAuthCipherEngineImpl();
    // Same flow as above, with the caller's parameter spec used for initialization.
    cipherEngine.setAdditionalAuthData(additionalAuthData);
    cipherEngine.initCipher(algorithmID, cipherFunction, key, algParams);
    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters params = cipherEngine.getParameters();
        if (params != null) {
          algorithmID.setAlgorithmParameters(params);
        }
      }
    }// if ENCRYPT
    return cipherEngine;
  }// getByteArrayAuthCipherEngine

  /**
   * Create an ByteArrayCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote an
   * block or stream cipher algorithm.
   *
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param algParameters
   *          the AlgorithmParameters. Maybe null if the AlgorithmID contains the required parameters.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
                                                        AlgorithmParameters algParameters) {
    ByteArrayCipherEngineImpl cipherEngine = new ByteArrayCipherEngineImpl();
    // Parameters the engine generated are stored only when encrypting or wrapping into an
    // AlgorithmID that has none.
    cipherEngine.initCipher(algorithmID, cipherFunction, key, algParameters);

    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters params = cipherEngine.getParameters();
        if (params != null) {
          algorithmID.setAlgorithmParameters(params);
        }
      }// if
    }// if ENCRYPT
    return cipherEngine;
  }// getByteArrayCipherEngine

  /**
   * Create a ByteArrayCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote an
   * block or stream cipher algorithm.
   * 
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param algParams
   *          the AlgorithmParameterSpec. Maybe null if the AlgorithmID contains the required parameters.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
                                                        AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException,
             InvalidKeyException,
             NoSuchAlgorithmException {
    ByteArrayCipherEngineImpl cipherEngine = new ByteArrayCipherEngineImpl();
    // Same write-back rule as the other engine factories.
    cipherEngine.initCipher(algorithmID, cipherFunction, key, algParams);
    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters params = cipherEngine.getParameters();
        if (params != null) {
          algorithmID.setAlgorithmParameters(params);
        }
      }
    }// if ENCRYPT
    return cipherEngine;
  }// getByteArrayCipherEngine

  /**
   * Return a Cipher object of the given algorithm name that will encrypt the data according to the specified
   * algorithms parameter. The specified cipher function is already applied to the cipher object. If no such algorithm
   * is supported by the provider of this SecurityProvider, the installed providers are searched for a supported Cipher.
   * 
   * @param algorithmID
   *          the AlgorithmID with algorithm and associated parameters.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key used for encryption.
   * @param algParameters
   *          the AlgorithmParameters. Maybe null if the AlgorithmID contains the required parameters.
   * @return a new Cipher object.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public Cipher getCipher(AlgorithmID algorithmID, int cipherFunction, Key key, AlgorithmParameters algParameters) {
    AlgorithmParameters parameters = algParameters;

    Cipher cipher = null;
    try {
      // Parameters passed by the caller take priority. Otherwise they are derived from the
      // AlgorithmID.
      if (parameters == null) {
        parameters = getAlgorithmParameters(algorithmID);
      }
      if (parameters == null) {
        // With no parameters available at all, the work goes to the AlgorithmParameterSpec
        // overload. That overload also recovers an IV from an OCTET_STRING parameter when
        // decrypting.
        cipher = getCipher(algorithmID, cipherFunction, key, (AlgorithmParameterSpec) null);
      } else {
        if (providerName_ != null) {
          try {
            cipher = algorithmID.getCipherInstance(providerName_);
          } catch (Exception ex) { // don't care
          }
        }
        cipher = (cipher == null) ? algorithmID.getCipherInstance() : cipher;

        if (cipherFunction != CIPHER_NONE) {
          cipher.init(convertCipherMode(cipherFunction), key, parameters, getSecureRandom());
          // Unlike the engine factories, this path overwrites the ID's existing parameters with
          // the cipher's parameters after encrypting or wrapping.
          if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
            AlgorithmParameters params = cipher.getParameters();
            if (params != null) {
              algorithmID.setAlgorithmParameters(params);
            } else {
              if (algorithmID.getParameter() == null) {
                if (parameters != null) {
                  algorithmID.setAlgorithmParameters(parameters);
                } else {
                  byte[] iv = cipher.getIV();
                  if (iv != null) {
                    algorithmID.setParameter(new OCTET_STRING(iv));
                  }
                }
              }
            }
          }// if ENCRYPT
        }// if
      }// if
    } catch (Throwable t) {
      // Every failure in this method is rethrown unchanged through rethrow, even though the
      // signature declares no exceptions. Callers can therefore receive checked exceptions such as
      // InvalidKeyException or NoSuchAlgorithmException from init or instance lookup. A caller
      // that needs to handle them must catch them through another overload that declares them, or
      // through a broad catch.
      throw rethrow(t);
    }
    return cipher;
  }// getCipher

  /**
   * Return a Cipher object of the given algorithm name that will encrypt the data according to the specified algorithms
   * parameter. The specified cipher function is already applied to the cipher object.
   * 
   * @param algorithmID
   *          the AlgorithmID with algorithm and associated parameters.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key used for encryption.
   * @param algParams
   *          the AlgorithmParameterSpec. Maybe null if the AlgorithmID contains the required parameters.
   * @return a new Cipher object.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid or the parameters of the AlgorithmID are unknown.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public Cipher getCipher(AlgorithmID algorithmID, int cipherFunction, Key key, AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // convertCipherMode returns -1 for unknown functions. Such a value reaches cipher.init only
    // when cipherFunction is neither CIPHER_NONE nor one of the four known constants.
    int jceCipherFunction = convertCipherMode(cipherFunction);
    Cipher cipher = null;
    if (providerName_ != null) {
      try {
        cipher = algorithmID.getCipherInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    cipher = (cipher == null) ? algorithmID.getCipherInstance() : cipher;

    // With CIPHER_NONE the cipher is returned uninitialized and the AlgorithmID is left unchanged.
    if (cipherFunction != CIPHER_NONE) {
      AlgorithmParameterSpec params = algParams;
      if (params == null) {
        try {
          params = getAlgorithmParameterSpec(algorithmID);
        } catch (InvalidParameterSpecException ex) {
          throw new InvalidAlgorithmParameterException("Error getting parameters from AlgorithmID: " + ex.getMessage());
        }
      }
      // This fallback runs only when decrypting or unwrapping and no spec was found. An
      // OCTET_STRING parameter is taken as the IV, and an ASN.1 NULL or a missing parameter means
      // no parameters. Any other parameter type is rejected, not passed on.
      if (((cipherFunction == CIPHER_DECRYPT) || (cipherFunction == CIPHER_UNWRAP)) && (params == null)) {
        // try again to get parameters
        ASN1Object parameter = algorithmID.getParameter();
        if (parameter != null) {
          // check if octet string or null
          if (parameter.isA(ASN.OCTET_STRING)) {
            // The OCTET_STRING value is used directly as the IV bytes. This is the same form that
            // the encrypt branch below writes with setParameter.
            params = new IvParameterSpec((byte[]) parameter.getValue());
          } else if (!parameter.isA(ASN.NULL)) {
            throw new InvalidAlgorithmParameterException(
                "Cannot initialize cipher with unknown parameters from AlgorithmID!");
          }
        }
      }

      // params may still be null here. In encrypt or wrap mode the cipher then generates what it
      // needs, for example a fresh IV, from getSecureRandom(), and those values are read back
      // below.
      cipher.init(jceCipherFunction, key, params, getSecureRandom());

      // After encrypting or wrapping, the cipher's own parameters replace whatever the AlgorithmID
      // held. The ID therefore describes what was actually used and can be encoded for the
      // recipient.
      if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
        AlgorithmParameters algParameters = cipher.getParameters();
        if (algParameters != null) {
          algorithmID.setAlgorithmParameters(algParameters);
        } else {
          // When the cipher reports no AlgorithmParameters, only its raw IV is stored, as an
          // OCTET_STRING, and only if the ID has no parameter yet. The decrypt path above turns
          // that back into an IvParameterSpec.
          if (algorithmID.getParameter() == null) {
            byte[] iv = cipher.getIV();
            if (iv != null) {
              algorithmID.setParameter(new OCTET_STRING(iv));
            }
          }
        }
      }
    }// if

    return cipher;
  }// getCipher

  /**
   * Return a Cipher object of the given algorithm name that will encrypt the data according to the specified algorithms
   * parameter. If the given algorithm starts with "RSA/ECB/PKCS1Padding", an "RSA/ECB/PKCS1Padding" Cipher is created.
   * The specified cipher function is already applied to the cipher object.
   * 
   * @param algorithm
   *          the cipher transformation name.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key used for encryption.
   * @param algParameters
   *          the AlgorithmParameters. Maybe null.
   * @return a new Cipher object.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public Cipher getCipher(String algorithm, int cipherFunction, Key key, AlgorithmParameters algParameters)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // The four RSA names in this class all start with "RSA/ECB/PKCS1Padding", so the "/Encrypt",
    // "/Decrypt", "/Sign" and "/Verify" suffixes are dropped here. For example
    // "RSA/ECB/PKCS1Padding/Verify" creates a plain "RSA/ECB/PKCS1Padding" cipher, and only
    // cipherFunction and the key decide what it does.
    String algName = (algorithm.startsWith(ALG_CIPHER_RSA)) ? ALG_CIPHER_RSA : algorithm;
    Cipher cipher = createCipher(algName, providerName_);

    if (cipherFunction != CIPHER_NONE) {
      if (algParameters == null) {
        // Without parameters the cipher uses its defaults. For RSA/ECB/PKCS1Padding the random
        // source serves the padding.
        cipher.init(convertCipherMode(cipherFunction), key, getSecureRandom());
      } else {
        cipher.init(convertCipherMode(cipherFunction), key, algParameters, getSecureRandom());
      }// if
    }// if

    return cipher;
  }// getCipher

  /**
   * Return a Cipher object of the given algorithm name that will encrypt the data according to the specified algorithms
   * parameter. If the given algorithm starts with "RSA/ECB/PKCS1Padding", an "RSA/ECB/PKCS1Padding" Cipher is created.
   * The specified cipher function is already applied to the cipher object.
   * 
   * @param algorithm
   *          the cipher transformation name.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key used for encryption.
   * @param algParams
   *          the AlgorithmParameterSpec. Maybe null.
   * @return a new Cipher object.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public Cipher getCipher(String algorithm, int cipherFunction, Key key, AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // Same prefix rule as the AlgorithmParameters overload: any name starting with
    // "RSA/ECB/PKCS1Padding" becomes exactly that transformation.
    String algName = (algorithm.startsWith(ALG_CIPHER_RSA)) ? ALG_CIPHER_RSA : algorithm;

    Cipher cipher = createCipher(algName, providerName_);

    if (cipherFunction != CIPHER_NONE) {
      if (algParams == null) {
        // Same as the AlgorithmParameters overload: a null spec leaves the defaults to the cipher.
        cipher.init(convertCipherMode(cipherFunction), key, getSecureRandom());
      } else {
        cipher.init(convertCipherMode(cipherFunction), key, algParams, getSecureRandom());
      }// if
    }// if
    return cipher;
  }// getCipher

  /**
   * Return the hash of the specified data according to the algorithm.
   *
   * @param algorithmID
   *          the AlgorithmID with algorithm and associated parameters.
   * @param data
   *          the data to be hashed.
   * @return the hash of the specified data according to the hash algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the installed security providers.
   */
  public byte[] getHash(AlgorithmID algorithmID, byte[] data) throws NoSuchAlgorithmException {
    // A new digest instance is created for each call, so concurrent calls share no state.
    MessageDigest digest = getMessageDigest(algorithmID);
    return digest.digest(data);
  }// getHash

  /**
   * Create an InputStreamAuthCipherEngine that applies the given ciphering operation. The given AlgorithmID should
   * denote an block or stream cipher algorithm.
   * 
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param algParameters
   *          the AlgorithmParameters. Maybe null if the AlgorithmID contains the required parameters.
   * @param additionalAuthData
   *          the additional authentication data to be processed since it will not be part of the ciphering. May be
   *          null, if no additional authentication data is used.
   * @return a new InputStreamAuthCipherEngine.
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
      AlgorithmParameters algParameters, byte[] additionalAuthData) {
    AuthInputStreamCipherEngine cipherEngine = new AuthInputStreamCipherEngine();
    // AAD before initCipher. The write-back of parameters below applies only when encrypting or
    // wrapping.
    cipherEngine.setAdditionalAuthData(additionalAuthData);
    cipherEngine.initCipher(algorithmID, cipherFunction, key, algParameters);

    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters params = cipherEngine.getParameters();
        if (params != null) {
          algorithmID.setAlgorithmParameters(params);
        }
      }// if
    }// if ENCRYPT
    return cipherEngine;
  }// getInputStreamAuthCipherEngine

  /**
   * Create an InputStreamAuthCipherEngine that applies the given ciphering operation. The given AlgorithmID should
   * denote an block or stream cipher algorithm.
   * 
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param cipherFunction
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param params
   *          the AlgorithmParameterSpec. Maybe null if the AlgorithmID contains the required parameters.
   * @param additionalAuthData
   *          the additional authentication data to be processed since it will not be part of the ciphering. May be
   *          null, if no additional authentication data is used.
   * @return a new InputStreamAuthCipherEngine.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(AlgorithmID algorithmID, int cipherFunction, Key key,
      AlgorithmParameterSpec params, byte[] additionalAuthData) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {
    AuthInputStreamCipherEngine cipherEngine = new AuthInputStreamCipherEngine();
    // Same flow as above, with a parameter spec instead of AlgorithmParameters.
    cipherEngine.setAdditionalAuthData(additionalAuthData);
    cipherEngine.initCipher(algorithmID, cipherFunction, key, params);

    if ((cipherFunction == CIPHER_ENCRYPT) || (cipherFunction == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters algorithmParameters = cipherEngine.getParameters();
        if (algorithmParameters != null) {
          algorithmID.setAlgorithmParameters(algorithmParameters);
        }
      }// if
    }// if ENCRYPT
    return cipherEngine;
  }// getInputStreamAuthCipherEngine

  /**
   * Create an InputStreamCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote
   * an block or stream cipher algorithm.
   * 
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param functionCode
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param algParameters
   *          the AlgorithmParameters. Maybe null if the AlgorithmID contains the required parameters.
   * @return a new InputStreamCipherEngine.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithmID, int functionCode, Key key,
      AlgorithmParameters algParameters) {
    InputStreamCipherEngineImpl cipherEngine = new InputStreamCipherEngineImpl();
    // The engine reads from a stream. Generated parameters go into the ID only when encrypting or
    // wrapping and the ID has none.
    cipherEngine.initCipher(algorithmID, functionCode, key, algParameters);

    if ((functionCode == CIPHER_ENCRYPT) || (functionCode == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters params = cipherEngine.getParameters();
        if (params != null) {
          algorithmID.setAlgorithmParameters(params);
        }
      }// if
    }// if ENCRYPT
    return cipherEngine;
  }// getInputStreamCipherEngine

  /**
   * Create an InputStreamCipherEngine that applies the given ciphering operation. The given AlgorithmID should denote
   * an block or stream cipher algorithm.
   * 
   * @param algorithmID
   *          the cipher algorithm identifier. This should be a block or stream cipher ID and can be derived from a
   *          ContentEncryptionAlgorithm.
   * @param functionCode
   *          the cipher function. Must be defined in this class.
   * @param key
   *          the key.
   * @param params
   *          the AlgorithmParameterSpec. Maybe null if the AlgorithmID contains the required parameters.
   * @return a new InputStreamCipherEngine.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithmID, int functionCode, Key key,
      AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {
    InputStreamCipherEngineImpl cipherEngine = new InputStreamCipherEngineImpl();
    // Same as the AlgorithmParameters overload, except that invalid parameters surface as checked
    // exceptions.
    cipherEngine.initCipher(algorithmID, functionCode, key, params);
    if ((functionCode == CIPHER_ENCRYPT) || (functionCode == CIPHER_WRAP)) {
      if (algorithmID.getParameter() == null) {
        // get parameters, store in ID.
        AlgorithmParameters algParams = cipherEngine.getParameters();
        if (algParams != null) {
          algorithmID.setAlgorithmParameters(algParams);
        }
      }// if
    }// if
    return cipherEngine;
  }// getInputStreamCipherEngine

  /**
   * Return a InputStreamCompressEngine that will compress/decompress data according to the specified algorithm. Only
   * zlib compression is supported.
   * 
   * @param algorithmID
   *          the AlgorithmID with algorithm and associated parameters.
   * @param stream
   *          the InputStream.
   * @param algorithm
   *          one of [COMPRESS|DECOMPRESS].
   * @param bufferSize
   *          the size of the internal buffer.
   * @return a new InputStreamCompressEngine for the given InputStream.
   * @throws NoSuchAlgorithmException
   *           if the given algorithm is not supported.
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(AlgorithmID algorithmID, java.io.InputStream stream,
      int algorithm, int bufferSize) throws NoSuchAlgorithmException {
    // Only zlib_compress is accepted. The algorithm argument is the COMPRESS or DECOMPRESS
    // constant and is passed on unchecked.
    if (algorithmID.equals(CMSAlgorithmID.zlib_compress)) {
      return new InputStreamCompressEngineImpl(stream, algorithm, bufferSize);
    } else {
      throw new NoSuchAlgorithmException("Algorithm " + algorithmID.getAlgorithm().getName() + " not available!");
    }// if
  }// getInputStreamCompressEngine

  /**
   * Create an InputStreamHashEngine that applies the hash algorithm specified by AlgorithmID to the data read from given
   * InputStream.
   * 
   * @param algorithmID
   *          the hash algorithm identifier.
   * @param stream
   *          the InputStream to hash.
   * @return a new InputStreamHashEngine for the given InputStream.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public InputStreamHashEngine getInputStreamHashEngine(AlgorithmID algorithmID, InputStream stream)
      throws NoSuchAlgorithmException {

    // get the specific hash algorithm of the given AlgorithmID
    MessageDigest hash = getMessageDigest(algorithmID);

    // create an engine for the concrete hash algorithm reading from the given InputStream
    return new InputStreamHashEngineImpl(stream, hash);
  }// getInputStreamHashEngine

  /**
   * Create an InputStreamMacEngine that applies the MAC generation algorithm specified by the given AlgorithmID.
   *
   * @param algorithmID
   *          the MAC generation algorithm id.
   * @param key
   *          the MAC generation key. Must not be null.
   * @param params
   *          the MAC generation algorithm parameters. Maybe null.
   * @param stream
   *          the InputStream to process.
   * @return a new InputStreamMacEngine for the given InputStream.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   */
  public InputStreamMacEngine getInputStreamMacEngine(AlgorithmID algorithmID, Key key, AlgorithmParameterSpec params,
                                                      InputStream stream)
      throws InvalidAlgorithmParameterException,
             InvalidKeyException,
             NoSuchAlgorithmException {
    // Same null check as in calculateMac: getMac would otherwise return an uninitialized Mac to
    // the engine.
    if (key == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    Mac hash = getMac(algorithmID, key, params);

    return new InputStreamMacEngineImpl(stream, hash);
  }// getInputStreamMacEngine

  /**
   * Return a KeyAgreement engine for the given key.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param key
   *          the key used to init the key agreement protocol.
   * @param keyDerivationParameters
   *          the cryptographic parameters used by the key agreement protocol. Maybe null.
   * @throws InvalidAlgorithmParameterException
   *           if the key derivation function is not supported.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if no such algorithm is available.
   */
  public KeyAgreement getKeyAgreement(AlgorithmID algorithmId, Key key, AlgorithmParameterSpec keyDerivationParameters)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    KeyAgreement keyAgreement = null;
    if (providerName_ != null) {
      try {
        keyAgreement = algorithmId.getKeyAgreementInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    keyAgreement = (keyAgreement == null) ? algorithmId.getKeyAgreementInstance() : keyAgreement;

    // Without derivation parameters the agreement is initialized only with the key and random
    // source.
    if (keyDerivationParameters != null) {
      keyAgreement.init(key, keyDerivationParameters, getSecureRandom());
    } else {
      keyAgreement.init(key, getSecureRandom());
    }// if
    return keyAgreement;
  }// getKeyAgreement

  /**
   * Return a KeyFactory engine for the given objectID.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @return a new KeyFactory object.
   * @throws NoSuchAlgorithmException
   *           if the given algorithm is not supported by the used JCA.
   */
  public KeyFactory getKeyFactory(AlgorithmID algorithmId) throws NoSuchAlgorithmException {
    // The named provider is tried first, then the installed providers.
    if (providerName_ != null) {
      try {
        return algorithmId.getKeyFactoryInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    return algorithmId.getKeyFactoryInstance();
  }// getKeyFactory

  /**
   * Return a KeyGenerator engine for the given objectID.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param keysize
   *          the key size used for the object ID. If -1 is given for AES-CBC a suitable key length (256, 192 or 128
   *          bit) is chosen according to the algorithm identifier.
   * @return a new KeyGenerator object.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithmId, int keysize) {
    KeyGenerator keyGenerator = null;

    if (providerName_ != null) {
      try {
        keyGenerator = algorithmId.getKeyGeneratorInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    keyGenerator = (keyGenerator == null) ? algorithmId.getKeyGeneratorInstance() : keyGenerator;

    // -1 becomes an explicit size only for the three AES-CBC IDs. For example, aes192_CBC with -1
    // is initialized with 192. Any other ID with -1 keeps -1, and any other value is passed on
    // unchanged.
    if (keysize == -1) {
      if (algorithmId.equals(AlgorithmID.aes256_CBC)) {
        keysize = 256;
      } else if (algorithmId.equals(AlgorithmID.aes192_CBC)) {
        keysize = 192;
      } else if (algorithmId.equals(AlgorithmID.aes128_CBC)) {
        keysize = 128;
      }
    }

    // -1 leaves the key size to the provider's default for that algorithm.
    if (keysize == -1) {
      keyGenerator.init(getSecureRandom());
    } else {
      keyGenerator.init(keysize, getSecureRandom());
    }

    return keyGenerator;
  }// getKeyGenerator

  /**
   * Return a KeyGenerator engine for the given objectID.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param keyDerivationParameters
   *          the algorithm parameters that specify the secret key to be produced.
   * @return a new KeyGenerator object.
   * @throws InvalidAlgorithmParameterException
   *           if the parameters are invalid.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithmId, AlgorithmParameterSpec keyDerivationParameters)
      throws InvalidAlgorithmParameterException {
    KeyGenerator keyGenerator = null;
    if (providerName_ != null) {
      try {
        keyGenerator = algorithmId.getKeyGeneratorInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    keyGenerator = (keyGenerator == null) ? algorithmId.getKeyGeneratorInstance() : keyGenerator;

    // The spec is passed on unchecked, so a null spec goes to the provider's init.
    keyGenerator.init(keyDerivationParameters, getSecureRandom());
    return keyGenerator;
  }// getKeyGenerator

  /**
   * Returns the key length of the given key: the bit length for public and private keys, the length of the encoding
   * in bytes for secret keys.
   *
   * @param key
   *          the key.
   * @return the key length of the given key.
   */
  public int getKeyLength(Key key) {
    int keyLength;

    if (key instanceof PublicKey) {
      keyLength = getKeyLength((PublicKey) key);
    } else if (key instanceof PrivateKey) {
      keyLength = getKeyLength((PrivateKey) key);
    } else if (key instanceof SecretKey) {
      // The units differ: public and private keys report bits, secret keys report bytes. For
      // example, a 2048-bit RSA key gives 2048, while a 16-byte AES key gives 16.
      keyLength = ((SecretKey) key).getEncoded().length;
    } else {
      // Keys that are neither public, private nor secret are rejected. The message uses the key's
      // algorithm and format.
      throw new IllegalArgumentException("Unsupported key: " + key.getAlgorithm() + "(" + key.getFormat() + ")");
    }
    return keyLength;
  }// getKeyLength

  /**
   * Returns the bit key length of the given private key.
   *
   * @param key
   *          the private key.
   * @return the bit length of the given key.
   */
  public int getKeyLength(PrivateKey key) {
    int keyLength;

    if (key instanceof RSAPrivateKey) {
      keyLength = ((RSAPrivateKey) key).getModulus().bitLength();
    } else if (key instanceof DHPrivateKey) {
      // For DH and DSA the length is the bit length of the prime p, not of the key value.
      keyLength = ((DHPrivateKey) key).getParams().getP().bitLength();
    } else if (key instanceof DSAPrivateKey) {
      keyLength = ((DSAPrivateKey) key).getParams().getP().bitLength();
    } else {
      throw new IllegalArgumentException("Unsupported private key type: " + key.getAlgorithm());
    }
    return keyLength;
  }// getKeyLength

  /**
   * Returns the bit key length of the given public key.
   *
   * @param key
   *          the public key.
   * @return the bit length of the given key.
   */
  public int getKeyLength(PublicKey key) {
    int keyLength;
    if (key instanceof RSAPublicKey) {
      keyLength = ((RSAPublicKey) key).getModulus().bitLength();
    } else if (key instanceof DHPublicKey) {
      // As with private keys, DH and DSA report the bit length of p, and RSA reports the modulus
      // length.
      keyLength = ((DHPublicKey) key).getParams().getP().bitLength();
    } else if (key instanceof DSAPublicKey) {
      keyLength = ((DSAPublicKey) key).getParams().getP().bitLength();
    } else {
      throw new IllegalArgumentException("Unsupported public key type: " + key.getAlgorithm());
    }
    return keyLength;
  }// getKeyLength

  /**
   * Return a KeyPairGenerator engine for the given objectID.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @return a new KeyPairGenerator object.
   * @throws NoSuchAlgorithmException
   *           if the given algorithm is not supported by the used JCA.
   */
  public KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithmId) throws NoSuchAlgorithmException {
    // Same two-step lookup. Only the NoSuchAlgorithmException from the installed providers
    // propagates.
    if (providerName_ != null) {
      try {
        return algorithmId.getKeyPairGeneratorInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }// if
    return algorithmId.getKeyPairGeneratorInstance();
  }// getKeyPairGenerator

  /**
   * Return a Mac object.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @param key
   *          the key used for the init of the mac. If null, the mac is not initialized.
   * @param spec
   *          the algorithm parameter. Maybe null.
   * @return a new Mac object.
   * @throws InvalidAlgorithmParameterException
   *           if the given algorithm parameters are invalid.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported.
   */
  public Mac getMac(AlgorithmID algorithmId, Key key, AlgorithmParameterSpec spec)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = null;
    if (providerName_ != null) {
      try {
        mac = algorithmId.getMacInstance(providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    mac = (mac == null) ? algorithmId.getMacInstance() : mac;
    // A null key returns the Mac uninitialized; the caller must call init before use.
    if (key != null) {
      if (spec == null) {
        mac.init(key);
      } else {
        mac.init(key, spec);
      }
    }

    return mac;
  }// getMac

  /**
   * Return a Mac object.
   * 
   * @param algorithm
   *          the algorithm name.
   * @param key
   *          the key used for the init of the mac. If null, the mac is not initialized.
   * @param spec
   *          the algorithm parameter. Maybe null.
   * @return a new Mac object.
   * @throws InvalidAlgorithmParameterException
   *           if the given algorithm parameters are invalid.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported.
   */
  public Mac getMac(String algorithm, Key key, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = null;
    if (providerName_ != null) {
      try {
        mac = Mac.getInstance(algorithm, providerName_);
      } catch (Exception ex) { // don't care
      }
    }
    mac = (mac == null) ? Mac.getInstance(algorithm) : mac;

    // A null key leaves the Mac uninitialized, and the spec is used only when a key is given.
    if (key != null) {
      if (spec == null) {
        mac.init(key);
      } else {
        mac.init(key, spec);
      }
    }
    return mac;
  }// getMac

  /**
   * Return a MessageDigest engine for the given objectID.
   *
   * @param algorithmId
   *          the algorithm identifier.
   * @return a new MessageDigest object.
   * @throws NoSuchAlgorithmException
   *           if the given algorithm is not supported by the underlying JCA.
   */
  public MessageDigest getMessageDigest(AlgorithmID algorithmId) throws NoSuchAlgorithmException {
    // Failures with the named provider are ignored, and the installed providers decide.
    if (providerName_ != null) {
      try {
        return algorithmId.getMessageDigestInstance(providerName_);
      } catch (Exception ex) { // don't care
        // use default
      }
    }// if
    return algorithmId.getMessageDigestInstance();

  }// getMessageDigest

  /**
   * Return a MessageDigest engine for the given algorithm.
   *
   * @param algorithm
   *          the algorithm name.
   * @return a new MessageDigest object.
   * @throws NoSuchAlgorithmException
   *           if the given algorithm is not supported by the underlying JCA.
   */
  public MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
    if (providerName_ != null) {
      try {
        return MessageDigest.getInstance(algorithm, providerName_);
      } catch (Exception ex) { // don't care
        // use default
      }
    }// if
    return MessageDigest.getInstance(algorithm);

  }// getMessageDigest

  /**
   * Convert a comma separated list of mic algorithms to an array of supported algorithms OIDs. Unknown names are
   * skipped.
   * 
   * @param micAlgs
   *          a comma separated list of mic algorithm names or OIDs.
   * @return AlgorithmID[] with the algorithms of the given mic name string.
   */
  public AlgorithmID[] getMicAlgs(String micAlgs) {
    Vector algs = new Vector();
    // null or empty input yields an empty array, never null. StringTokenizer also skips empty
    // entries, as in "SHA1,,MD5".
    if (micAlgs != null) {
      StringTokenizer st = new StringTokenizer(micAlgs, ",");
      while (st.hasMoreTokens()) {
        // Each entry is trimmed and looked up without regard to case. Unknown names are dropped.
        // For example "sha1, foo ,1.3.14.3.2.26" gives two sha1 IDs; duplicates are kept.
        AlgorithmID algID = lookupAlgorithmId(st.nextToken().trim());
        if (algID != null) {
          algs.addElement(algID);
        }
      }
    }

    AlgorithmID[] algIDs = new AlgorithmID[algs.size()];
    algs.copyInto(algIDs);
    return algIDs;
  }// getMicAlgs

  /**
   * Reconstruct the originator public key from the given ASN1Object.
   * 
   * @param encoded
   *          the encoded originator public key.
   * @return the reconstructed public key.
   * @throws CMSException
   *           if the given key could not be parsed and the public key cannot be created.
   */
  public PublicKey getOriginatorPublicKey(ASN1Object encoded) throws CMSException {

    PublicKey publicKey = null;
    try {
      // The ASN.1 structure is encoded back to DER so the KeyFactory receives a standard X.509 key
      // spec.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(DerCoder.encode(encoded));
      // Component 0 of the SubjectPublicKeyInfo is the AlgorithmIdentifier, and it selects the
      // KeyFactory.
      KeyFactory keyFactory = getKeyFactory(new AlgorithmID(encoded.getComponentAt(0)));
      publicKey = keyFactory.generatePublic(keySpec);
    } catch (iaik.asn1.CodingException ex) {
      throw new CMSException("Cannot create originator public key: " + ex.toString());
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException("Cannot get KeyFactory: " + ex.toString());
    } catch (InvalidKeySpecException ex) {
      throw new CMSException("Invalid key encoding: " + ex.toString());
    }
    return publicKey;
  }// getOriginatorPublicKey

  /**
   * Return a OutputStreamCompressEngine that will compress or decompress data according to the specified algorithm
   * identifier. Only zlib compression is supported.
   * 
   * @param algorithmID
   *          the AlgorithmID with algorithm and associated parameters.
   * @param stream
   *          the OutputStream.
   * @param algorithm
   *          one of [COMPRESS|DECOMPRESS].
   * @return a new OutputStreamCompressEngine object for the given OutputStream.
   * @throws NoSuchAlgorithmException
   *           if the specified compression algorithm is not supported.
   */
  public OutputStreamCompressEngine getOutputStreamCompressEngine(AlgorithmID algorithmID, java.io.OutputStream stream,
      int algorithm) throws NoSuchAlgorithmException {
    // Only zlib_compress is accepted. COMPRESS has the value 0, as CIPHER_NONE does; these
    // constants belong to separate sets and must not be mixed.
    if (algorithmID.equals(CMSAlgorithmID.zlib_compress)) {
      return new OutputStreamCompressEngineImpl(stream, algorithm);
    } else {
      throw new NoSuchAlgorithmException("Algorithm " + algorithmID.getAlgorithm().getName() + " not available!");
    }// if
  }// getOutputStreamCompressEngine

  /**
   * Create an OuputStreamHashEngine that applies the hash algorithm specified by AlgorithmID to the data passed into
   * this OuputStreamHashEngine to the given OuputStream.
   * 
   * @param algorithmID
   *          the hash algorithm identifier.
   * @param stream
   *          the OutputStream the data is written to.
   * @return A OuputStreamHashEngine appling the hash algorithm for the given AlgorithmID. Data are passed to this
   *         hashing engine and written to the given OuputStream.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithmID, OutputStream stream)
      throws NoSuchAlgorithmException {

    // get the specific hash algorithm of the given AlgorithmID
    MessageDigest hash = getMessageDigest(algorithmID);

    // create an engine for the concrete hash algorithm writing to the given OutputStream
    return new OutputStreamHashEngineImpl(stream, hash);
  }// getOutputStreamHashEngine

  /**
   * Create an OutputStreamMacEngine that applies the MAC generation algorithm specified by the given AlgorithmID.
   *
   * @param algorithmID
   *          the MAC generation algorithm id.
   * @param key
   *          the MAC generation key. Must not be null.
   * @param params
   *          the MAC generation algorithm parameters. Maybe null.
   * @param stream
   *          the OutputStream to process.
   * @return a new OutputStreamMacEngine for the given OutputStream.
   * @throws InvalidAlgorithmParameterException
   *           if the AlgorithmParameterSpec is invalid.
   * @throws InvalidKeyException
   *           if the key cannot be used for the specified algorithm.
   */
  public OutputStreamMacEngine getOutputStreamMacEngine(AlgorithmID algorithmID, Key key, AlgorithmParameterSpec params,
      OutputStream stream)
      throws InvalidAlgorithmParameterException,
             InvalidKeyException,
             NoSuchAlgorithmException {
    // Rejects a null key, because an uninitialized Mac would fail only later, once data is
    // written.
    if (key == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    Mac hash = getMac(algorithmID, key, params);

    return new OutputStreamMacEngineImpl(stream, hash);
  }// getOutputStreamMacEngine

  /**
   * Return a Key corresponding to the given password and algorithm.
   *
   * <p>
   * The password must not be stored after a call to this method to avoid security leaks.
   * 
   * @param password
   *          the password.
   * @param algorithmId
   *          the encryption scheme for which the given password should be used.
   * @throws InvalidKeySpecException
   *           if the given password does not represent a password.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the installed security providers.
   */
  public Key getPBEKey(char[] password, AlgorithmID algorithmId) throws NoSuchAlgorithmException, InvalidKeySpecException {
    // The secret key factory for algorithmId turns the password into a key. Its exceptions
    // propagate unchanged.
    return getSecretKeyFactory(algorithmId).generateSecret(new PBEKeySpec(password));

  }// getPBEKey

  /**
   * Return the provider name of this SecurityProvider. The returned string maybe null which indicates the default
   * installed security provider.
   * 
   * @return the provider name of this SecurityProvider.
   */
  public String getProviderName() {
    return providerName_;
  }// getProviderName

  /**
   * Return a SecretKeyFactory object.
   * 
   * @param algorithmId
   *          the algorithm identifier.
   * @return a new SecretKeyFactory object.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the installed security provider(s).
   */
  public SecretKeyFactory getSecretKeyFactory(AlgorithmID algorithmId) throws NoSuchAlgorithmException {
    // Named provider first, then the installed providers.
    if (providerName_ != null) {
      try {
        return algorithmId.getSecretKeyFactoryInstance(providerName_);
      } catch (Exception ex) { // don't care
        // use default
      }// try
    }// if
    return algorithmId.getSecretKeyFactoryInstance();
  }// getSecretKeyFactory

  /**
   * Return the currently set SecureRandom object. A new SecureRandom object is created if no secure random generator
   * was set using {@link #setSecureRandom(SecureRandom)}.
   * 
   * @return the currently set SecureRandom object.
   */
  public SecureRandom getSecureRandom() {
    SecureRandom random = random_;
    // The field is read once into a local variable. Without a set generator, each call returns a
    // new SecureRandom; nothing is cached, and setSecureRandom(null) returns to this behavior.
    return (random == null) ? new SecureRandom() : random;
  }// getSecureRandom

  /**
   * Return a Signature object that will verify or create signatures using the specified algorithm.
   * 
   * @param algorithmID
   *          the algorithm identifier.
   * @param signFunction
   *          the signature function. Must be defined in this class.
   * @param key
   *          the key.
   * @return a new Signature object.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public Signature getSignature(AlgorithmID algorithmID, int signFunction, Key key) throws InvalidKeyException,
      NoSuchAlgorithmException {
    return getSignature(algorithmID, signFunction, key, null);
  }//getSignature

  /**
   * Return a JCA based signature object that will verify or create signatures using the specified algorithm.
   *
   * @param algorithmID
   *          the AlgorithmID.
   * @param signFunction
   *          the signature function. SIGN initializes for signing, VERIFY for verifying.
   * @param key
   *          the private key for signing or the public key for verifying.
   * @param spec
   *          the algorithm parameters. Maybe null.
   * @return a new Signature object.
   * @throws InvalidKeyException
   *           if the key is not supported by the SecurityProvider.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider and the installed security providers.
   */
  public Signature getSignature(AlgorithmID algorithmID, int signFunction, Key key, AlgorithmParameterSpec spec)
      throws InvalidKeyException, NoSuchAlgorithmException {
    // The named provider is tried first, and failures there fall back to the installed providers.
    Signature signature = null;
    if (providerName_ != null) {
      try {
        signature = algorithmID.getSignatureInstance(providerName_);
      } catch (Exception ex) { // don't care
      }// try
    }// if

    signature = (signature == null) ? algorithmID.getSignatureInstance() : signature;

    if (signFunction == SIGNATURE_SIGN) {
      // The key is cast according to the function. A public key given for signing, or a private
      // key given for verifying, raises ClassCastException. Any other function value, such as
      // SIGNATURE_NONE, leaves the signature uninitialized.
      signature.initSign((PrivateKey) key, getSecureRandom());
    } else if (signFunction == SIGNATURE_VERIFY) {
      signature.initVerify((PublicKey) key);
    }// if

    // Parameters are applied after initialization, through setSignatureParameters.
    if (spec != null) {
      setSignatureParameters(signature, spec);
    }
    return signature;
  }// getSignature

  /**
   * Return a Signature object that will verify or create signatures using the specified algorithm.
   * 
   * @param algorithm
   *          the algorithm name.
   * @param signFunction
   *          the signature function. Must be defined in this class.
   * @param key
   *          the key.
   * @return a new Signature object.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider.
   */
  public Signature getSignature(String algorithm, int signFunction, Key key) throws InvalidKeyException,
      NoSuchAlgorithmException {
    return getSignature(algorithm, signFunction, key, null);
  }// getSignature

  /**
   * Return a JCA based signature object that will verify or create signatures using the specified algorithm.
   *
   * @param algorithm
   *          the algorithm name.
   * @param signFunction
   *          the signature function. SIGN initializes for signing, VERIFY for verifying.
   * @param key
   *          the private key for signing or the public key for verifying.
   * @param spec
   *          the algorithm parameters. Maybe null.
   * @return a new Signature object.
   * @throws InvalidKeyException
   *           if the key is not supported by the SecurityProvider.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not supported by the SecurityProvider and the installed security providers.
   */
  public Signature getSignature(String algorithm, int signFunction, Key key, AlgorithmParameterSpec spec)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Signature signature = null;
    if (providerName_ != null) {
      try {
        signature = Signature.getInstance(algorithm, providerName_);
      } catch (Exception ex) { // don't care
      }// try
    }// if

    signature = (signature == null) ? Signature.getInstance(algorithm) : signature;

    if (signFunction == SIGNATURE_SIGN) {
      // Same casting rule as the AlgorithmID overload: signing needs a PrivateKey, verifying needs
      // a PublicKey.
      signature.initSign((PrivateKey) key, getSecureRandom());
    } else if (signFunction == SIGNATURE_VERIFY) {
      signature.initVerify((PublicKey) key);
    }// if

    // Parameters are applied only when given, and always after initialization.
    if (spec != null) {
      setSignatureParameters(signature, spec);
    }
    return signature;
  }// getSignature

  /**
   * Set the SecureRandom object to use for key and cipher operations.
   * 
   * @param random
   *          the SecureRandom object.
   */
  public void setSecureRandom(SecureRandom random) {
    // Affects every later key, cipher, signature and key agreement initialization made through
    // this provider.
    random_ = random;
  }// setSecureRandom

  /**
   * Unwrap the given encrypted key using the given key wrapping algorithm and the given unwrapping key.
   * 
   * @param wrappedKey
   *          the wrapped key.
   * @param keyEncryptionAlgorithm
   *          the algorithm id of the used key wrapping algorithm.
   * @param keyEncryptionKey
   *          the unwrapping key.
   * @param keyEncryptionParameters
   *          the cipher parameters. Maybe null.
   * @param algorithmName
   *          the name of the algorithm the wrapped key belongs to.
   * @return the unwrapped key.
   * @throws CloneNotSupportedException
   *           if the underlying cipher cannot be cloned.
   * @throws InvalidAlgorithmParameterException
   *           if the cipher parameter are invalid.
   * @throws InvalidKeyException
   *           if the given key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the used algorithm is not supported.
   */
  public SecretKey unwrapKey(byte[] wrappedKey, AlgorithmID keyEncryptionAlgorithm, java.security.Key keyEncryptionKey,
      AlgorithmParameters keyEncryptionParameters, String algorithmName) throws CloneNotSupportedException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // The cipher is initialized in unwrap mode. Parameters passed as null are derived from
    // keyEncryptionAlgorithm.
    Cipher cipher = getCipher(keyEncryptionAlgorithm, CIPHER_UNWRAP, keyEncryptionKey, keyEncryptionParameters);
    // The unwrapped key is requested as Cipher.SECRET_KEY and cast to SecretKey.
    return (SecretKey) cipher.unwrap(wrappedKey, algorithmName, Cipher.SECRET_KEY);
  }// unwrapKey

  /**
   * Verify the the signature algorithm's signature of the given hash value(the message digest) using the given public
   * key and the signature algorithm. For RSA, the signature value is decrypted with the PKCS#1 RSA cipher and the
   * contained DigestInfo is compared with the hash.
   * 
   * @param signAlgorithmId
   *          the signature algorithm. Note, this may be the RSA signature algorithm, even if a plain RSA ID is used in
   *          the signer info!
   * @param digestAlgorithmId
   *          the message digest algorithm. Needed only for RSA signatures.
   * @param publicKey
   *          the signer's signature public key.
   * @param hash
   *          the hash value.
   * @param signatureValue
   *          the signature value to verify.
   * @return true if the verification succeed, otherwise false.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the required signature algorithm is not available.
   * @throws SignatureException
   *           if the signature cannot be verified.
   */
  public boolean verifySignatureFromHash(AlgorithmID signAlgorithmId, AlgorithmID digestAlgorithmId, PublicKey publicKey,
      byte[] hash, byte[] signatureValue) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    String implementationName = signAlgorithmId.getImplementationName();

    boolean verified;
    if (isRsaAlgorithm(implementationName, true)) {
      // RSA signature algorithm, decrypt signatureValue, parse DigestInfo, verify ...
      byte[] digestInfoEncoding;
      try {
        // Verification is PKCS#1 decryption with the public key. Any failure, including bad
        // padding from a wrong key, is reported as SignatureException, not as false.
        Cipher cipher = getCipher(ALG_CIPHER_RSA_VERIFY, CIPHER_DECRYPT, publicKey, (AlgorithmParameters) null);
        digestInfoEncoding = cipher.doFinal(signatureValue);
      } catch (Exception ex) {
        throw new SignatureException("Cannot verify RSA signature: " + ex.toString());
      }
      DigestInfo digestInfo;
      try {
        // The decrypted block must decode as a DigestInfo. Otherwise SignatureException is thrown.
        digestInfo = new DigestInfo(digestInfoEncoding);
      } catch (CodingException ce) {
        throw new SignatureException("Error decoding DigestInfo: " + ce.toString());
      }
      // A digest algorithm that does not match throws instead of returning false. Only a hash
      // mismatch returns false.
      if (!digestInfo.checkDigestAlgorithm(digestAlgorithmId)) {
        throw new SignatureException("Digest algorithm mismatch!");
      }
      // Byte-wise comparison of the given hash with the hash inside the DigestInfo.
      verified = CryptoUtils.equalsBlock(hash, digestInfo.getDigest());
    } else {
      Signature signature;
      if (implementationName.equals(IMPLEMENTATION_NAME_RSA_PSS)) {
        // RSA/PSS signature algorithm
        signature = getSignature(ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_VERIFY, publicKey);
        AlgorithmParameterSpec params = null;
        try {
          params = getAlgorithmParameterSpec(signAlgorithmId);
          if (params != null) {
            // Unlike signing, nothing is read back from the engine or written into signAlgorithmId
            // here.
            signature.setParameter("", params);
          }
        } catch (InvalidParameterSpecException ex) {
          throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: " + ex.toString());
        }
        signature.update(hash);
        verified = signature.verify(signatureValue);
      } else if (   implementationName.equals(IMPLEMENTATION_NAME_DSA)
                 || implementationName.equals("SHA/DSA")
                 || implementationName.equals("DSA")) {
        // DSA signature algorithm, verify hash with public key
        signature = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_VERIFY, publicKey);
        // Raw DSA over the precomputed hash, for the same three names accepted when signing.
        signature.update(hash);
        verified = signature.verify(signatureValue);
      } else {
        // other signature algorithm, e.g. ECDSA
        if (implementationName.indexOf(IMPLEMENTATION_NAME_ECDSA) != -1) {
          Signature signature1;
          // Same nesting as in signing: "ECDSAPlain" also contains "ECDSA", so it is tested inside
          // the ECDSA branch.
          if (implementationName.indexOf(IMPLEMENTATION_NAME_ECDSA_PLAIN) == -1) {
            signature1 = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_VERIFY, publicKey);
          } else {
            signature1 = getSignature(ALG_SIGNATURE_RAWECDSA_PLAIN, SIGNATURE_VERIFY, publicKey);
          }

          signature1.update(hash);
          verified = signature1.verify(signatureValue);
        } else {
          // Names that match no supported family are rejected.
          throw new NoSuchAlgorithmException("Algorithm " + signAlgorithmId.getAlgorithm().getName() + " not supported!");
        }

      }
    }
    return verified;
  }// verifySignatureFromHash

  /**
   * Verify the signature of the given data using the given public key and the signature algorithm. For RSA, the data
   * is hashed first and verified with {@link #verifySignatureFromHash}.
   * 
   * @param signAlgorithmId
   *          the signature algorithm ID.
   * @param digestAlgorithmId
   *          the message digest algorithm. Needed only for RSA signatures.
   * @param publicKey
   *          the signer's public key.
   * @param data
   *          the data that has been signed.
   * @param signatureValue
   *          the signature value to verify.
   * @return true if verification succeeded, otherwise false.
   * @throws InvalidKeyException
   *           if the key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the required signature algorithm is not available.
   * @throws SignatureException
   *           if the signature cannot be verified.
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID signAlgorithmId, AlgorithmID digestAlgorithmId, PublicKey publicKey,
                                                     byte[] data, byte[] signatureValue)
      throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    boolean verified;
    // For RSA the data is hashed here with digestAlgorithmId and checked through
    // verifySignatureFromHash, including its digest algorithm check.
    if (isRsaAlgorithm(signAlgorithmId.getImplementationName(), true)) {
      // RSA signature algorithm, hash with digestAlgorithm, then verify the hash
      byte[] hash = getHash(digestAlgorithmId, data);
      verified = verifySignatureFromHash(signAlgorithmId, digestAlgorithmId, publicKey, hash, signatureValue);
    } else {
      // Other algorithms hash inside the Signature engine. Parameters come only from
      // getAlgorithmParameterSpec, and the AlgorithmID is not changed.
      Signature signature = getSignature(signAlgorithmId, SIGNATURE_VERIFY, publicKey);
      AlgorithmParameterSpec params = null;
      try {
        params = getAlgorithmParameterSpec(signAlgorithmId);
        if (params != null) {
          signature.setParameter("", params);
        }
      } catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException("Error getting parameters from algorithm ID: " + ex.toString());
      }
      signature.update(data);
      verified = signature.verify(signatureValue);
    }
    return verified;
  }// verifySignatureFromSignedAttributes

  /**
   * Return the wrapped key using the given key wrapping algorithm and the given key encryption key.
   * 
   * @param key
   *          the key to wrap.
   * @param keyEncryptionAlgorithm
   *          the key encryption algorithm, e.g. RSAES-OAEP.
   * @param keyEncryptionKey
   *          the key encryption key.
   * @param keyEncryptionParameters
   *          the key encryption parameters. May be null.
   * @return the encrypted key.
   * @throws InvalidAlgorithmParameterException
   *           if the algorithm parameters are invalid.
   * @throws InvalidKeyException
   *           if the given key is invalid.
   * @throws NoSuchAlgorithmException
   *           if the key encryption algorithm is not supported for the underlying JCA.
   * @throws javax.crypto.BadPaddingException
   *           if a padding error occurs.
   * @throws javax.crypto.IllegalBlockSizeException
   *           if the key length does not match the block size of the block cipher.
   */
  public byte[] wrapKey(SecretKey key, AlgorithmID keyEncryptionAlgorithm, java.security.Key keyEncryptionKey,
      AlgorithmParameters keyEncryptionParameters) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
    // Initialization in wrap mode writes the parameters the cipher generated into
    // keyEncryptionAlgorithm, so the caller's ID changes.
    Cipher cipher = getCipher(keyEncryptionAlgorithm, CIPHER_WRAP, keyEncryptionKey, keyEncryptionParameters);
    return cipher.wrap(key);
  }// wrapKey

  // rethrows the given throwable unchecked, so checked exceptions pass methods that do not declare them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Rethrows any Throwable without wrapping it. At the call site T is inferred as
    // RuntimeException, and the cast to T is erased at run time, so the original object leaves
    // unchanged, including checked exceptions such as InvalidKeyException or
    // InvalidAlgorithmParameterException. The RuntimeException return type exists only so callers
    // can write "throw rethrow(t)" and the compiler sees that control ends there. Nothing is ever
    // returned.
    throw (T) thrown;
  }

}
