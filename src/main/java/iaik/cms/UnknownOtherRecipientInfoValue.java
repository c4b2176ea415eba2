package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * OtherRecipientInfo value for an otherRecipientInfoType that has no dedicated
 * implementation.
 * <p>
 * The type is given on instance creation; the decoded ASN.1 value is kept as
 * it is and returned unchanged by {@link #toASN1Object}. No key encryption or
 * decryption is supported.
 * </p>
 */
public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue {

  private ASN1Object value;

  private ObjectID type;

  public UnknownOtherRecipientInfoValue(ObjectID otherRecipientInfoType) {
    this.type = otherRecipientInfoType;
  }

  public void decode(ASN1Object value) {
    this.value = value;
  }

  public SecretKey decryptKey(Key decryptionKey, KeyIdentifier recipientIdentifier,
      String providerName) {
    return null;
  }

  public void encryptKey(SecretKey ck) {
    // nothing to do
  }

  public byte[] getEncryptedKey(KeyIdentifier ridentifier) {
    return null;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[0];
  }

  public ObjectID getType() {
    return type;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
    return null;
  }

  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    return false;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public String toString() {
    return "Unknown OtherRecipientInfo:\n" + value.toString() + "\n";
  }

} // class UnknownOtherRecipientInfoValue
