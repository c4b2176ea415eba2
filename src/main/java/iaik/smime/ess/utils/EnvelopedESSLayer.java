package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.smime.EncryptedContent;

import javax.mail.MessagingException;

/**
 * Enveloped data entries of enhanced security message layer.
 */
public class EnvelopedESSLayer extends ESSLayer {

  /**
   * Flag: decryption done?
   */
  private boolean decrypted;

  /**
   * Creates an object of this class for received <code>content</code>s.
   * 
   * @param content
   *          the enveloped data to generate this <code>ESSLayer</code> from
   */
  public EnvelopedESSLayer(EncryptedContent content) {
    // A new layer always starts with decrypted false. Only code in this package can change that,
    // through setDecrypted.
    super(content, 1);
  }

  /**
   * sets decryption done.
   * 
   * @param decrypted
   *          <code>true</code> ... decryption done, <code>false</code> ...
   *          otherwise
   */
  void setDecrypted(boolean decrypted) {
    this.decrypted = decrypted;
  }

  /**
   * Creates an enveloped data content expanding this layer's enveloped data
   * entry with details given. This layer represents encapsulated content of
   * created enveloped data.
   * <p>
   * Use this method for received <code>EnvelopedESSLayer</code> objects exclusively.
   * </p>
   * 
   * @param originatorInfo
   *          the originator information to be included into enveloped data
   *          created.
   * @param recipients
   *          the recipients to receive created enveloped data. Must contain at
   *          least one recipient.
   * @param contentEncryptionAlgorithm
   *          specifies the algorithm used for encryption of this layer's
   *          contained content.
   * @param keyLength
   *          specifies the key length used for encryption of this layer's
   *          contained content.
   * @return an enveloped data object including given details
   * @exception NullPointerException
   *              if <code>recipients == null ||  recipients.length == 0 ||  
   *                contentEncryptionAlgorithm == null</code>
   */
  public EncryptedContent expand(OriginatorInfo originatorInfo,
      RecipientInfo[] recipients, AlgorithmID contentEncryptionAlgorithm,
      int keyLength) {
    // Both checks run before any new content is built, so a bad argument leaves nothing half set
    // up.
    if ((recipients == null) || (recipients.length == 0)) {
      throw new NullPointerException(
          "Cannot expand enveloped layer. Recipient list is empty.");
    }
    if (contentEncryptionAlgorithm == null) {
      throw new NullPointerException(
          "Cannot expand enveloped layer. No content encryption algorithm specified.");
    }
    EncryptedContent enveloped = new EncryptedContent();
    enveloped.setOriginatorInfo(originatorInfo);
    try {
      // The new enveloped data reuses this layer's data handler, so this layer's content becomes
      // its encapsulated content. Any failure here is rethrown as a MessagingException that
      // carries only the original message.
      enveloped
          .setDataHandler(((EncryptedContent) content_).getDataHandler());
    } catch (Exception ex) {
      // the checked exception is thrown without being declared
      throw sneakyThrow(new MessagingException("Error accessing content to be expanded: "
          + ex.getMessage()));
    }
    enveloped.setRecipients(recipients);
    enveloped.setEncryptionAlgorithm(contentEncryptionAlgorithm,
        keyLength);
    return enveloped;
  }

  /**
   * Returns decryption flag
   * 
   * @return decryption done?
   */
  public boolean isDecrypted() {
    return decrypted;
  }

  // rethrows the given throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased, so the MessagingException leaves unchanged and the method
    // never returns normally.
    throw (T) thrown;
  }

}
