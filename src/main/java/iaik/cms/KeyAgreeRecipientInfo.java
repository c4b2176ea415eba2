package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * RecipientInfo for key agreement (e.g. ephemeral-static Diffie-Hellman): a key encryption key
 * is agreed from the originator's and each recipient's key and wraps the content encryption key.
 * <pre>
 * KeyAgreeRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 3
 *   originator [0] EXPLICIT OriginatorIdentifierOrKey,
 *   ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   recipientEncryptedKeys RecipientEncryptedKeys }
 *
 * RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
 * </pre>
 * Each RecipientEncryptedKey is kept as a RecipientEncryptedKey object. The key wrap algorithm is
 * the parameter of the key encryption algorithm.
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /** The originator: its certificate identifier or its (ephemeral) public key. */
  private OriginatorIdentifierOrKey originator_;

  /** The originator's public key used to unwrap, if not included as OriginatorPublicKey. */
  private PublicKey originatorPublicKey_;

  /** The originator's key pair used to wrap (created with the first recipient). */
  private KeyPair originatorKeyPair_;

  /** The optional user keying material. */
  private byte[] ukm_;

  /** The key wrap algorithm. */
  private AlgorithmID keyWrapAlgorithm_;

  /** The length of the key encryption key (for wrap algorithms of variable key length). */
  private int keyLength_ = -1;

  /** One RecipientEncryptedKey for each recipient. */
  private Vector recipientEncryptedKeys_ = new Vector();

  /**
   * Creates an empty KeyAgreeRecipientInfo to which recipients are added with addRecipient.
   * @param keyEncryptionAlgorithm the key agreement algorithm, e.g. esdhKeyAgreement
   * @param keyWrapAlgorithm the key wrap algorithm, e.g. cms_aes128_wrap
   * @param keyLength the length of the key encryption key in bits (for wrap algorithms of
   *        variable key length), or -1
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keyLength) {
    version_ = 3;
    keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    keyWrapAlgorithm_ = (AlgorithmID) keyWrapAlgorithm.clone();
    keyLength_ = keyLength;
  }

  /**
   * Creates a KeyAgreeRecipientInfo from its ASN.1 representation.
   * @param obj the KeyAgreeRecipientInfo as ASN1Object
   * @param securityProvider the security provider to use, or null for the default one
   * @exception CodingException if the object cannot be parsed
   */
  public KeyAgreeRecipientInfo(ASN1Object obj, SecurityProvider securityProvider) throws CodingException {
    securityProvider_ = securityProvider;
    decode(obj);
  }

  private SecurityProvider provider() {
    return (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
  }

  /**
   * Adds a recipient. With the first recipient the originator's key pair is created from the
   * domain parameters of the recipient's public key; it is used for all recipients.
   * @param recipientCertificate the certificate of the recipient
   * @param ridType how to identify the recipient's certificate: 0 IssuerAndSerialNumber,
   *        2 RecipientKeyIdentifier
   * @return the originator's key pair
   * @exception X509ExtensionException if the certificate has no SubjectKeyIdentifier
   *            (ridType 2)
   * @exception InvalidKeyException if no key pair can be created for the recipient's key
   */
  public KeyPair addRecipient(X509Certificate recipientCertificate, int ridType)
      throws X509ExtensionException, InvalidKeyException {
    CertificateIdentifier rid = (ridType == 2) ? (CertificateIdentifier) new RecipientKeyIdentifier(recipientCertificate)
        : new IssuerAndSerialNumber(recipientCertificate);
    PublicKey recipientKey = recipientCertificate.getPublicKey();
    if (originatorKeyPair_ == null) {
      try {
        originatorKeyPair_ = provider().generateKeyAgreementKeyPair(keyEncryptionAlgorithm_, recipientKey);
      } catch (InvalidKeyException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new InvalidKeyException("Cannot create originator key pair: " + ex.getMessage());
      }
      originator_ = new OriginatorIdentifierOrKey(new OriginatorPublicKey(originatorKeyPair_.getPublic()));
    }
    recipientEncryptedKeys_.addElement(new RecipientEncryptedKey(rid, recipientKey));
    return originatorKeyPair_;
  }

  /**
   * Gets the key wrap algorithm.
   * @return the key wrap algorithm
   */
  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm_;
  }

  /**
   * Gets the originator identifier (certificate identifier or OriginatorPublicKey).
   * @return the originator, or null
   */
  public KeyIdentifier getOriginator() {
    return (originator_ == null) ? null : originator_.getOriginatorIdentifier();
  }

  /**
   * Sets the originator's public key when the originator is identified by a certificate (e.g.
   * the key of that certificate from the OriginatorInfo).
   * @param originatorPublicKey the originator's public key
   * @param securityProvider the security provider for the key agreement, or null to keep the
   *        current one
   */
  public void setOriginatorPublicKey(PublicKey originatorPublicKey, SecurityProvider securityProvider) {
    originatorPublicKey_ = originatorPublicKey;
    if (securityProvider != null) {
      securityProvider_ = securityProvider;
    }
  }

  private RecipientEncryptedKey getEntry(KeyIdentifier recipient) throws CMSException {
    if ((recipient == null) && (recipientEncryptedKeys_.size() == 1)) {
      return (RecipientEncryptedKey) recipientEncryptedKeys_.elementAt(0);
    }
    for (Enumeration e = recipientEncryptedKeys_.elements(); e.hasMoreElements();) {
      RecipientEncryptedKey entry = (RecipientEncryptedKey) e.nextElement();
      if ((recipient instanceof CertificateIdentifier) && entry.matches((CertificateIdentifier) recipient)) {
        return entry;
      }
    }
    throw new CMSException("No encrypted key for recipient " + recipient);
  }

  public void decode(ASN1Object obj) throws CodingException {
    int n = obj.countComponents();
    if (n < 4 || n > 5) {
      throw new CodingException("Invalid KeyAgreeRecipientInfo: " + n + " components!");
    }
    int i = 0;
    version_ = ((BigInteger) obj.getComponentAt(i++).getValue()).intValue();
    originator_ = new OriginatorIdentifierOrKey((ASN1Object) obj.getComponentAt(i++).getValue(), securityProvider_);
    ukm_ = null;
    if (n == 5) {
      ukm_ = (byte[]) ((ASN1Object) obj.getComponentAt(i++).getValue()).getValue();
    }
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(i++));
    ASN1Object wrapAlg = keyEncryptionAlgorithm_.getParameter();
    keyWrapAlgorithm_ = (wrapAlg != null && wrapAlg.isA(ASN.SEQUENCE)) ? new AlgorithmID(wrapAlg) : null;
    ASN1Object keys = obj.getComponentAt(i++);
    recipientEncryptedKeys_ = new Vector();
    for (int k = 0; k < keys.countComponents(); k++) {
      recipientEncryptedKeys_.addElement(new RecipientEncryptedKey(keys.getComponentAt(k)));
    }
  }

  public SecretKey decryptKey(Key key, KeyIdentifier recipient, String transformation)
      throws CMSException, InvalidKeyException {
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Key agreement needs the private key of the recipient!");
    }
    KeyIdentifier originator = getOriginator();
    PublicKey originatorKey = (originator instanceof OriginatorPublicKey)
        ? ((OriginatorPublicKey) originator).getPublicKey() : originatorPublicKey_;
    if (originatorKey == null) {
      throw new CMSException("Cannot decrypt the content encryption key. Public key of originator not set!");
    }
    return getEntry(recipient).unwrapContentKey(keyEncryptionAlgorithm_, keyWrapAlgorithm_, (PrivateKey) key,
        originatorKey, ukm_, transformation, securityProvider_);
  }

  public void encryptKey(SecretKey key) throws CMSException {
    if (originatorKeyPair_ == null) {
      throw new CMSException("Cannot encrypt the symmetric key. No recipient added!");
    }
    for (Enumeration e = recipientEncryptedKeys_.elements(); e.hasMoreElements();) {
      ((RecipientEncryptedKey) e.nextElement()).wrapContentKey(key, keyEncryptionAlgorithm_,
          originatorKeyPair_.getPrivate(), keyWrapAlgorithm_, keyLength_, ukm_, securityProvider_);
    }
  }

  public byte[] getEncryptedKey(KeyIdentifier recipient) throws CMSException {
    return getEntry(recipient).getEncryptedKey();
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    KeyIdentifier[] ids = new KeyIdentifier[recipientEncryptedKeys_.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = ((RecipientEncryptedKey) recipientEncryptedKeys_.elementAt(i)).getRid();
    }
    return ids;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
    for (Enumeration e = recipientEncryptedKeys_.elements(); e.hasMoreElements();) {
      CertificateIdentifier rid = ((RecipientEncryptedKey) e.nextElement()).getRid();
      if (rid.identifiesCert(recipientCert)) {
        return rid;
      }
    }
    return null;
  }

  public boolean isRecipientInfoFor(KeyIdentifier identifier) {
    for (Enumeration e = recipientEncryptedKeys_.elements(); e.hasMoreElements();) {
      if (((RecipientEncryptedKey) e.nextElement()).getRid().equals(identifier)) {
        return true;
      }
    }
    return false;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(new CON_SPEC(0, originator_.toASN1Object()));
    if (ukm_ != null) {
      seq.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm_)));
    }
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    SEQUENCE keys = new SEQUENCE();
    for (Enumeration e = recipientEncryptedKeys_.elements(); e.hasMoreElements();) {
      keys.addComponent(((RecipientEncryptedKey) e.nextElement()).toASN1Object());
    }
    seq.addComponent(keys);
    return seq;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("version: " + version_ + "\n");
    sb.append("originator: " + originator_ + "\n");
    sb.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    sb.append("keyWrapAlgorithm: " + keyWrapAlgorithm_ + "\n");
    for (Enumeration e = recipientEncryptedKeys_.elements(); e.hasMoreElements();) {
      sb.append(e.nextElement()).append("\n");
    }
    return sb.toString();
  }

}
