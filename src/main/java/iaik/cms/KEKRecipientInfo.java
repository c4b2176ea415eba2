package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * RecipientInfo for a previously distributed symmetric key encryption key (KEK): the content
 * encryption key is wrapped with the KEK.
 * <pre>
 * KEKRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 4
 *   kekid KEKIdentifier,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 *
 * KEKIdentifier ::= SEQUENCE {
 *   keyIdentifier OCTET STRING,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL }
 * </pre>
 * The KEKIdentifier has the syntax of a RecipientKeyIdentifier and is kept as one.
 */
public class KEKRecipientInfo extends RecipientInfo {

  /** Identifies the key encryption key. */
  private RecipientKeyIdentifier kekIdentifier_;

  /** The key encryption key (when creating). */
  private SecretKey kek_;

  /** The wrapped content encryption key. */
  private byte[] encryptedKey_;

  /**
   * Creates a KEKRecipientInfo from its ASN.1 representation.
   * @param obj the KEKRecipientInfo as ASN1Object
   * @param securityProvider the security provider to use, or null for the default one
   * @exception CodingException if the object cannot be parsed
   */
  public KEKRecipientInfo(ASN1Object obj, SecurityProvider securityProvider) throws CodingException {
    securityProvider_ = securityProvider;
    decode(obj);
  }

  /**
   * Creates a KEKRecipientInfo for the given key encryption key.
   * @param kekIdentifier identifies the key encryption key
   * @param keyEncryptionAlgorithm the key wrap algorithm, e.g. cms_aes128_wrap
   * @param kek the key encryption key
   */
  public KEKRecipientInfo(RecipientKeyIdentifier kekIdentifier, AlgorithmID keyEncryptionAlgorithm, SecretKey kek) {
    version_ = 4;
    kekIdentifier_ = kekIdentifier;
    keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    kek_ = kek;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 4) {
      throw new CodingException("Invalid KEKRecipientInfo: " + obj.countComponents() + " components!");
    }
    version_ = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    kekIdentifier_ = new RecipientKeyIdentifier(obj.getComponentAt(1));
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey_ = (byte[]) obj.getComponentAt(3).getValue();
  }

  public SecretKey decryptKey(Key kek, KeyIdentifier recipient, String transformation)
      throws CMSException, InvalidKeyException {
    if ((recipient != null) && !isRecipientInfoFor(recipient)) {
      throw new CMSException("This KEKRecipientInfo is not for key " + recipient);
    }
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    try {
      return sp.unwrapKey(encryptedKey_, keyEncryptionAlgorithm_, kek, null, transformation);
    } catch (InvalidKeyException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSException("Unable to unwrap the content-encryption key: " + ex.getMessage());
    }
  }

  public void encryptKey(SecretKey key) throws CMSException {
    if (kek_ == null) {
      throw new CMSException("Cannot wrap the symmetric key. Key encryption key not set!");
    }
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    try {
      encryptedKey_ = sp.wrapKey(key, keyEncryptionAlgorithm_, kek_, null);
    } catch (Exception ex) {
      throw new CMSException("Unable to wrap the symmetric key: " + ex.getMessage());
    }
  }

  public byte[] getEncryptedKey(KeyIdentifier recipient) throws CMSException {
    if ((recipient != null) && !isRecipientInfoFor(recipient)) {
      throw new CMSException("This KEKRecipientInfo is not for key " + recipient);
    }
    return encryptedKey_;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] { kekIdentifier_ };
  }

  /**
   * A KEKRecipientInfo names a symmetric key, no certificate.
   * @return null
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
    return null;
  }

  public boolean isRecipientInfoFor(KeyIdentifier identifier) {
    return kekIdentifier_.equals(identifier);
  }

  public ASN1Object toASN1Object() {
    if (encryptedKey_ == null) {
      throw new NullPointerException("encryptedKey field of this KEKRecipientInfo not set!");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(kekIdentifier_.toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey_));
    return seq;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("version: " + version_ + "\n");
    sb.append("kekid: " + kekIdentifier_ + "\n");
    sb.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    sb.append("encryptedKey: " + ((encryptedKey_ == null) ? "not set" : Util.toString(encryptedKey_, 0, 5)) + "...");
    return sb.toString();
  }

}
