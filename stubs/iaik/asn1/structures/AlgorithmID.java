// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.AlgorithmID; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.security.provider.IAIK;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 * AlgorithmIdentifier: an algorithm OID with optional parameters. The OIDs this project names map to
 * JCA algorithm names, and the get*Instance methods give the JCA engine for them ("IAIK" is the
 * IAIK stand-in provider, installed or not; Bouncy Castle when another named provider is not
 * installed).
 */
public class AlgorithmID implements ASN1Type, Cloneable {

  // oid -> {implementation name, JCA name, raw (key) algorithm}
  private static final Map<String, String[]> IMPL = new LinkedHashMap<>();
  private static final Map<String, AlgorithmID> BY_NAME = new LinkedHashMap<>();

  // digests
  public static final AlgorithmID md2 = def("1.2.840.113549.2.2", "MD2", "MD2", "MD2", null);
  public static final AlgorithmID md4 = def("1.2.840.113549.2.4", "MD4", "MD4", "MD4", null);
  public static final AlgorithmID md5 = def("1.2.840.113549.2.5", "MD5", "MD5", "MD5", null);
  public static final AlgorithmID sha1 = def("1.3.14.3.2.26", "SHA", "SHA-1", "SHA-1", null);
  public static final AlgorithmID sha = sha1;
  public static final AlgorithmID sha224 = def("2.16.840.1.101.3.4.2.4", "SHA224", "SHA-224", "SHA-224", null);
  public static final AlgorithmID sha256 = def("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256", "SHA-256", null);
  public static final AlgorithmID sha384 = def("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384", "SHA-384", null);
  public static final AlgorithmID sha512 = def("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512", "SHA-512", null);
  public static final AlgorithmID ripeMd128 = def("1.3.36.3.2.2", "RIPEMD128", "RIPEMD128", "RIPEMD128", null);
  public static final AlgorithmID ripeMd160 = def("1.3.36.3.2.1", "RIPEMD160", "RIPEMD160", "RIPEMD160", null);
  public static final AlgorithmID whirlpool = def("1.0.10118.3.0.55", "WHIRLPOOL", "WHIRLPOOL", "WHIRLPOOL", null);

  // public key and signature algorithms
  public static final AlgorithmID rsaEncryption = def("1.2.840.113549.1.1.1", "rsaEncryption", "RSA", "RSA/ECB/PKCS1Padding", "RSA");
  public static final AlgorithmID md2WithRSAEncryption = def("1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2/RSA", "MD2withRSA", "RSA");
  public static final AlgorithmID md5WithRSAEncryption = def("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5/RSA", "MD5withRSA", "RSA");
  public static final AlgorithmID sha1WithRSAEncryption = def("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA-1/RSA", "SHA1withRSA", "RSA");
  public static final AlgorithmID rsaesOAEP = def("1.2.840.113549.1.1.7", "RSAES-OAEP", "RSAES-OAEP", "RSA/ECB/OAEPPadding", "RSA");
  public static final AlgorithmID rsassaPss = def("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS", "RSASSA-PSS", "RSASSA-PSS");
  public static final AlgorithmID sha256WithRSAEncryption = def("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA-256/RSA", "SHA256withRSA", "RSA");
  public static final AlgorithmID sha384WithRSAEncryption = def("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA-384/RSA", "SHA384withRSA", "RSA");
  public static final AlgorithmID sha512WithRSAEncryption = def("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA-512/RSA", "SHA512withRSA", "RSA");
  public static final AlgorithmID sha224WithRSAEncryption = def("1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA-224/RSA", "SHA224withRSA", "RSA");
  public static final AlgorithmID dsa = def("1.2.840.10040.4.1", "DSA", "DSA", "NONEwithDSA", "DSA");
  public static final AlgorithmID dsaWithSHA = def("1.2.840.10040.4.3", "dsaWithSHA1", "SHA-1/DSA", "SHA1withDSA", "DSA");
  public static final AlgorithmID dsaWithSHA1 = dsaWithSHA;
  public static final AlgorithmID dsaWithSHA224 = def("2.16.840.1.101.3.4.3.1", "dsaWithSHA224", "SHA-224/DSA", "SHA224withDSA", "DSA");
  public static final AlgorithmID dsaWithSHA256 = def("2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA-256/DSA", "SHA256withDSA", "DSA");
  public static final AlgorithmID ecPublicKey = def("1.2.840.10045.2.1", "ecPublicKey", "ECDSA", "NONEwithECDSA", "EC");
  public static final AlgorithmID ecdsa_With_SHA1 = def("1.2.840.10045.4.1", "ecdsa-with-SHA1", "SHA-1/ECDSA", "SHA1withECDSA", "EC");
  public static final AlgorithmID ecdsa_With_SHA224 = def("1.2.840.10045.4.3.1", "ecdsa-with-SHA224", "SHA-224/ECDSA", "SHA224withECDSA", "EC");
  public static final AlgorithmID ecdsa_With_SHA256 = def("1.2.840.10045.4.3.2", "ecdsa-with-SHA256", "SHA-256/ECDSA", "SHA256withECDSA", "EC");
  public static final AlgorithmID ecdsa_With_SHA384 = def("1.2.840.10045.4.3.3", "ecdsa-with-SHA384", "SHA-384/ECDSA", "SHA384withECDSA", "EC");
  public static final AlgorithmID ecdsa_With_SHA512 = def("1.2.840.10045.4.3.4", "ecdsa-with-SHA512", "SHA-512/ECDSA", "SHA512withECDSA", "EC");
  public static final AlgorithmID dhKeyAgreement = def("1.2.840.10046.2.1", "DH", "DH", "DH", "DH");
  public static final AlgorithmID esdhKeyAgreement = def("1.2.840.113549.1.9.16.3.5", "ESDH", "ESDH", "ESDH", "DH");

  // MACs
  public static final AlgorithmID hmacWithSHA1 = def("1.2.840.113549.2.7", "HmacSHA1", "HmacSHA1", "HmacSHA1", "HmacSHA1");
  public static final AlgorithmID hmacWithSHA224 = def("1.2.840.113549.2.8", "HmacSHA224", "HmacSHA224", "HmacSHA224", "HmacSHA224");
  public static final AlgorithmID hmacWithSHA256 = def("1.2.840.113549.2.9", "HmacSHA256", "HmacSHA256", "HmacSHA256", "HmacSHA256");
  public static final AlgorithmID hmacWithSHA384 = def("1.2.840.113549.2.10", "HmacSHA384", "HmacSHA384", "HmacSHA384", "HmacSHA384");
  public static final AlgorithmID hmacWithSHA512 = def("1.2.840.113549.2.11", "HmacSHA512", "HmacSHA512", "HmacSHA512", "HmacSHA512");

  // content encryption
  public static final AlgorithmID des_CBC = def("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding", "DES/CBC/PKCS5Padding", "DES");
  public static final AlgorithmID des_EDE3_CBC = def("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding", "DESede/CBC/PKCS5Padding", "DESede");
  public static final AlgorithmID rc2_CBC = def("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding", "RC2/CBC/PKCS5Padding", "RC2");
  public static final AlgorithmID aes128_CBC = def("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", "AES");
  public static final AlgorithmID aes192_CBC = def("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", "AES");
  public static final AlgorithmID aes256_CBC = def("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", "AES");
  public static final AlgorithmID aes128_GCM = def("2.16.840.1.101.3.4.1.6", "AES128-GCM", "AES/GCM/NoPadding", "AES/GCM/NoPadding", "AES");
  public static final AlgorithmID aes192_GCM = def("2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES/GCM/NoPadding", "AES/GCM/NoPadding", "AES");
  public static final AlgorithmID aes256_GCM = def("2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES/GCM/NoPadding", "AES/GCM/NoPadding", "AES");
  public static final AlgorithmID aes128_CCM = def("2.16.840.1.101.3.4.1.7", "AES128-CCM", "AES/CCM/NoPadding", "AES/CCM/NoPadding", "AES");
  public static final AlgorithmID aes192_CCM = def("2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES/CCM/NoPadding", "AES/CCM/NoPadding", "AES");
  public static final AlgorithmID aes256_CCM = def("2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES/CCM/NoPadding", "AES/CCM/NoPadding", "AES");

  // key wrap
  public static final AlgorithmID cms_3DES_wrap = def("1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "DESedeWrap", "DESedeWrap", "DESede");
  public static final AlgorithmID cms_rc2_wrap = def("1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2Wrap", "RC2Wrap", "RC2");
  public static final AlgorithmID cms_idea_wrap = def("1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrap", "IDEAWrap", "IDEA");
  public static final AlgorithmID cms_cast5_wrap = def("1.2.840.113533.7.66.15", "CMSCAST128wrap", "CAST5Wrap", "CAST5Wrap", "CAST5");
  public static final AlgorithmID cms_aes128_wrap = def("2.16.840.1.101.3.4.1.5", "AES128wrap", "AESWrap", "AESWrap", "AES");
  public static final AlgorithmID cms_aes192_wrap = def("2.16.840.1.101.3.4.1.25", "AES192wrap", "AESWrap", "AESWrap", "AES");
  public static final AlgorithmID cms_aes256_wrap = def("2.16.840.1.101.3.4.1.45", "AES256wrap", "AESWrap", "AESWrap", "AES");

  // password based
  public static final AlgorithmID pbkdf2 = def("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2WithHmacSHA1", "PBKDF2WithHmacSHA1", "PBKDF2");

  private ObjectID algorithm;
  private ASN1Object parameter;
  private boolean encodeAbsentParametersAsNull = true;

  public AlgorithmID() {
  }

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this.algorithm = algorithm;
    this.parameter = parameter;
  }

  /** A new algorithm with the given OID, name and implementation (JCA) name. */
  public AlgorithmID(String oid, String name, String implementationName) {
    this(new ObjectID(oid, name));
    IMPL.putIfAbsent(oid, new String[] {implementationName, implementationName, rawOf(implementationName)});
  }

  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Reads the next AlgorithmIdentifier from the stream (malformed input: DerInputException). */
  public AlgorithmID(DerInputStream in) {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new iaik.asn1.DerInputException("Invalid AlgorithmIdentifier: " + e.getMessage(), e);
    }
  }

  private static AlgorithmID def(String oid, String name, String impl, String jca, String raw) {
    AlgorithmID a = new AlgorithmID(new ObjectID(oid, name));
    IMPL.put(oid, new String[] {impl, jca, raw != null ? raw : jca});
    BY_NAME.putIfAbsent(name.toUpperCase(), a);
    BY_NAME.putIfAbsent(impl.toUpperCase(), a);
    BY_NAME.putIfAbsent(jca.toUpperCase(), a);
    return a;
  }

  private static String rawOf(String impl) {
    int slash = impl.indexOf('/');
    return slash > 0 ? impl.substring(0, slash) : impl;
  }

  /** The algorithm named so (its name or JCA name, any case), or null. */
  public static AlgorithmID getAlgorithmID(String name) {
    AlgorithmID a = BY_NAME.get(name.toUpperCase());
    if (a == null && name.toUpperCase().startsWith("SHA") && !name.contains("-")) {
      a = BY_NAME.get(("SHA-" + name.substring(3)).toUpperCase());
    }
    return a == null ? null : (AlgorithmID) a.clone();
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("AlgorithmIdentifier must be a SEQUENCE starting with an OID");
    }
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    if (parameter != null && parameter.isA(ASN.NULL)) {
      parameter = null;
      encodeAbsentParametersAsNull = true;
    } else if (parameter == null) {
      encodeAbsentParametersAsNull = false;
    }
  }

  public ASN1Object toASN1Object() {
    return toASN1Object(encodeAbsentParametersAsNull);
  }

  /** The encoding; absent parameters are written as NULL if asked to. */
  public ASN1Object toASN1Object(boolean absentParametersAsNull) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    } else if (absentParametersAsNull) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  /** Whether absent parameters are written as NULL (default) or left out. */
  public void encodeAbsentParametersAsNull(boolean asNull) {
    encodeAbsentParametersAsNull = asNull;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public String getName() {
    return algorithm.getName();
  }

  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = params == null ? null : DerCoder.decode(params.getEncoded());
    } catch (IOException | CodingException e) {
      throw new IllegalArgumentException("Cannot encode algorithm parameters: " + e.getMessage(), e);
    }
  }

  /**
   * The parameters as JCA AlgorithmParameters of this algorithm; null if there are none or no
   * provider reads them.
   */
  public AlgorithmParameters getAlgorithmParameters() {
    return getAlgorithmParameters(null, null);
  }

  /** As {@link #getAlgorithmParameters()}, for the given JCA name (null: this algorithm's) and provider. */
  public AlgorithmParameters getAlgorithmParameters(String algorithmName, String provider) {
    try {
      return algorithmParameters(algorithmName != null ? algorithmName : getRawImplementationName(), provider);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  private AlgorithmParameters algorithmParameters(String algorithmName, String provider) throws NoSuchAlgorithmException {
    if (parameter == null || algorithmName == null) {
      return null;
    }
    String alg = algorithmName;
    String impl = getImplementationName();
    if (impl != null && impl.contains("/GCM/")) {
      alg = "GCM";
    } else if (impl != null && impl.contains("/CCM/")) {
      alg = "CCM";
    }
    AlgorithmParameters p;
    try {
      p = AlgorithmParameters.getInstance(alg, provider(provider));
    } catch (NoSuchAlgorithmException e) {
      p = AlgorithmParameters.getInstance(alg);
    }
    try {
      p.init(DerCoder.encode(parameter));
    } catch (IOException e) {
      throw new NoSuchAlgorithmException("Invalid parameters for " + alg + ": " + e.getMessage());
    }
    return p;
  }

  /**
   * The implementation name, or null if unknown: the JCA name for digests, MACs and ciphers (the
   * transformation), "RSA" for rsaEncryption, and "digest/key algorithm" for signature algorithms
   * (for example "SHA-256/RSA", "SHA-1/DSA", "SHA-256/ECDSA").
   */
  public String getImplementationName() {
    String[] i = IMPL.get(algorithm.getID());
    return i != null ? i[0] : null;
  }

  /** The JCA name of the bare algorithm (key algorithm for ciphers and signatures), or null if unknown. */
  public String getRawImplementationName() {
    String[] i = IMPL.get(algorithm.getID());
    return i != null ? i[2] : null;
  }

  /** The JCA name the engines are asked for (the OID if unknown). */
  private String implOrOid() {
    String[] i = IMPL.get(algorithm.getID());
    return i != null ? i[1] : algorithm.getID();
  }

  static Provider provider(String name) {
    if ("IAIK".equals(name)) {
      return IAIK.instance();
    }
    if (name != null) {
      Provider p = Security.getProvider(name);
      if (p != null) {
        return p;
      }
    }
    return IAIK.bc();
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    return getMessageDigestInstance(null);
  }

  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(implOrOid(), provider(provider));
  }

  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return getSignatureInstance(null);
  }

  public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException {
    return Signature.getInstance(implOrOid(), provider(provider));
  }

  public Cipher getCipherInstance() throws NoSuchAlgorithmException {
    return getCipherInstance(null);
  }

  /** The cipher for this algorithm's transformation; an unknown padding is a NoSuchAlgorithmException too. */
  public Cipher getCipherInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return Cipher.getInstance(implOrOid(), provider(provider));
    } catch (NoSuchPaddingException e) {
      throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(e.getMessage()).initCause(e);
    }
  }

  public Mac getMacInstance() throws NoSuchAlgorithmException {
    return getMacInstance(null);
  }

  public Mac getMacInstance(String provider) throws NoSuchAlgorithmException {
    return Mac.getInstance(implOrOid(), provider(provider));
  }

  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
    return getKeyAgreementInstance(null);
  }

  public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
    return KeyAgreement.getInstance(implOrOid(), provider(provider));
  }

  /**
   * The key generator for this algorithm's key type (Bouncy Castle's, else any installed one's); an
   * algorithm that none supports is an IllegalArgumentException.
   */
  public KeyGenerator getKeyGeneratorInstance() {
    return getKeyGeneratorInstance(null);
  }

  /** As {@link #getKeyGeneratorInstance()}, trying the named provider first. */
  public KeyGenerator getKeyGeneratorInstance(String provider) {
    try {
      return KeyGenerator.getInstance(rawOrOid(), provider(provider));
    } catch (NoSuchAlgorithmException e) {
      try {
        return KeyGenerator.getInstance(rawOrOid());
      } catch (NoSuchAlgorithmException e2) {
        throw new IllegalArgumentException("No key generator for " + getName() + ": " + e2.getMessage(), e2);
      }
    }
  }

  private String rawOrOid() {
    String raw = getRawImplementationName();
    return raw != null ? raw : algorithm.getID();
  }

  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    return getKeyFactoryInstance(null);
  }

  public KeyFactory getKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return KeyFactory.getInstance(rawOrOid(), provider(provider));
  }

  public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
    return getKeyPairGeneratorInstance(null);
  }

  public KeyPairGenerator getKeyPairGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return KeyPairGenerator.getInstance(rawOrOid(), provider(provider));
  }

  public SecretKeyFactory getSecretKeyFactoryInstance() throws NoSuchAlgorithmException {
    return getSecretKeyFactoryInstance(null);
  }

  public SecretKeyFactory getSecretKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return SecretKeyFactory.getInstance(rawOrOid(), provider(provider));
  }

  /** Equal OIDs; parameters are compared too unless ignored (absent and NULL count as equal). */
  public boolean equals(AlgorithmID other, boolean ignoreParameters) {
    if (other == null || !algorithm.equals(other.algorithm)) {
      return false;
    }
    if (ignoreParameters) {
      return true;
    }
    if (parameter == null || other.parameter == null) {
      return parameter == other.parameter;
    }
    return java.util.Arrays.equals(DerCoder.encode(parameter), DerCoder.encode(other.parameter));
  }

  /** Same algorithm (OID); the parameters are not compared (an AES-CBC with its IV equals aes128_CBC). */
  public boolean equals(Object o) {
    return o instanceof AlgorithmID && equals((AlgorithmID) o, true);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public Object clone() {
    try {
      AlgorithmID a = (AlgorithmID) super.clone();
      if (parameter != null) {
        a.parameter = (ASN1Object) parameter.clone();
      }
      return a;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String toString() {
    return algorithm.getName();
  }
}
