package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

/**
 * AlgorithmID with the algorithms used by CMS (RFC 5652 and the RFCs it refers to) besides
 * the basic ones, e.g. compression, Camellia and HMAC key wrap.
 */
public class CMSAlgorithmID extends AlgorithmID {

  /** SHA-224 message digest. */
  public static final AlgorithmID sha224 = AlgorithmID.sha224;
  /** RIPEMD-256 message digest. */
  public static final AlgorithmID ripeMd256 =
    new AlgorithmID("1.3.36.3.2.3", "RIPEMD256", "RIPEMD256");
  /** WHIRLPOOL message digest. */
  public static final AlgorithmID whirlpool = AlgorithmID.whirlpool;

  /** ECDSA signature with SHA-224. */
  public static final AlgorithmID ecdsa_With_SHA224 = AlgorithmID.ecdsa_With_SHA224;
  /** ECDSA signature with SHA-256. */
  public static final AlgorithmID ecdsa_With_SHA256 = AlgorithmID.ecdsa_With_SHA256;
  /** ECDSA signature with SHA-384. */
  public static final AlgorithmID ecdsa_With_SHA384 = AlgorithmID.ecdsa_With_SHA384;
  /** ECDSA signature with SHA-512. */
  public static final AlgorithmID ecdsa_With_SHA512 = AlgorithmID.ecdsa_With_SHA512;

  /** AES-128 key wrap (RFC 3394). */
  public static final AlgorithmID cms_aes128_wrap = AlgorithmID.cms_aes128_wrap;
  /** AES-192 key wrap (RFC 3394). */
  public static final AlgorithmID cms_aes192_wrap = AlgorithmID.cms_aes192_wrap;
  /** AES-256 key wrap (RFC 3394). */
  public static final AlgorithmID cms_aes256_wrap = AlgorithmID.cms_aes256_wrap;
  /** Camellia-128 key wrap (RFC 3657). */
  public static final AlgorithmID cms_camellia128_wrap =
    new AlgorithmID("1.2.392.200011.61.1.1.3.2", "Camellia128Wrap", "CamelliaWrap");
  /** Camellia-192 key wrap (RFC 3657). */
  public static final AlgorithmID cms_camellia192_wrap =
    new AlgorithmID("1.2.392.200011.61.1.1.3.3", "Camellia192Wrap", "CamelliaWrap");
  /** Camellia-256 key wrap (RFC 3657). */
  public static final AlgorithmID cms_camellia256_wrap =
    new AlgorithmID("1.2.392.200011.61.1.1.3.4", "Camellia256Wrap", "CamelliaWrap");
  /** HMAC key wrap with Triple-DES (RFC 3537). */
  public static final AlgorithmID cms_HMACwith3DES_wrap =
    new AlgorithmID("1.2.840.113549.1.9.16.3.11", "HMACwith3DESwrap", "HMACwith3DESwrap");
  /** HMAC key wrap with AES (RFC 3537). */
  public static final AlgorithmID cms_HMACwithAES_wrap =
    new AlgorithmID("1.2.840.113549.1.9.16.3.12", "HMACwithAESwrap", "HMACwithAESwrap");

  /** ZLIB compression (RFC 3274). */
  public static final AlgorithmID zlib_compress =
    new AlgorithmID("1.2.840.113549.1.9.16.3.8", "zlib", "ZLIB");

  /**
   * Creates a CMSAlgorithmID from its ASN.1 representation.
   * @param obj the AlgorithmIdentifier as ASN1Object
   * @exception CodingException if the object cannot be parsed
   */
  public CMSAlgorithmID(ASN1Object obj) throws CodingException {
    super(obj);
  }

}
