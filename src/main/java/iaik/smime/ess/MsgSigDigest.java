package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * The ESS MsgSigDigest signed attribute of a signed receipt: the digest of the signed attributes
 * of the original message's signer.
 * <pre>
 * MsgSigDigest ::= OCTET STRING
 * </pre>
 */
public class MsgSigDigest extends ESSAttributeValue {

  /** Object ID of the MsgSigDigest attribute. */
  public static final ObjectID oid = ObjectID.msgSigDigest;

  static { Attribute.register(oid, MsgSigDigest.class); }

  /** The digest value. */
  private byte[] digest_;

  /**
   * Empty constructor, for parsing.
   */
  public MsgSigDigest() {
  }

  /**
   * Creates a MsgSigDigest from the given digest value.
   * @param digest the digest of the original signed attributes
   */
  public MsgSigDigest(byte[] digest) {
    digest_ = digest;
  }

  /**
   * Creates a MsgSigDigest from its ASN.1 representation.
   * @param obj the MsgSigDigest as ASN1Object
   * @exception CodingException if the object cannot be parsed
   */
  public MsgSigDigest(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof OCTET_STRING)) {
      throw new CodingException("Invalid MsgSigDigest encoding. Expected OCTET STRING!");
    }
    digest_ = (byte[]) obj.getValue();
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest_);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Gets the digest value.
   * @return the digest of the original signed attributes
   */
  public byte[] getDigest() {
    return digest_;
  }

  public boolean equals(Object obj) {
    return (obj instanceof MsgSigDigest) && CryptoUtils.equalsBlock(digest_, ((MsgSigDigest) obj).digest_);
  }

  public int hashCode() {
    return Util.calculateHashCode(digest_);
  }

  public String toString() {
    return "MsgSigDigest: " + Util.toString(digest_);
  }

}
