/*
 * Extends the streaming CMS EnvelopedData type for S/MIME. It can parse an encoded ContentInfo
 * from a stream, or build new enveloped content around a content encryption key that is generated
 * or given. setSymmetricKey makes the encrypted-content stream, sets up its cipher and records the
 * cipher's parameters, so initCipher can later set it up again with the same algorithm, key and
 * parameters. Recipients are added as key transport or key agreement infos, and a recipient's
 * private key recovers the content key. Output wraps the EnvelopedData in a ContentInfo whose
 * length encoding follows the block size.
 */
package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public class SMimeEncrypted extends EnvelopedDataStream
{
  /**
   * encryptionAlgorithm
   */
  private AlgorithmID encryptionAlgorithm;

  /**
   * algorithmParameters
   */
  private AlgorithmParameters algorithmParameters;

  /**
   * Constructor for SMimeEncrypted.
   */
  SMimeEncrypted()
  {
  }

  /**
   * Constructor for SMimeEncrypted.
   */
  public SMimeEncrypted(InputStream input)
  {
    this();

    try {
      try {
        // Parsing happens at construction, and the stream is read through the inherited decode.
        decode(input);
      }
      catch (CMSException e) {
        // The CMSException becomes an IOException, which rethrow then throws without a throws
        // clause.
        throw new IOException(e.toString());
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Constructor for SMimeEncrypted.
   *
   * @param content InputStream
   * @param cea AlgorithmID
   * @param keySize int
   */
  public SMimeEncrypted(InputStream content, AlgorithmID cea, int keySize)
    throws NoSuchAlgorithmException
  {
    // The superclass sets up encryption of the given content with the chosen algorithm and key
    // size.
    super(content, cea, keySize);
  }

  /**
   * Sets up the cipher with the current content encryption key, unless the key has changed.
   */
  void initCipher() throws NoSuchAlgorithmException
  {
    // When keyChanged_ is set, as setSymmetricKey does after already setting up the cipher,
    // nothing more is done here.
    if (this.keyChanged_)
      return;

    // All three pieces are needed for setup. Each missing one gives a NullPointerException naming
    // the missing piece.
    if (this.symmetricKey_ == null)
      throw new NullPointerException(
        "Cannot init cipher: Missing content encryption key!");

    if (this.encryptionAlgorithm == null)
      throw new NullPointerException(
        "Cannot init cipher: Missing content encryption algorithm id!");

    if (this.encryptedContentInfo_ == null)
      throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");

    try {
      // the call below may throw this exception without declaring it
      if (false) {
        // This branch never runs; it only makes the catch of InvalidKeyException below legal to
        // the compiler.
        throw (InvalidKeyException) null;
      }
      // The parameters recorded by setSymmetricKey are passed again, so the new setup matches the
      // first one.
      this.encryptedContentInfo_.setupCipher(
        this.encryptionAlgorithm, this.symmetricKey_, this.algorithmParameters);
    }
    catch (InvalidKeyException ex) {
      // Key and parameter failures are both reported as NoSuchAlgorithmException, the one checked
      // exception declared.
      throw new NoSuchAlgorithmException(
        "Cannot init cipher with generated cek: " + ex.toString());
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(
        "Cannot init cipher with no parameters: " + ex.toString());
    }
  }

  /**
   * Method createSymmetricKey
   *
   * @param encryptionAlgorithm AlgorithmID
   * @param keySize int
   * @param securityProvider SecurityProvider
   */
  void createSymmetricKey(AlgorithmID encryptionAlgorithm, int keySize,
    SecurityProvider securityProvider)
  {
    this.securityProvider_ = securityProvider;
    // A null provider argument falls back to the global SecurityProvider for key generation only.
    // The null itself is still passed on to setSymmetricKey.
    SecurityProvider provider = (this.securityProvider_ == null)
      ? SecurityProvider.getSecurityProvider() : this.securityProvider_;

    this.encryptionAlgorithm = encryptionAlgorithm;
    // The generated key is stored and then handed back through setSymmetricKey, which does the
    // cipher setup.
    this.symmetricKey_ = provider.generateKey(
      encryptionAlgorithm, keySize);
    setSymmetricKey(encryptionAlgorithm, this.symmetricKey_, securityProvider);
  }

  /**
   * Method setSymmetricKey
   *
   * @param encryptionAlgorithm AlgorithmID
   * @param symmetricKey SecretKey
   * @param securityProvider SecurityProvider
   * @exception NoSuchAlgorithmException NoSuchAlgorithmException
   */
  void setSymmetricKey(AlgorithmID encryptionAlgorithm,
    SecretKey symmetricKey, SecurityProvider securityProvider)
  {
    try {
      this.securityProvider_ = securityProvider;

      this.encryptionAlgorithm = encryptionAlgorithm;
      this.symmetricKey_ = symmetricKey;

      // This marks that the cipher is already set up for this key, which tells initCipher to skip.
      this.keyChanged_ = true;
      // A fresh encrypted-content stream of type id-data replaces any earlier one, so a new key
      // never reuses old cipher state.
      this.encryptedContentInfo_ = new EncryptedInputStream(
        ObjectID.cms_data, null);
      this.encryptedContentInfo_.setSecurityProvider(this.securityProvider_);

      try {
        // Passing null parameters lets the cipher engine create its own, and those parameters are
        // read back right after.
        this.encryptedContentInfo_.setupCipher(
          encryptionAlgorithm, (Key)this.symmetricKey_, (AlgorithmParameterSpec)null);
        this.algorithmParameters =
          ((EncryptedInputStream)this.encryptedContentInfo_).getCipherEngine().getParameters();
      }
      catch (InvalidKeyException e) {
        throw new NoSuchAlgorithmException(
          "Cannot init cipher with generated cek: " + e.toString());
      }
      catch (InvalidAlgorithmParameterException e) {
        throw new NoSuchAlgorithmException(
          "Cannot init cipher with no parameters: " + e.toString());
      }
    }
    catch (Throwable t) {
      // The NoSuchAlgorithmException thrown above leaves here undeclared, since the method has no
      // throws clause.
      throw rethrow(t);
    }
  }

  public KeyPair addRecipient(X509Certificate recipientsCertificate,
    AlgorithmID keyEncryptionAlgorithm, AlgorithmID wrapAlgorithm, int keyLength)
    throws SMimeException
  {
    KeyPair result = null;

    // Existing key agreement infos with the same key encryption and wrap algorithms are reused, so
    // recipients that fit share one info.
    Enumeration recipientInfoEnum = this.recipientInfos_.elements();
    KeyAgreeRecipientInfo existingRecipientInfo = null;
    while (recipientInfoEnum.hasMoreElements()) {
      RecipientInfo recipientInfo = (RecipientInfo)recipientInfoEnum.nextElement();

      // try to find an existing KeyAgreeRecipientInfo with the given algorithms...
      if (recipientInfo.getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
        try {
          // The cast follows the type check. Any exception while comparing or adding skips only
          // this info.
          existingRecipientInfo = (KeyAgreeRecipientInfo)recipientInfo;
          if (existingRecipientInfo.getKeyEncryptionAlgorithm().equals(
            keyEncryptionAlgorithm) && existingRecipientInfo.getKeyWrapAlgorithm().equals(
              wrapAlgorithm))
            result = existingRecipientInfo.addRecipient(recipientsCertificate, 0);
        }
        catch (Exception ex) {
          continue;
        }
      }
    }

    // result is still null when no info matched or every matching attempt threw, so a new info is
    // built with keyLength.
    if (result == null) {
      existingRecipientInfo = new KeyAgreeRecipientInfo(
        keyEncryptionAlgorithm, wrapAlgorithm, keyLength);

      try {
        result = existingRecipientInfo.addRecipient(recipientsCertificate, 0);
      }
      catch (X509ExtensionException e) {
        throw new InternalErrorException(
          "Error creating KeyAgreeRecipientInfo: " + e.toString(), e);
      }
      catch (InvalidKeyException e) {
        throw new SMimeException(
          "Cannot add recipient: " + e.toString());
      }

      // add the new recipient info to the recipient list...
      addRecipientInfo(existingRecipientInfo);
    }

    return result;
  }

  public void addRecipient(
    X509Certificate recipientsCertificate, AlgorithmID keyEncryptionAlgorithm)
  {
    // Each call appends a new key transport info; there is no check for the same certificate.
    addRecipientInfo(
      new KeyTransRecipientInfo(recipientsCertificate, keyEncryptionAlgorithm));
  }

  /**
   * Get the symmetric content encryption key from this EnvelopedData.
   *
   * @param key Key
   * @param recipientInfoIndex int
   * @return SecretKey
   */
  public SecretKey decryptSymmetricKey(Key key, int recipientInfoIndex)
  {
    try {
      // InvalidKeyException is rethrown as it is. Any other failure becomes an SMimeException,
      // which is also thrown undeclared.
      return super.setupCipher(key, recipientInfoIndex);
    }
    catch (InvalidKeyException e) {
      throw rethrow(e);
    }
    catch (Exception ex) {
      throw rethrow(new SMimeException(
        "Key/content decryption error: " + ex.toString()));
    }
  }

  /**
   * Get the symmetric content encryption key from this EnvelopedData.
   *
   * @param key java.security.Key
   * @param receiversKeyIdentifier KeyIdentifier
   */
  public SecretKey decryptSymmetricKey(Key key, KeyIdentifier receiversKeyIdentifier)
  {
    try {
      // The error handling matches the index-based overload; the recipient is chosen by key
      // identifier instead.
      return super.setupCipher(key, receiversKeyIdentifier);
    }
    catch (InvalidKeyException e) {
      throw rethrow(e);
    }
    catch (Exception ex) {
      throw rethrow(new SMimeException(
        "Key/content decryption error: " + ex.toString()));
    }
  }

  /**
   * Get the symmetric content encryption key from this EnvelopedData.
   *
   * @param key java.security.Key
   * @param recipientsCertificate X509Certificate
   */
  public SecretKey decryptSymmetricKey(
    Key key, X509Certificate recipientsCertificate)
  {
    try {
      // Here the recipient is chosen by certificate, with the same error handling as the other two
      // overloads.
      return super.setupCipher(key, recipientsCertificate);
    }
    catch (InvalidKeyException e) {
      throw rethrow(e);
    }
    catch (Exception ex) {
      throw rethrow(new SMimeException(
        "Key/content decryption error: " + ex.toString()));
    }
  }

  public AlgorithmID getEncryptionAlgorithm()
  {
    // This reads from the encrypted-content info, which must be set, or a NullPointerException
    // follows.
    return this.encryptedContentInfo_.getContentEncryptionAlgorithm();
  }

  public int getRecipientInfoIndex(X509Certificate cert)
  {
    Enumeration infoEnum = this.recipientInfos_.elements();
    // index starts one below zero so the first increment gives position 0. For example, with three
    // infos where only the second matches, 1 is returned.
    int index = -1;

    while (infoEnum.hasMoreElements()) {
      index++;

      RecipientInfo recipientInfo = (RecipientInfo)infoEnum.nextElement();
      if (recipientInfo.isRecipientInfoFor(cert) != null)
        return index;
    }

    // This is reached both for an empty list and when no info matches the certificate.
    return -1;
  }

  /**
   * @see iaik.cms.EnvelopedDataStream#toASN1Object(int)
   */
  public ASN1Object toASN1Object(int blockSize_) throws CMSException
  {
    // A block size above zero selects indefinite-length encoding, and zero or below selects
    // definite length. For example, 2048 gives indefinite length and 0 gives definite length.
    this.blockSize_ = blockSize_;

    boolean indefinite = (this.blockSize_ <= 0) ? false : true;

    ConstructedType contentInfo = new SEQUENCE(indefinite);
    // The ContentInfo is a SEQUENCE of the content type followed by the EnvelopedData under
    // explicit tag [0].
    contentInfo.addComponent(getContentType());

    CON_SPEC content = new CON_SPEC(0, super.toASN1Object(this.blockSize_));
    // The tagged wrapper uses the same length form as the outer sequence, so the two stay
    // consistent.
    content.setIndefiniteLength(indefinite);
    contentInfo.addComponent(content);

    return contentInfo;
  }

  /**
   * @see iaik.cms.EnvelopedDataStream#writeTo(java.io.OutputStream)
   */
  public void writeTo(OutputStream out) throws IOException
  {
    // The default of 2048 is positive, so this output uses indefinite-length encoding.
    writeTo(out, 2048); // use default blocksize of 2048
  }

  /**
   * @see iaik.cms.EnvelopedDataStream#writeTo(java.io.OutputStream, int)
   */
  public void writeTo(OutputStream out, int blockSize_) throws IOException
  {
    // The block size is stored before encoding, because the no-argument toASN1Object below takes
    // no size itself.
    this.blockSize_ = blockSize_;
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    }
    catch (CMSException e) {
      // The CMSException is turned into the IOException that this method declares.
      throw new IOException(e.toString());
    }
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
