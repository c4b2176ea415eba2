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
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * RecipientInfo for key transport: the content encryption key is encrypted with the public key
 * (e.g. RSA) of the recipient.
 * <pre>
 * KeyTransRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 0 or 2
 *   rid RecipientIdentifier,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 *
 * RecipientIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * </pre>
 * Version 0 goes with an IssuerAndSerialNumber, version 2 with a SubjectKeyIdentifier.
 */
public class KeyTransRecipientInfo extends RecipientInfo {

  /** Identifies the recipient's certificate. */
  private CertificateIdentifier recipientIdentifier_;

  /** The public key of the recipient, to encrypt the content encryption key. */
  private PublicKey recipientPublicKey_;

  /** The encrypted content encryption key. */
  private byte[] encryptedKey_;

  /**
   * Creates a KeyTransRecipientInfo from its ASN.1 representation.
   * @param obj the KeyTransRecipientInfo as ASN1Object
   * @exception CodingException if the object cannot be parsed
   */
  public KeyTransRecipientInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates a KeyTransRecipientInfo for the given recipient certificate, identified by its
   * IssuerAndSerialNumber.
   * @param recipientCertificate the certificate of the recipient
   * @param keyEncryptionAlgorithm the key transport algorithm, e.g. rsaEncryption
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm) {
    version_ = 0;
    recipientIdentifier_ = new IssuerAndSerialNumber(recipientCertificate);
    recipientPublicKey_ = recipientCertificate.getPublicKey();
    keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 4) {
      throw new CodingException("Invalid KeyTransRecipientInfo: " + obj.countComponents() + " components!");
    }
    version_ = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    recipientIdentifier_ = new CertificateIdentifierChoice(obj.getComponentAt(1)).getIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey_ = (byte[]) obj.getComponentAt(3).getValue();
  }

  public SecretKey decryptKey(Key key, KeyIdentifier recipient, String transformation)
      throws CMSException, InvalidKeyException {
    if ((recipient != null) && !isRecipientInfoFor(recipient)) {
      throw new CMSException("This KeyTransRecipientInfo is not for recipient " + recipient);
    }
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Key transport needs the private key of the recipient!");
    }
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    try {
      return sp.decryptKey(encryptedKey_, keyEncryptionAlgorithm_, (PrivateKey) key, transformation);
    } catch (InvalidKeyException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }

  public void encryptKey(SecretKey key) throws CMSException {
    if (recipientPublicKey_ == null) {
      throw new CMSException("Cannot encrypt the symmetric key. Public key of recipient not set!");
    }
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    try {
      encryptedKey_ = sp.encryptKey(key, keyEncryptionAlgorithm_, recipientPublicKey_);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * Gets the encrypted content encryption key.
   * @return the encrypted key
   */
  public byte[] getEncryptedKey() {
    return encryptedKey_;
  }

  public byte[] getEncryptedKey(KeyIdentifier recipient) throws CMSException {
    if ((recipient != null) && !isRecipientInfoFor(recipient)) {
      throw new CMSException("This KeyTransRecipientInfo is not for recipient " + recipient);
    }
    return encryptedKey_;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] { recipientIdentifier_ };
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
    return recipientIdentifier_.identifiesCert(recipientCert) ? recipientIdentifier_ : null;
  }

  public boolean isRecipientInfoFor(KeyIdentifier identifier) {
    return recipientIdentifier_.equals(identifier);
  }

  public ASN1Object toASN1Object() {
    if (encryptedKey_ == null) {
      throw new NullPointerException("encryptedKey field of this KeyTransRecipientInfo not set!");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(new CertificateIdentifierChoice(recipientIdentifier_).toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey_));
    return seq;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("version: " + version_ + "\n");
    sb.append("rid: " + recipientIdentifier_ + "\n");
    sb.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    sb.append("encryptedKey: " + ((encryptedKey_ == null) ? "not set" : Util.toString(encryptedKey_, 0, 5)) + "...");
    return sb.toString();
  }

}
