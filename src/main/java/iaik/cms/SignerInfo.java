package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;

/**
 * This class implements the SignerInfo syntax of CMS.
 * <p>
 * Its ASN.1 type is
 * <code>
 * SignerInfo ::= SEQUENCE {
 &nbsp;&nbsp;&nbsp;version CMSVersion,
 &nbsp;&nbsp;&nbsp;sid SignerIdentifier,
 &nbsp;&nbsp;&nbsp;digestAlgorithm DigestAlgorithmIdentifier,
 &nbsp;&nbsp;&nbsp;[0] signedAttributes Attributes OPTIONAL,
 &nbsp;&nbsp;&nbsp;signatureAlgorithm SignatureAlgorithmIdentifier,
 &nbsp;&nbsp;&nbsp;signature SignatureValue,
 &nbsp;&nbsp;&nbsp;[1] unsignedAttributes Attributes OPTIONAL }
 * </code>
 */
public class SignerInfo implements ASN1Type {
  //~ Static fields/initializers -------------------------------------

  /**
   * The debug flag.
   */
  private static boolean debug = false;

  static {
    debug &= DebugCMS.getDebugMode();
  }
  
  //~ Instance fields ------------------------------------------------
 
  /**
   * The content of the SignerInfo. This is not included in the 
   * ASN.1 representation.
   */
  private DigestContentStream content;
  
  /**
   * Stores the digest algorithm used to sign the data. If no digest 
   * algorithm identifier is included, AlgorithmID.sha256 is used here.
   */
  private AlgorithmID digestAlgorithm;

  /**
   * The signature value (signed digest) as byte array.
   */
  private byte[] signatureValue;

  /**
   * The set of signed attributes of this signerInfo.
   */
  private AttributeSet signedAttributes;

  /**
   * The set of unsigned attributes of this signerInfo.
   */
  private AttributeSet unsignedAttributes;

  /**
   * The specific security provider being used. 
   */
  private SecurityProvider securityProvider;
  
  /**
   * Set together with the signature value. Selects the encoding of the
   * signed attributes used for the first verification attempt and
   * suppresses the second attempt with the other encoding.
   */
  private boolean signatureExternal;
  
  /**
   * The flag indicating if the signature value is explicitly set.
   */
  private boolean signatureValueSet;

  /**
   * The algorithm identifier of the DigestEncryptionAlgorithm.
   */
  private AlgorithmID signatureAlgorithm;

  /**
   * The version of the signer info structure.
   */
  private int version;

  /**
   * The certificate identifier of the signer certificate.
   */
  private CertificateIdentifier signerIdentifier;

  /**
   * The private signing key as Java key object.
   */
  private PrivateKey privateKey;

  //~ Constructors ---------------------------------------------------

  /**
   * Create an empty SignerInfo using SHA-256 and RSA as default algorithms.
   */
  public SignerInfo() {
    initialize();
    digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
  }
  
  /**
   * Create a SignerInfo from its ASN.1 representation.
   * @param signerInfo The ASN.1 representation.
   * @exception CodingException If the signerInfo could not be decoded.
   */
  public SignerInfo(ASN1Object signerInfo)
    throws CodingException {
    // Initialization comes first because decode replaces only the attribute sets that are present;
    // absent ones stay empty instead of null.
    initialize();
    decode(signerInfo);
  }

  /**
   * Create a SignerInfo for the given signer identifier.
   * @param signerId The identifier of the certificate which is related to the 
   * signing key.
   * @param digestAlg The digest algorithm to use.
   * @param signatureAlg The signature algorithm to use.
   * @param signingKey The verification key. May be <code>null</code>.
   */
  private SignerInfo(
      CertificateIdentifier signerId, 
      AlgorithmID digestAlg, 
      AlgorithmID signatureAlg, 
      Key signingKey)
  {
    if (signerId == null) {
      throw new IllegalArgumentException("Signer ID must not be null!");
    }

    initialize();

    /* Keep version 1 if the signer is identified by issuer and serial 
     * number, use version 3 if it is identified by its SubjectKeyIdentifier */
    switch (signerId.getKeyIdType()) {
      case 0: // IssuerAndSerialNumber
        break;
      case 1: // SubjectKeyIdentifier
        version = 3;
        break;
      default:
        throw new IllegalArgumentException("Invalid signerIdentifier!"
            + " Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }

    signerIdentifier = signerId;
    
    // Four cases. With neither algorithm given, both come from the key. With only the digest
    // missing, it is derived from the signature algorithm. With only the signature algorithm
    // missing, it is chosen from key and digest. With both given, they are taken unchanged and not
    // checked against the key.
    if ((digestAlg == null) && (signatureAlg == null))
    {
      // Both algorithm fields are still null here because initialize does not set them.
      // initAlgorithms relies on that for its final defaults.
      initAlgorithms(signingKey);
    }
    /* if the digest algorithm is not known but the signature algorithm, we
     * try to determine the digest algorithm from the signature algorithm */
    else if (digestAlg == null)
    { 
      // get the digest algorithm from the signature algorithm
      digestAlgorithm = digestAlgorithmFromSignature(signingKey, signatureAlg);
      // we know the signature algorithm
      signatureAlgorithm = signatureAlg;
    }
    else if (signatureAlg == null)
    {
      digestAlgorithm = digestAlg;
      // select a signature algorithm
      signatureAlgorithm = selectSignatureAlgorithm(signingKey, digestAlg);
    }
    else
    {
      digestAlgorithm = digestAlg;
      signatureAlgorithm = signatureAlg;
    }
  }
  
  /**
   * Create a SignerInfo for a CMS signature using a private key 
   * encapsulated in a Java key. You may want to use 
   * {@link #SignerInfo(X509Certificate, AlgorithmID, AlgorithmID, PrivateKey)}
   * instead. 
   * @param signerId The identifier of the certificate which is related to the private key.
   * @param digestAlg The digest algorithm to use. May be <code>null</code>, which results 
   * in a default selection depending on the kind of private key.
   * @param signatureAlg The signature algorithm to use. May be <code>null</code>, which results in
   * a default signature algorithm depending on the kind of private key, or in the case of RSA PSS 
   * depending on the specified digest algorithm. 
   * @param signingKey The Java key which encapsulates the signing key information. 
   */
  public SignerInfo(
      CertificateIdentifier signerId,
      AlgorithmID digestAlg,
      AlgorithmID signatureAlg,
      PrivateKey signingKey)
  {
    // The chained constructor uses the key only for algorithm selection and does not keep it, so
    // the signing key is stored here.
    this(signerId, digestAlg, signatureAlg, (Key)signingKey);
    this.privateKey = signingKey;
  }

  /**
   * Create a SignerInfo for a CMS signature using a private key 
   * encapsulated in a Java key. Sets the signature algorithm depending 
   * on the type of the signingKey. You may want to use 
   * {@link #SignerInfo(X509Certificate, AlgorithmID, AlgorithmID, PrivateKey)}
   * instead. 
   * @param signerId The identifier of the certificate which is related to the private key.
   * @param digestAlg The digest algorithm to use. May be <code>null</code>.
   * @param signingKey The Java key which encapsulates the signing key information. 
   */
  public SignerInfo(
      CertificateIdentifier signerId,
      AlgorithmID digestAlg,
      PrivateKey signingKey)
  {
    this(signerId, digestAlg, null, (Key)signingKey);
    this.privateKey = signingKey;
  }

  /**
   * Create a SignerInfo for a signature using a private key and an
   * X.509 certificate which is related to the private key. 
   * @param signerCert The certificate which contains the related public key.
   * @param digestAlg The digest algorithm to use. May be <code>null</code>.
   * @param signatureAlg The signature algorithm to use. May be <code>null</code>, which results in
   * a default signature algorithm depending on the kind of private key, or in the case of RSA PSS 
   * depending on the specified digest algorithm. 
   * @param signingKey The Java key which encapsulates the signing key information. 
   */
  public SignerInfo(
	      X509Certificate signerCert,
	      AlgorithmID digestAlg,
	      AlgorithmID signatureAlg,
	      PrivateKey signingKey)
  {
	// Algorithms are chosen from the certificate's public key, not from signingKey, so key type
	// and length come from the certificate. The certificate is dereferenced before any check and
	// must not be null.
	this(new IssuerAndSerialNumber(signerCert), digestAlg, signatureAlg, 
			signerCert.getPublicKey());
	this.privateKey = signingKey;
  }

  /**
   * Create a SignerInfo for a signature using a private key and an
   * X.509 certificate which is related to the private key. 
   * @param signerCert The certificate which contains the related public key.
   * @param digestAlg The digest algorithm to use. May be <code>null</code>.
   * @param signingKey The Java key which encapsulates the signing key information. 
   */
  public SignerInfo(
	      X509Certificate signerCert,
	      AlgorithmID digestAlg,
	      PrivateKey signingKey)
  {
	// As above, the algorithms follow the certificate's public key, and the signature algorithm is
	// chosen from it.
	this(new IssuerAndSerialNumber(signerCert), digestAlg, null, 
			signerCert.getPublicKey());
	this.privateKey = signingKey;
  }

  /**
   * Chooses a digest from the key's algorithm name, compared case-insensitively, and from its
   * length. A null key or an unrecognized algorithm gives SHA-256.
   */
  private AlgorithmID selectDigestAlgorithm(Key signingKey)
  {
    AlgorithmID digestAlg = null;
    if (signingKey != null)
    {
      SecurityProvider secProvider = this.securityProvider;
      if (secProvider == null) {
        // With no provider set on this instance, the default provider is used; the same fallback
        // appears wherever a provider is needed.
        secProvider = SecurityProvider.getSecurityProvider();
      }
      String keyAlg = signingKey.getAlgorithm();
      if (keyAlg.equalsIgnoreCase("RSA"))
      {
        // if we use RSA, select the digest algorithm depending on the key length
        digestAlg = digestAlgorithmForKeyLength(signingKey);
      }
      else if (keyAlg.equalsIgnoreCase("RSASSA-PSS"))
      {
        // if we use RSA-PSS, try to get the algorithm from the PSS parameters
        digestAlg = pssDigestAlgorithm(signingKey);
      }
      else if (keyAlg.equalsIgnoreCase("DSA"))
      {
        // if we use DSA
        if (secProvider.getKeyLength(signingKey) <= 1024)
        {
          // DSA keys of up to 1024 bits use SHA-1.
          digestAlg = (AlgorithmID) AlgorithmID.sha1.clone();
        }
        else 
        {
          // key length is possibly > 1024
          // check whether DSA and SHA-256 is supported
          try
          {
            // The call only probes whether SHA256withDSA is available, and its result is
            // discarded. Any Throwable, errors included, selects SHA-1.
            secProvider.getSignature("SHA256withDSA", SecurityProvider.SIGNATURE_NONE, null);
            digestAlg = (AlgorithmID)AlgorithmID.sha256.clone();
          }
          catch (Throwable ex)
          {
            digestAlg = (AlgorithmID) AlgorithmID.sha1.clone();          
          }
        }
      }
      else if (keyAlg.equalsIgnoreCase("SHA224WITHDSA"))
      {
        // if we can create a DSA signature with SHA224
        digestAlg = (AlgorithmID) AlgorithmID.sha224.clone();
      }
      else if (keyAlg.equalsIgnoreCase("SHA256WITHDSA"))
      {
        // if we can create a DSA signature with SHA256
        digestAlg = (AlgorithmID) AlgorithmID.sha256.clone();
      }
      else if (keyAlg.equalsIgnoreCase("ECDSA") || keyAlg.equalsIgnoreCase("EC"))
      {
        // if we can create a ECDSA signature
        int keyLength = secProvider.getKeyLength(signingKey);
        // For example, a 256-bit key gives SHA-256, a 384-bit key SHA-384 and a 521-bit key
        // SHA-512.
        if (keyLength < 384)
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha256.clone();
        }
        else if (keyLength < 512)
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha384.clone();
        }
        else
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha512.clone();
        }
      }
    }
    
    /* if we were not able to determine digest or signature algorithm
     * from the given signing key, we simply choose SHA256 as default
       digest algorithm */
    if (digestAlg == null)
    {
      digestAlg = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    
    return digestAlg;
  }

  /**
   * Derives the digest from the signature algorithm. RSA identifiers without a digest defer to the
   * key, other names are matched by substring, and anything unmatched gives SHA-256.
   */
  private AlgorithmID digestAlgorithmFromSignature(Key signingKey, AlgorithmID sigAlg)
  {
    AlgorithmID digestAlg = null;
    if (sigAlg == null)
    {
      // no signature specified: select the default digest algorithm
      digestAlg = selectDigestAlgorithm(signingKey);
    }
    // PKCS#1 OID: RSA key size dependent digest algorithm
    else if (sigAlg.equals(AlgorithmID.rsaEncryption))
    {
      // rsaEncryption names no digest, so the key length decides.
      digestAlg = digestAlgorithmForKeyLength(signingKey);            
    }
    // RSASSA-PSS: digest algorithm from the key parameters
    else if (sigAlg.equals(AlgorithmID.rsassaPss))
    {
      // For RSASSA-PSS the hash comes from the key's PSS parameters, or from the key length when
      // there are none.
      digestAlg = pssDigestAlgorithm(signingKey);
    }
    else
    {
      // A name of null skips the matching and leads to the SHA-256 default.
      String sigName = sigAlg.getName();
      if (sigName != null)
      {
        // Locale.US keeps the upper-casing independent of the default locale.
        sigName = sigName.toUpperCase(Locale.US);
        // The order matters. The sized SHA names are tested before the plain "SHA" test below,
        // which matches any name containing SHA. Testing it earlier would map, for example,
        // "SHA384WITHRSA" to SHA-1.
        if (sigName.indexOf("SHA256") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha256.clone();
        }
        else if (sigName.indexOf("SHA512") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha512.clone();          
        }
        else if (sigName.indexOf("SHA384") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha384.clone();          
        }
        else if (sigName.indexOf("SHA224") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha224.clone();          
        }
        else if ((sigName.indexOf("SHA1") != -1) || (sigName.indexOf("SHA") != -1))
        {
          digestAlg = (AlgorithmID) AlgorithmID.sha1.clone();          
        }
        else if (sigName.indexOf("RIPEMD160") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.ripeMd160.clone();          
        }
        else if (sigName.indexOf("RIPEMD128") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.ripeMd128.clone();          
        }
        else if (sigName.indexOf("WHIRLPOOL") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.whirlpool.clone();
        }
        else if (sigName.indexOf("MD5") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.md5.clone();          
        }
        else if (sigName.indexOf("MD2") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.md2.clone();          
        }
        else if (sigName.indexOf("MD4") != -1)
        {
          digestAlg = (AlgorithmID) AlgorithmID.md4.clone();          
        }       
      }      
    }
    
    /* if the digest algorithm could still not be determined, just use SHA256 */
    if (digestAlg == null)
    {
      digestAlg = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    
    return digestAlg;
  }
  
  
  /**
   * Thresholds in bits: 2048 and 3072 give SHA-256, 4096 gives SHA-384, 8192 gives SHA-512.
   */
  private final AlgorithmID digestAlgorithmForKeyLength(Key signingKey)
  {
    SecurityProvider secProvider = this.securityProvider;
    if (secProvider == null) {
      secProvider = SecurityProvider.getSecurityProvider();
    }
    int keyLength = secProvider.getKeyLength(signingKey);
    AlgorithmID digestAlg;
    if (keyLength <= 3072)
    {
      digestAlg = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    else if (keyLength <= 7680)
    {
      digestAlg = (AlgorithmID) AlgorithmID.sha384.clone();
    }
    else
    {
      digestAlg = (AlgorithmID) AlgorithmID.sha512.clone();
    }
    return digestAlg;
  }
  
  /**
   * Chooses a signature algorithm matching the key type and the digest. A null key or an
   * unrecognized key algorithm gives rsaEncryption.
   */
  private AlgorithmID selectSignatureAlgorithm(Key signingKey, AlgorithmID digestAlg)
  {
    AlgorithmID signatureAlg = null;
    if (signingKey == null)
    {
      // we simply choose the PKCS1 v1.5 algorithm identifier
      signatureAlg = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }
    else
    {
      String keyAlg = signingKey.getAlgorithm();
      // RSA PKCS1 v1.5
      if (keyAlg.equalsIgnoreCase("RSA"))
      {
        signatureAlg = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      }
      // RSA PSS
      else if (keyAlg.equalsIgnoreCase("RSASSA-PSS"))
      {
        signatureAlg = (AlgorithmID) AlgorithmID.rsassaPss.clone();
      }
      // DSA
      else if (keyAlg.equalsIgnoreCase("DSA"))
      { 
        if (digestAlg.equals(AlgorithmID.sha) || digestAlg.equals(AlgorithmID.sha1)) 
        {
          signatureAlg = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
        }
        else if (digestAlg.equals(AlgorithmID.sha224)) 
        {
          signatureAlg = (AlgorithmID) AlgorithmID.dsaWithSHA224.clone();
        }
        else if (digestAlg.equals(AlgorithmID.sha256))
        {
          signatureAlg = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
        }
      }
      // ECDSA
      else if (keyAlg.equalsIgnoreCase("ECDSA") || keyAlg.equalsIgnoreCase("EC"))
      { 
        if (digestAlg.equals(AlgorithmID.sha) || digestAlg.equals(AlgorithmID.sha1)) 
        {
          signatureAlg = (AlgorithmID) AlgorithmID.ecdsa_With_SHA1.clone();
        }
        else if (digestAlg.equals(AlgorithmID.sha224)) 
        {
          signatureAlg = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA224.clone();
        }
        else if (digestAlg.equals(AlgorithmID.sha256))
        {
          signatureAlg = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256.clone();
        }
        else if (digestAlg.equals(AlgorithmID.sha384))
        {
          signatureAlg = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384.clone();          
        }
        else if (digestAlg.equals(AlgorithmID.sha512))
        {
          signatureAlg = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512.clone();          
        }
      }
      // fallback: RSA PKCS1 V1.5
      else
      {
        signatureAlg = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      }
    }
    return signatureAlg;
  }

  /**
   * Determine the digest algorithm for a RSA-PSS key.
   * @param signingKey The signing key.
   * @return The hash algorithm of the PSS parameters specified in the key, or
   * a key length dependent digest algorithm if the key has no such parameters.
   */
  private final AlgorithmID pssDigestAlgorithm(Key signingKey)
  {
	AlgorithmID digestAlg = null;
	try
	{
	  RSAPssParameterSpec pssParams = null;
	  // The key may be private, when passed for signing, or public, when taken from the signer
	  // certificate.
	  if (signingKey instanceof PrivateKey)
	  {
	    // RSA PSS key
	    RSAPrivateKey sk = Util.getRSAPrivateKey(signingKey);
	    if (sk instanceof RSAPssPrivateKey)
	    {
	      pssParams = (RSAPssParameterSpec) ((RSAPssPrivateKey) sk).getParams();
	    }
	  }
	  else if (signingKey instanceof PublicKey)
	  {
	    // RSA PSS key
		RSAPublicKey vk = Util.getRSAPublicKey(signingKey);
		if (vk instanceof RSAPssPublicKey)
	    {
	      pssParams = (RSAPssParameterSpec) ((RSAPssPublicKey) vk).getParams();
	    }
	  }
	  
	  if (pssParams != null)
	  {
	    digestAlg = pssParams.getHashAlgorithm();
	  }
	}
	catch (Exception ex)
	{
      // Any failure while reading the parameters is treated like a key without parameters.
      if (debug) {
        System.err.println("Error parsing RSA-PSS key: " + ex.toString());
      }
      digestAlg = null;
	}
	// For example, a 2048-bit PSS key without parameters, or one whose parameters could not be
	// read, gives SHA-256.
	return (digestAlg != null) ? digestAlg : digestAlgorithmForKeyLength(signingKey);
  }
  
  /**
   * Initializes this SignerInfo.
   */
  private void initialize() {
    // The algorithm fields are left untouched here; callers set them afterwards.
    version = 1;
    signatureExternal = false;
    signedAttributes = new AttributeSet();
    unsignedAttributes = new AttributeSet();
  }

  /**
   * Sets digest and signature algorithm together so the pair always fits the key type.
   */
  private void initAlgorithms(Key signingKey)
  {
    // default initialization
    if (signingKey != null)
    {
      SecurityProvider secProvider = this.securityProvider;
      if (secProvider == null) {
        secProvider = SecurityProvider.getSecurityProvider();
      }
      String keyAlg = signingKey.getAlgorithm();
      if (keyAlg.equalsIgnoreCase("RSA"))
      {
        signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
        digestAlgorithm = digestAlgorithmForKeyLength(signingKey);
      }
      else if (keyAlg.equalsIgnoreCase("RSASSA-PSS"))
      {
        signatureAlgorithm = (AlgorithmID) AlgorithmID.rsassaPss.clone();
        digestAlgorithm = pssDigestAlgorithm(signingKey);
      }
      else if (keyAlg.equalsIgnoreCase("DSA"))
      {
        // if we use DSA
        if (secProvider.getKeyLength(signingKey) <= 1024)
        {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();          
          signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
        }
        else
        {
          // key length is possibly > 1024
          // check whether DSA and SHA-256 is supported
          try
          {
            secProvider.getSignature("SHA256withDSA", SecurityProvider.SIGNATURE_NONE, null);
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
            signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA256.clone();
          }
          catch (Throwable ex)
          {
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();          
            signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
          }
        }
      }
      else if (keyAlg.equalsIgnoreCase("SHA224WITHDSA"))
      {
        // if we can create a DSA signature with SHA224
        digestAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
        signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA224.clone();
      }
      else if (keyAlg.equalsIgnoreCase("SHA256WITHDSA"))
      {
        // if we can create a DSA signature with SHA256
        digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
      }
      else if (keyAlg.equalsIgnoreCase("ECDSA") || keyAlg.equalsIgnoreCase("EC"))
      {
        // if we can create a ECDSA signature
        int keyLength = secProvider.getKeyLength(signingKey);
        // For example, a 256-bit key gives SHA-256, a 384-bit key SHA-384 and a 521-bit key
        // SHA-512, each with the matching ECDSA identifier.
        if (keyLength <= 256)
        {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
          signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256.clone();
        }
        else if (keyLength <= 384)
        {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
          signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384.clone();
        }
        else
        {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
          signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512.clone();
        }
      }
    }
    // Reached with a null key or an unrecognized key algorithm.
    if (digestAlgorithm == null)
    {
      digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    if (signatureAlgorithm == null)
    {
      signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }
  }

  //~ Methods --------------------------------------------------------
 
  /**
   * Create the signature value. This does nothing if the signature value was
   * set via {@link #setSignatureValue(byte[])} or if it was calculated
   * previously, except checking that a present set of signed attributes
   * includes the message digest. 
   */
  void calculateSignature() throws CMSException {
    // The signature is computed only while no value is present. An existing value, whether
    // supplied from outside or computed earlier, is kept as it is and only checked against the
    // signed attributes.
    if (signatureValue == null) {
      try
      {
        // use the security provider to sign
        SecurityProvider secProvider = this.securityProvider;
        if (secProvider == null) {
          secProvider = SecurityProvider.getSecurityProvider();
        }
        
        // digest the content
        byte[] messageDigest = content.getMessageDigest(digestAlgorithm);
        
        // Without signed attributes the signature covers the content digest directly.
        if (signedAttributes.size() == 0)
        {
          // sign the hash without signedAttributes
          signatureValue = secProvider.calculateSignatureFromHash(
              signatureAlgorithm, digestAlgorithm, privateKey, messageDigest);          
        }
        else
        {
          // add the message digest attribute                  
          Utils.addMessageDigestAttribute(signedAttributes, messageDigest);
          
          // encode the signed attributes using the DER for the signature
          byte[] binSignedAttrs = DerCoder.encode(signedAttributes.toAsn1SET(true));
          // Going through setSignatureValue marks the value as external, so verification tries the
          // DER encoding first. The branch without attributes assigns the field directly and
          // leaves that flag unchanged.
          setSignatureValue(secProvider.calculateSignatureFromSignedAttributes(
              signatureAlgorithm, digestAlgorithm, privateKey, binSignedAttrs));          
        }
        // a computed value is not explicitly set, so changes to the signed attributes clear it
        signatureValueSet = false;
      } catch (Exception ex) {
        // Any failure is reduced to a CMSException carrying only the text of the cause, including
        // a missing key or an unsupported algorithm.
        throw new CMSException(
          "Unable to calculate signature: " + ex.toString());
      }
    }
    else
    {
      // ensure that if signed attributes are present the MessageDigest attribute is included
      if ((signedAttributes.size() > 0) && (signedAttributes.getAttribute(CMSMessageDigest.oid) == null))
      {
        // A value supplied from outside together with signed attributes is accepted only if the
        // MessageDigest attribute is among them.
        throw new CMSException("Message digest not included in signed attributes!");
      } 
    }
  }
  
  /**
   * Set the content of this signer info.
   * @param content The content used to calculate the message digest.
   */
  void setContent(DigestContentStream content)
  {
    this.content = content;
  }

  /**
   * Add an authenticated attribute to the signerInfo.
   */
  public void addSignedAttribute(Attribute attribute) {
    // Changing the signed attributes invalidates a computed signature, so it is cleared unless the
    // value was set explicitly.
    signedAttributes.addAttribute(attribute);
    // reset the signature value as this is now invalid and recomputed on demand
    if (!signatureValueSet)
    {
      signatureValue = null;
    }
  }

  /**
   * Add an array of authenticated attributes to the signerInfo.
   */
  public void addSignedAttributes(Attribute[] attributes) {
    signedAttributes.addAttributes(attributes);
    // reset the signature value as this is now invalid and recomputed on demand
    if (!signatureValueSet)
    {
      signatureValue = null;
    }
  }

  /**
   * Add an unauthenticated attribute to the signerInfo.
   */
  public void addUnSignedAttribute(Attribute attribute) {
    // Unsigned attributes are not covered by the signature, so the signature value is kept.
    unsignedAttributes.addAttribute(attribute);
  }

  /**
   * Add an array of unauthenticated attributes to the signerInfo.
   */
  public void addUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes.addAttributes(attributes);
  }
  
  boolean isSignatureValueSet()
  {
    return signatureValueSet;
  }

  /**
   * Decode the ASN1 representation of a signerInfo.
   * @param signerInfo The ASN1 object with the SignerInfo.
   * @exception CodingException If an error occurs while parsing
   * the signerInfo.
   */
  @Override
  public void decode(ASN1Object signerInfo) throws CodingException {
    try {
      int nextElementIdx = 0;
     
      // first read the first element, as this specifies the CMS version used
      version = ((BigInteger) signerInfo.getComponentAt(nextElementIdx).getValue()).intValue();
      nextElementIdx++;

      // get the signer identifier
      signerIdentifier = new CertificateIdentifierChoice(signerInfo.getComponentAt(nextElementIdx)).getIdentifier();
      nextElementIdx++;
      
      digestAlgorithm = new CMSAlgorithmID(signerInfo.getComponentAt(nextElementIdx));
      nextElementIdx++;

      // try if there are signed attributes
      ASN1Object tmp = signerInfo.getComponentAt(nextElementIdx);
      // Any context-specific element in this position is taken as the signed attributes. The
      // IMPLICIT [0] tag hides the SET type, so it has to be forced before the value can be read
      // as a SET.
      if (tmp.isA(ASN.CON_SPEC)) {
        ((CON_SPEC) tmp).forceImplicitlyTagged(ASN.SET);

        signedAttributes = new AttributeSet((ASN1Object) tmp.getValue());
        nextElementIdx++;
      }
      
      signatureAlgorithm = new AlgorithmID(signerInfo.getComponentAt(nextElementIdx));
      nextElementIdx++;

      // Decoding leaves signatureValueSet and signatureExternal false. Verification therefore
      // starts with the encoding for false and falls back to DER.
      signatureValue =
        (byte[]) signerInfo.getComponentAt(nextElementIdx).getValue();
      nextElementIdx++;

      // further elements are unsigned attributes
      if (nextElementIdx < signerInfo.countComponents()) {
        // Any component after the signature value is taken as the [1] unsigned attributes. An
        // element of another kind fails the cast and surfaces as a CodingException.
        CON_SPEC attrSpec = (CON_SPEC) signerInfo.getComponentAt(nextElementIdx);
        attrSpec.forceImplicitlyTagged(ASN.SET);
        unsignedAttributes = new AttributeSet((ASN1Object) attrSpec.getValue());
      }
    } catch (Exception ex) {
      // Every decoding failure, including cast and index errors on malformed input, is reported as
      // a CodingException with only the text of the cause.
      throw new CodingException(ex.toString());
    }
  }

  /**
   * Get the digest of the content which was used in the
   * signature computation.
   * @exception CMSException If the digest could not be calculated (e.g. if the corresponding
   * content stream was not set).
   */
  public byte[] getDigest() throws CMSException
  {
    try
    {
      // A missing content also ends up here as a CMSException.
      return content.getMessageDigest(digestAlgorithm);
    }
    catch (Exception ex)
    {
      throw new CMSException("Cannot calculate the digest on the content: " + ex.getMessage());
    }
  }
  
  /**
   * Get the digest algorithm of the signerInfo.
   * @return The corresponding AlgorithmID.
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Get the specific security provider being used with this SignerInfo. 
   * May be <code>null</code>.
   * @return The security provider or <code>null</code>.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Get the signature algorithm of the signerInfo.
   * @return The corresponding AlgorithmID.
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Get the signature value.
   * @return The signature value as byte array.
   */
  public byte[] getSignatureValue() 
  {
    return signatureValue;
  }

  /**
   * Get the signed attribute with the given oid.
   * @return The signed attribute with the given oid
   * or <code>null</code> if there is no such attribute included.
   */
  public Attribute getSignedAttribute(ObjectID oid) {
    return signedAttributes.getAttribute(oid);
  }
  
  /**
   * Get the attribute value of the signed attribute with the given oid. 
   * @param oid The oid of the signed attribute.
   * @return The attribute value of the signed attribute with the given oid
   * or <code>null</code> if there is no such attribute included.
   * @exception CMSException If the attribute was found but could not be decoded.
   */
  public AttributeValue getSignedAttributeValue(ObjectID oid) throws CMSException
  {
    AttributeValue result = null;
    Attribute attr = getSignedAttribute(oid);
    if (attr != null)
    {
      try 
      {
        result = attr.getAttributeValue();        
        // resolve any unknown attribute values
        if (result instanceof UnknownAttributeValue) {
          result = AttributeSet.resolveAttributeValue((UnknownAttributeValue)result);
        }
      }
      catch (CodingException ex)
      {
        throw new CMSException("Cannot decode attribute " + oid.getName() + ": " + ex.getMessage());
      }
    }
    return result;
  }

  /**
   * Get all signed attributes of this signerInfo.
   * @return The signed attributes of the signerInfo.
   */
  public Attribute[] getSignedAttributes() {
    return signedAttributes.toArray();
  }

  /**
   * Get the signed attributes of this signerInfo which are identified 
   * by the given oid.
   * @return The signed attributes of the signerInfo
   * which are identified by the given oid or an empty array if no such
   * attributes exist.
   */
  public Attribute[] getSignedAttributes(ObjectID oid) {
    return signedAttributes.getAttributes(oid);
  }
 
  /**
   * Get the signed digest, that is the contents of the <em>MessageDigest</em>
   * attribute.
   * @return the signed digest.
   * @exception CMSException If there are no signed attributes, no MessageDigest
   * attribute is included or the signed digest could not be extracted.
   */
  public byte[] getSignedDigest()
    throws CMSException {
    // The signed digest only exists inside the signed attributes, so an empty set is an error
    // rather than null.
    if (signedAttributes.size() == 0)
    {
      throw new CMSException("No signed attributes included!");
    }
    else
    {
      try
      {
        AttributeValue attributeValue = getSignedAttributeValue(CMSMessageDigest.oid);
        if (attributeValue == null)
        {
          throw new CMSException("MessageDigest not included in signed attributes!");
        }
        // A value not already decoded as CMSMessageDigest is parsed from its ASN.1 form.
        CMSMessageDigest messageDigest = (attributeValue instanceof CMSMessageDigest) ?
            (CMSMessageDigest)attributeValue : new CMSMessageDigest(attributeValue.toASN1Object());
        return messageDigest.getDigest();
      }
      catch (CodingException ce)
      {
        throw new CMSException("Error parsing MessageDigest attribute: " + ce.toString());
      }
    }
  }

  /**
   * Get the CertificateIdentifier of the signer certificate.
   * @return The CertificateIdentifier of the signer certificate.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier;
  }

  /**
   * Get the ESS SigningCertificate attribute from the signed attributes
   * if this signerInfo contains such an attribute.
   * If no SigningCertificate attribute is available, <code>null</code>
   * is returned.
   * @exception CMSException If the SigningCertificate attribute could not be parsed
   * or signerInfo contains more than only one SigningCertificate attribute.
   * @see iaik.cms.SignerInfo
   */
  public SigningCertificate getSigningCertificateAttribute()
    throws CMSException {
    SigningCertificate signingCertificate = null;
    Attribute[] signingCertificateAttributes = getSignedAttributes(ObjectID.signingCertificate);
    try {
      // No matching attribute gives null. More than one attribute, or an attribute with zero or
      // several values, is rejected.
      if ((signingCertificateAttributes != null) && (signingCertificateAttributes.length > 0)) {
        if (signingCertificateAttributes.length > 1) {
          throw new CMSException("SignerInfo contains more than only one SigningCertificate attributes!");
        }
        else {
          AttributeValue[] signingCertificateAttributeValues = signingCertificateAttributes[0].getAttributeValues();
          // An attribute whose value array is null also results in null.
          if (signingCertificateAttributeValues != null) {
        	int numberOfValues = signingCertificateAttributeValues.length;
        	if (numberOfValues == 0)
        	{
        	  throw new CMSException("SigningCertificate attribute must not be empty!");
        	}
        	else if (numberOfValues > 1)
        	{
        	  throw new CMSException("SigningCertificate attribute contains more than only one value!");
        	}
            // only take the first value, since only one value exists
            AttributeValue value = signingCertificateAttributeValues[0];
            if (value instanceof SigningCertificate)
            {
              signingCertificate = (SigningCertificate)value;
            } 
            else
            {
              signingCertificate = new SigningCertificate(value.toASN1Object());
            }
            // The provider of this SignerInfo is passed on and may be null.
            signingCertificate.setSecurityProvider(this.securityProvider);
          }
        }
      }
      return signingCertificate;
    }catch (CodingException ce) {
        throw new CMSException("Error when parsing SigningCertificate attribute: " + ce.getMessage());
    }
  }
  
  /**
   * Get the ESS SigningCertificateV2 attribute from the signed attributes
   * of this signerInfo.
   * If no SigningCertificateV2 attribute is available, <code>null</code>
   * is returned.
   * @exception CMSException If the SigningCertificateV2 attribute could not be parsed
   * or the signerInfo contains more than only one SigningCertificateV2 attribute.
   * @see iaik.cms.SignerInfo
   */
  public SigningCertificateV2 getSigningCertificateV2Attribute()
    throws CMSException {
    SigningCertificateV2 signingCertificateV2 = null;
    Attribute[] signingCertificateAttributes = getSignedAttributes(SigningCertificateV2.oid);
    try {
      if ((signingCertificateAttributes != null) && (signingCertificateAttributes.length > 0)) {
        if (signingCertificateAttributes.length > 1) {
          throw new CMSException("SignerInfo contains more than only one SigningCertificateV2 attributes!");
        }
        else {
          AttributeValue[] signingCertificateAttributeValues = signingCertificateAttributes[0].getAttributeValues();
          // Same rules as for SigningCertificate: exactly one attribute with exactly one value,
          // otherwise null or an exception.
          if (signingCertificateAttributeValues != null) {
        	int numberOfValues = signingCertificateAttributeValues.length;
        	if (numberOfValues == 0)
        	{
        	  throw new CMSException("SigningCertificateV2 attribute must not be empty!");
        	}
        	else if (numberOfValues > 1)
        	{
        	  throw new CMSException("SigningCertificateV2 attribute contains more than only one value!");
        	}
            // only take the first value, since only one value exists
            AttributeValue value = signingCertificateAttributeValues[0];
            if (value instanceof SigningCertificateV2)
            {
              signingCertificateV2 = (SigningCertificateV2)value;
            } 
            else
            {
              signingCertificateV2 = new SigningCertificateV2(value.toASN1Object());
            }
            signingCertificateV2.setSecurityProvider(this.securityProvider);
          }
        }
      }
      return signingCertificateV2;
    }catch (CodingException ce) {
        throw new CMSException("Error when parsing SigningCertificateV2 attribute: " + ce.getMessage());
    }
  }

  /**
   * Get the unauthenticated attribute with the given oid.
   * @param oid The identifier of the unsigned attribute.
   * @return The attribute with the given oid
   * or <code>null</code> if there is no such attribute included.
   */
  public Attribute getUnsignedAttribute(ObjectID oid) {
    return unsignedAttributes.getAttribute(oid);
  }

  /**
   * Get the attribute value of the unsigned attribute with the given oid. 
   * @param oid The oid of the unsigned attribute.
   * @return The attribute value of the unsigned attribute with the given oid
   * or <code>null</code> if there is no such attribute included.
   * @exception CMSException If the attribute was found but could not be decoded.
   */
  public AttributeValue getUnsignedAttributeValue(ObjectID oid) throws CMSException
  {
    AttributeValue result = null;
    Attribute attr = getUnsignedAttribute(oid);
    if (attr != null)
    {
      try 
      {
        result = attr.getAttributeValue();        
        // resolve any unknown attribute values
        if (result instanceof UnknownAttributeValue) {
          result = AttributeSet.resolveAttributeValue((UnknownAttributeValue)result);
        }
      }
      catch (CodingException ex)
      {
        throw new CMSException("Cannot decode attribute " + oid.getName() + ": " + ex.getMessage());
      }
    }
    return result;
  }
  
  /**
   * Get all unsigned attributes of this signerInfo.
   * @return The unsigned attributes of the signerInfo.
   */
  public Attribute[] getUnsignedAttributes() {
    return unsignedAttributes.toArray();
  }

  /**
   * Get the unsigned attributes of this signerInfo which are identified by the given oid.
   * @return The unsigned attributes of the signerInfo
   * which are identified by the given oid or an empty array if no such
   * attributes exist.
   */
  public Attribute[] getUnsignedAttributes(ObjectID oid) {
    return unsignedAttributes.getAttributes(oid);
  }

  /**
   * Get the version of the signerInfo.
   * @return The version of this signerInfo.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Checks whether the given certificate is the certificate
   * which is identified by this signerInfo.
   * If signedAttributes are present, this method determines this by checking
   * the optional included SigningCertifcate or SigningCertificateV2 attribute
   * if present. Else only the included signerIdentifier is checked.
   * @param signerCert The certificate which should be checked for being
   * the right signer certificate.
   * @return <code>true</code> If the given certificate is the certificate
   * which is identified by this signerInfo, else <code>false</code>.
   * @throws CMSException if the {@link SigningCertificate} or {@link SigningCertificateV2}
   * attributes contain unsupported algorithms or the attributes could not be parsed.
   */
  public boolean isSignerCertificate(X509Certificate signerCert) throws CMSException
  {
    
    // The signer identifier must match first; the signing certificate attributes can only turn a
    // match into a mismatch, never the reverse.
    boolean isSignerCert = signerIdentifier.identifiesCert(signerCert);
    // If the given certificate is identified by the signer identifier, 
    // further check if there is a signing-certificate attribute included
    if (isSignerCert)
    {
      // only check if there are signed attributes
      if (signedAttributes.size() == 0) 
      { 
        // Without signed attributes there can be no signing certificate attribute, so the
        // identifier alone decides.
        return isSignerCert; 
      }

      // determine a signing certificate attribute if there is one
      SigningCertificate signingCertificate = getSigningCertificateAttribute(); 
      SigningCertificateV2 signingCertificateV2 = getSigningCertificateV2Attribute();
      
      // Neither attribute present: the identifier match stands.
      if ((signingCertificate == null) && (signingCertificateV2 == null))
      {
    	// No signing certificate attribute included, we maintain isSignerCert = true 
    	return isSignerCert;
      }

      try 
      {
    	// If only one attribute is included, this counts, otherwise
    	// both signing certificate attributes must match.
    	boolean validSCattr = true;
    	boolean validSCattrV2 = true;
    	
    	if (signingCertificate != null)
    	{
    	  validSCattr = signingCertificate.isSignerCertificate(signerCert);
    	}

        // The V2 attribute is not evaluated once the V1 attribute fails. With both present both
        // must match; with only one present that one decides.
        if (validSCattr)
        {
          if (signingCertificateV2 != null)
          {
          	validSCattrV2 = signingCertificateV2.isSignerCertificate(signerCert);
          }
          return validSCattr && validSCattrV2;
        }
        
        return false;
      }
      catch (NoSuchAlgorithmException ex)
      {
        // Raised when the certificate hash algorithm named in an attribute is not available.
        throw new CMSException("Cannot check included SigningCertificate attribute: Algorithm not supported: " 
            + ex.toString());
      }
    }
    return isSignerCert;
  }

  /**
   * Remove the signed attribute with the given oid.
   * @param oid The oid if the signed attribute which shall be removed.
   */
  public void removeSignedAttribute(ObjectID oid) {
    // A null oid is ignored.
    if (oid != null)
    {
      signedAttributes.removeAttribute(oid);
      // reset the signature value as this is now invalid and recomputed on demand
      if (!signatureValueSet)
      {
        signatureValue = null;
      }
    }
  }

  /**
   * Remove the unauthenticated attribute with the given oid.
   * @param oid The oid of the unsigned attribute which shall be removed.
   */
  public void removeUnSignedAttribute(ObjectID oid) {
    if (oid != null)
    {
      unsignedAttributes.removeAttribute(oid);
    }
  }

  /**
   * Set the signature value.
   * @param signatureValue the signed digest.
   */
  public void setEncryptedDigest(byte[] signatureValue) {
    // Same as setSignatureValue, including setting both flags.
    setSignatureValue(signatureValue);
  }
  
  /**
   * Set the specific security provider to use for this signerInfo. 
   * May be <code>null</code>.
   * @param secProv The security provider or <code>null</code>.
   */
  public void setSecurityProvider(SecurityProvider secProv) {
    this.securityProvider = secProv;
  }

  /**
   * Set the signature value (i.e. the signed digest value).
   * @param signatureValue The signed digest as byte array. If this is <code>null</code>,
   * the signature value will be (re)calculated when encoding the object.
   */
  public void setSignatureValue(byte[] signatureValue) {
    // A null value is recomputed on encoding. signatureExternal stays true, so the recomputed value
    // again counts as external.
    this.signatureValue = signatureValue;
    this.signatureValueSet = true;
    this.signatureExternal = true;
  }

  /**
   * Replace the authenticated attributes of the signerInfo by the given array.
   */
  public void setSignedAttributes(Attribute[] attributes) {
    signedAttributes.clearAll();
    // The old signed attributes are cleared before the new ones are added, so nothing from the
    // previous set remains.
    signedAttributes.addAttributes(attributes);
    // reset the signature value as this is now invalid and recomputed on demand
    if (!signatureValueSet)
    {
      signatureValue = null;
    }
  }

  /**
   * Replace the unauthenticated attributes of the signerInfo by the given array.
   */
  public void setUnsignedAttributes(Attribute[] attributes) {
    // The old unsigned attributes are cleared before the new ones are added; the signature value
    // is unaffected.
    unsignedAttributes.clearAll();
    unsignedAttributes.addAttributes(attributes);
  }
  
  /**
   * Get the ASN1 object representation of the signerInfo.
   * @return The ASN1 representation.
   * @exception CodingException If the signerInfo could not be encoded or
   * the signature could not be calculated.
   */
  @Override
  public ASN1Object toASN1Object() throws CodingException
  {
    ConstructedType signerInfo = new SEQUENCE();
    try
    {
      // first write version
      signerInfo.addComponent(new INTEGER(version));
      
      // write identifier of signer cert
      signerInfo.addComponent(new CertificateIdentifierChoice(signerIdentifier).toASN1Object());
      
      // write the digest algorithm
      signerInfo.addComponent(digestAlgorithm.toASN1Object());
      
      // For signer infos we have to produce at least the signature value
      calculateSignature();
      
      // write signed attributes if exists
      if (signedAttributes.size() > 0) {
        // calculateSignature has already added the MessageDigest attribute, and toAsn1SET(true)
        // gives the same encoding that was signed.
        SET authAttributes = signedAttributes.toAsn1SET(true);
        signerInfo.addComponent(new CON_SPEC(0, authAttributes, true));
      }
      // add the signature algorithm:
      // DSA (but not ECDSA) signature algorithms are written without parameters,
      // all other signature algorithms with their parameters
      boolean writeSignatureAlgorithmParameters = true;
      // The decision depends on the implementation name, not on the OID.
      String signatureAlgName = signatureAlgorithm.getImplementationName();
      if (signatureAlgName != null)
      {
        // convert the algorithm name to upper case        
        String cryptImpl = signatureAlgName.toUpperCase(Locale.US);          
        /*
         * use also algorithms with Digest like SHA1WithDSA, NONEWithDSA,
         * RIPEMD160WithDSA
         */
        if (cryptImpl.indexOf("DSA") != -1 && cryptImpl.indexOf("ECDSA") == -1)  
        {
          // The ECDSA test is needed because every ECDSA name also contains "DSA".
          writeSignatureAlgorithmParameters = false;
        }
      }
      // setParameter(null) changes the stored signature algorithm, so getSignatureAlgorithm
      // returns it without parameters after encoding.
      if (!writeSignatureAlgorithmParameters)
      {
        // set or reset parameter
        signatureAlgorithm.setParameter(null);
        signerInfo.addComponent(signatureAlgorithm.toASN1Object(false));
      }
      else
      {
        // write parameters as well
        signerInfo.addComponent(signatureAlgorithm.toASN1Object());  
      }       
      // add the signature value
      signerInfo.addComponent(new OCTET_STRING(signatureValue));
      // write unsigned attributes if exists
      if (unsignedAttributes.size() > 0) {
        SET unauthAttributes = unsignedAttributes.toAsn1SET(true);
        signerInfo.addComponent(new CON_SPEC(1, unauthAttributes, true));
      }
    }
    catch (Exception ex) {
      // Signing failures raised by calculateSignature also end up here as a CodingException.
      throw new CodingException(ex.toString());
    }
    return signerInfo;
  }

  /**
   * Return a string representation of the signerInfo.
   * @return The string representation of this signerInfo.
   */
  @Override
  public String toString()
  {
    return toString(false);
  }
  
  /**
   * Return a string representation of the signerInfo.
   * @param shortForm Not used.
   * @return The string representation of this signerInfo.
   */
  public String toString(boolean shortForm)
  {
    StringBuffer b = new StringBuffer();
    b.append("Version: " + version + "\n");
    b.append("SignerID: {\n");
    Utils.printIndented(signerIdentifier.toString(), true, b);
    b.append("\n}\n");
    b.append("DigestAlgorithm: " + digestAlgorithm + "\n");
    b.append("SignatureAlgorithm: " + signatureAlgorithm + "\n");
    b.append("SignatureValue: ");
    if (signatureValue != null)
    {
      // Only the length and a short prefix of the signature value are printed.
      b.append(signatureValue.length).append(" Bytes [")
       .append(Util.toString(signatureValue, 0, 5)).append("...]");
    }
    b.append("\n");
    b.append("Signed Attributes: {\n");
    if (signedAttributes.size() > 0)
    {
      Utils.printIndented(signedAttributes.toString(), true, b);
    }
    b.append("\n}\n");
    b.append("Unsigned Attributes: {\n");
    if (unsignedAttributes.size() > 0)
    {
      Utils.printIndented(unsignedAttributes.toString(), true, b);
    }
    b.append("\n}\n");
    return b.toString();
  }

  /**
   * Verify the signature of this SignerInfo with the specified key.
   *
   * @param publicKey  The public key of the signer.
   * @return true if the signature is valid, else false.
   * @exception CMSSignatureException If the digest could not be calculated or the signature cannot be verified.
   */
  public boolean verifySignature(final PublicKey publicKey)
      throws CMSSignatureException {
    byte[] digest;
    try
    {
      // The content must have been set through setContent.
      digest = content.getMessageDigest(digestAlgorithm);
    }
    catch (NoSuchAlgorithmException ex)
    {
      /* indicate with a CMSSignatureException that no signature verification was possible */
      throw new CMSSignatureException("Digest algorithm not available: " + ex.getMessage(), ex, signerIdentifier);
    }
    catch (CMSRuntimeException ex)
    {
      throw new CMSSignatureException("Error calculating digest for algorithm "
          + digestAlgorithm.getAlgorithm().getName() + ": " + ex.getMessage(), ex, signerIdentifier);
    }
    // The digest is computed here with this SignerInfo's digest algorithm and then checked by the
    // overload below.
    return verifySignature(digest, publicKey);
  }
  
  /**
   * Verify the signature of this SignerInfo with the specified key.
   *
   * @param digest The digest of the content.
   * @param publicKey  The public key of the signer.
   * @return true if the signature is valid, else false.
   * @exception CMSSignatureException If the signature cannot be verified. If the first verification
   * attempt fails with an exception, this exception is maintained and thrown if the second attempt
   * fails with an error other than a signature exception.
   */
  public boolean verifySignature(final byte[] digest, final PublicKey publicKey)
    throws CMSSignatureException
  {
    CMSSignatureException certVerificationException = null;
    
    try 
    {      
      // use the default provider if none is set
      SecurityProvider secProvider = this.securityProvider;
      if (secProvider == null) {
        secProvider = SecurityProvider.getSecurityProvider();
      }
            
      // With signed attributes the checks run in a fixed order: content type, then content digest,
      // then the signature over the encoded attribute set.
      if (signedAttributes.size() > 0)
      {
        // check whether the content type attribute in the signerinfo fits
        boolean isSignatureValid = false;
        AttributeValue attribute = getSignedAttributeValue(CMSContentType.oid);
        CMSContentType contentType = (attribute != null) ?
            ((attribute instanceof CMSContentType) ? 
                (CMSContentType)attribute : new CMSContentType(attribute.toASN1Object())) : null;
        // compare the contentType attribute
        if ((contentType != null) && !contentType.get().equals(((SignedDataStream)content).getEncapsulatedContentType()))
        {
          throw new InvalidContentTypeException();          
        }
        else
        {
          // get the encapsulated content digest
          byte[] hash = getSignedDigest();
          // compare both messsage digests
          if (!CryptoUtils.equalsBlock(digest, hash)) 
          {
            // The recomputed content digest must equal the one in the MessageDigest attribute
            // before the signature itself is checked.
            throw new InvalidContentHashException();
          }
        }
        
        // The first attempt uses the encoding selected by signatureExternal. A decoded SignerInfo
        // has it false, while one signed or given a value here has it true.
        try {          
          // first attempt: encoding of the signed attributes selected by the signatureExternal flag
          isSignatureValid = secProvider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, 
              publicKey, DerCoder.encode(signedAttributes.toAsn1SET(signatureExternal)), signatureValue); 
        }
        catch (java.security.SignatureException certException)
        {
          // remember the exception; it is rethrown if the second attempt fails with another error
          certVerificationException = new CMSSignatureException(certException, signerIdentifier);
        }
        // if the first attempt did not succeed and the signature value was not set 
        // explicitly, retry with the other encoding of the signed attributes
        if (!isSignatureValid && !signatureExternal)
        {
          // The retry uses toAsn1SET(true), the same DER encoding calculateSignature signs. It is
          // skipped when signatureExternal is set, because the first attempt already used that
          // encoding.
          isSignatureValid = secProvider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, 
              publicKey, DerCoder.encode(signedAttributes.toAsn1SET(true)), signatureValue);
        }
        // A signature that fails both attempts without an exception yields false, not an
        // exception.
        return isSignatureValid;
      }
      else
      {
        /* if there are no signed attributes the signature is calculated
           over the plain encapsulated content */        
        return secProvider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey, 
            digest, signatureValue);
      } 
    } catch (CMSSignatureException se) {
      // Rethrown unchanged, including one raised by the second attempt.
      throw se;
    } catch (CodingException ce) {
      // If the first attempt threw, its exception is reported in preference to a later encoding or
      // provider error.
      if (certVerificationException != null)
      {
        throw certVerificationException;
      }
      throw new CMSSignatureException("Error encoding signed attributes: " 
          + ce.toString(), ce, signerIdentifier);
    } catch (Exception ex) {
      if (certVerificationException != null)
      {
        throw certVerificationException;
      }
      throw new CMSSignatureException(ex, signerIdentifier);
    }
  } 
  
}
