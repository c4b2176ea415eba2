package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The CMS EnvelopedData type for streaming: the content is encrypted with a content encryption
 * key, and that key is encrypted for each recipient (RecipientInfo).
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *   version CMSVersion,
 *   originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *   recipientInfos RecipientInfos,
 *   encryptedContentInfo EncryptedContentInfo,
 *   unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 * When parsing, the unprotected attributes follow the content and are read once the content has
 * been read to its end.
 */
public class EnvelopedDataStream implements ContentStream, EOFListener {

  /** The version number. */
  protected int version_;

  /** The optional originator info. */
  protected OriginatorInfo originatorInfo_;

  /** The recipient infos. */
  protected Vector recipientInfos_ = new Vector();

  /** The encrypted content info. */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /** The optional unprotected attributes. */
  protected Attribute[] unprotectedAttrs_;

  /** The content encryption key (when creating). */
  protected SecretKey symmetricKey_;

  /** Whether the content encryption key still has to be encrypted for the recipients. */
  protected boolean keyChanged_;

  /** The block size for indefinite length encoding of the content. */
  protected int blockSize_ = 2048;

  /** The security provider, or null for the default one. */
  protected SecurityProvider securityProvider_;

  /** The parsed stream, positioned after the encrypted content once it has been read. */
  private DerInputStream contentStream_;

  /**
   * Default constructor, for parsing (e.g. by the ContentInfoStream factory).
   */
  public EnvelopedDataStream() {
  }

  /**
   * Parses an EnvelopedData (or a ContentInfo holding one) from the given stream.
   * @param in the stream supplying the DER encoded EnvelopedData
   * @exception CMSParsingException if the EnvelopedData cannot be parsed
   * @exception IOException if reading from the stream fails
   */
  public EnvelopedDataStream(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Creates an EnvelopedData for encrypting the content read from the given stream. A content
   * encryption key is generated; recipients are added with addRecipientInfo.
   * @param content the stream supplying the content to be encrypted
   * @param contentEncAlg the content encryption algorithm
   * @param keyLength the key length, or -1 for the default of the algorithm
   * @exception NoSuchAlgorithmException if the content encryption algorithm is not supported
   */
  public EnvelopedDataStream(InputStream content, AlgorithmID contentEncAlg, int keyLength)
      throws NoSuchAlgorithmException {
    this();
    encryptedContentInfo_ = new EncryptedContentInfoStream(ObjectID.cms_data, content);
    symmetricKey_ = encryptedContentInfo_.setupCipher(contentEncAlg, keyLength);
    keyChanged_ = true;
  }

  /**
   * Adds a recipient. It gets this object's security provider if it has none.
   * @param recipientInfo the recipient to add
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider_);
    }
    recipientInfos_.addElement(recipientInfo);
    updateVersion();
  }

  /**
   * Replaces the recipients.
   * @param recipientInfos the recipients
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    recipientInfos_.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Gets the recipients.
   * @return the recipient infos
   */
  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] result = new RecipientInfo[recipientInfos_.size()];
    recipientInfos_.copyInto(result);
    return result;
  }

  /**
   * Sets the version as RFC 5652 demands: 3 with password or other recipient infos, 0 when
   * there is no originator info, no unprotected attribute and every recipient info has
   * version 0, else 2.
   */
  private void updateVersion() {
    boolean allVersion0 = true;
    for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements();) {
      RecipientInfo ri = (RecipientInfo) e.nextElement();
      int type = ri.getRecipientInfoType();
      if (type == RecipientInfo.PASSWORD_RECIPIENT_INFO || type == RecipientInfo.OTHER_RECIPIENT_INFO) {
        version_ = 3;
        return;
      }
      allVersion0 &= (ri.getVersion() == 0);
    }
    boolean noOriginator = (originatorInfo_ == null) || originatorInfo_.isEmpty();
    boolean noAttributes = (unprotectedAttrs_ == null) || (unprotectedAttrs_.length == 0);
    version_ = (noOriginator && noAttributes && allVersion0) ? 0 : 2;
  }

  public void decode(InputStream in) throws CMSParsingException, IOException {
    DerInputStream derIn = (in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in);
    DerInputStream envelopedData = derIn.readSequence();
    // a ContentInfo starts with the content type (OBJECT IDENTIFIER tag)
    if (envelopedData.nextTag() == 6) {
      if (!envelopedData.readObjectID().equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
      envelopedData = envelopedData.readContextSpecific().readSequence();
    }
    version_ = envelopedData.readInteger().intValue();
    if (envelopedData.nextIsContextSpecific()) {
      int implicitTag = envelopedData.readContextSpecific(16);
      if (implicitTag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + implicitTag);
      }
      originatorInfo_ = new OriginatorInfo(envelopedData);
    }
    RecipientInfo[] recipInfos = RecipientInfo.parseRecipientInfos(envelopedData, securityProvider_);
    recipientInfos_ = Util.getVector(recipInfos);
    // key agreement recipient infos whose originator is identified by a certificate get the
    // public key of that certificate from the originator info
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      for (int i = 0; i < recipInfos.length; i++) {
        if (recipInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyAgreeRecipientInfo karInfo = (KeyAgreeRecipientInfo) recipInfos[i];
          KeyIdentifier originator = karInfo.getOriginator();
          if (originator instanceof CertificateIdentifier) {
            try {
              X509Certificate cert = originatorInfo_.getCertificate((CertificateIdentifier) originator);
              if (cert != null) {
                karInfo.setOriginatorPublicKey(cert.getPublicKey(), null);
              }
            } catch (Exception ex) {
              // originator certificate not available
            }
          }
        }
      }
    }
    encryptedContentInfo_ = new EncryptedContentInfoStream();
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    encryptedContentInfo_.decode(envelopedData);
    // the unprotected attributes can only be read when the content has been read
    if (encryptedContentInfo_.inputStream != null) {
      encryptedContentInfo_.inputStream = new NotifyEOFInputStream(encryptedContentInfo_.inputStream);
      ((NotifyEOFInputStream) encryptedContentInfo_.inputStream).addEOFListener(this);
    }
    contentStream_ = envelopedData;
  }

  /**
   * Reads the unprotected attributes, which follow the encrypted content.
   * @exception IOException if the attributes cannot be parsed
   */
  public void notifyEOF() throws IOException {
    if (contentStream_.nextIsContextSpecific()) {
      try {
        int implicitTag = contentStream_.readContextSpecific(17);
        if (implicitTag != 1) {
          throw new IOException("Error parsing unprotected attributes. Invalid tag: " + implicitTag);
        }
        unprotectedAttrs_ = AttributeSet.parseAttributes(DerCoder.decode(contentStream_));
      } catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }
    if (Utils.getIaikProviderVersion() >= 3.16) {
      contentStream_.readEOC();
    }
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  public ObjectID getContentType() {
    return ObjectID.cms_envelopedData;
  }

  /**
   * Gets the encrypted content info.
   * @return the encrypted content info
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }

  /**
   * Gets the stream from which to read the decrypted content (after setupCipher).
   * @return the content stream
   */
  public InputStream getInputStream() {
    return encryptedContentInfo_.getInputStream();
  }

  /**
   * Sets the stream supplying the content to be encrypted.
   * @param inputStream the content stream
   */
  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream);
  }

  /**
   * Gets the originator info.
   * @return the originator info, or null
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo_;
  }

  /**
   * Sets the originator info.
   * @param originatorInfo the originator info
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
    updateVersion();
  }

  /**
   * Decrypts the content encryption key with the recipient info at the given index and sets up
   * the cipher for decrypting the content.
   * @param recipientKey the key of the recipient (e.g. its private key)
   * @param recipientInfoIndex the index of the recipient info
   * @return the content encryption key
   * @exception CMSException if the key cannot be decrypted
   * @exception InvalidKeyException if the recipient key is invalid
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   */
  public SecretKey setupCipher(Key recipientKey, int recipientInfoIndex)
      throws CMSException, InvalidKeyException, NoSuchAlgorithmException {
    if ((recipientInfoIndex < 0) || (recipientInfoIndex >= recipientInfos_.size())) {
      throw new CMSException("RecipientInfo index out of bounds: " + recipientInfoIndex);
    }
    RecipientInfo recipientInfo = (RecipientInfo) recipientInfos_.elementAt(recipientInfoIndex);
    return setupCipher(recipientInfo, recipientKey, null);
  }

  /**
   * Decrypts the content encryption key for the recipient with the given identifier and sets up
   * the cipher for decrypting the content.
   * @param recipientKey the key of the recipient
   * @param recipientIdentifier identifies the recipient
   * @return the content encryption key
   * @exception CMSException if there is no such recipient or the key cannot be decrypted
   * @exception InvalidKeyException if the recipient key is invalid
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   */
  public SecretKey setupCipher(Key recipientKey, KeyIdentifier recipientIdentifier)
      throws CMSException, InvalidKeyException, NoSuchAlgorithmException {
    for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements();) {
      RecipientInfo recipientInfo = (RecipientInfo) e.nextElement();
      if (recipientInfo.isRecipientInfoFor(recipientIdentifier)) {
        return setupCipher(recipientInfo, recipientKey, recipientIdentifier);
      }
    }
    throw new CMSException("No recipient for the given recipient identifier included!");
  }

  /**
   * Decrypts the content encryption key for the recipient with the given certificate and sets
   * up the cipher for decrypting the content.
   * @param recipientKey the key of the recipient
   * @param recipientCertificate the certificate of the recipient
   * @return the content encryption key
   * @exception CMSException if there is no such recipient or the key cannot be decrypted
   * @exception InvalidKeyException if the recipient key is invalid
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   */
  public SecretKey setupCipher(Key recipientKey, X509Certificate recipientCertificate)
      throws CMSException, InvalidKeyException, NoSuchAlgorithmException {
    for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements();) {
      RecipientInfo recipientInfo = (RecipientInfo) e.nextElement();
      CertificateIdentifier certId = recipientInfo.isRecipientInfoFor(recipientCertificate);
      if (certId != null) {
        return setupCipher(recipientInfo, recipientKey, certId);
      }
    }
    throw new CMSException("No recipient for the given certificate included!");
  }

  private SecretKey setupCipher(RecipientInfo recipientInfo, Key recipientKey, KeyIdentifier recipientId)
      throws CMSException, InvalidKeyException {
    SecretKey cek = recipientInfo.decryptKey(recipientKey, recipientId,
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }

  /**
   * Sets up the cipher for decrypting the content with the (already decrypted) content
   * encryption key.
   * @param cek the content encryption key
   * @exception InvalidKeyException if the key does not fit the content encryption algorithm
   */
  public void setupCipher(Key cek) throws InvalidKeyException {
    try {
      encryptedContentInfo_.setupCipher(cek);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      // the content info passes its checked exceptions on undeclared
      throw new InvalidKeyException(ex.toString());
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Returns the ASN.1 representation of this EnvelopedData. The content encryption key is
   * encrypted for the recipients first, if that was not done yet.
   * @param blockSize the block size for the content; 0 or less for this object's block size
   * @return this EnvelopedData as ASN1Object
   * @exception CMSException if there are no recipients or the key cannot be encrypted
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    int nestedBlockSize = (blockSize > 0) ? blockSize : blockSize_;
    if (recipientInfos_.isEmpty()) {
      throw new CMSException("No recipients specified.");
    }
    if ((symmetricKey_ != null) && keyChanged_) {
      for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements();) {
        ((RecipientInfo) e.nextElement()).encryptKey(symmetricKey_);
      }
      keyChanged_ = false;
    }
    encryptedContentInfo_.setBlockSize(nestedBlockSize);
    ConstructedType sequence = new SEQUENCE(nestedBlockSize > 0);
    try {
      sequence.addComponent(new INTEGER(version_));
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        sequence.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }
      sequence.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
      sequence.addComponent(encryptedContentInfo_.toASN1Object());
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        sequence.addComponent(new CON_SPEC(1, ASN.createSetOf(unprotectedAttrs_), true));
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return sequence;
  }

  /**
   * Writes the DER encoding of this EnvelopedData to the given stream.
   * @param out the output stream
   * @exception IOException if encoding or writing fails
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, -1);
  }

  /**
   * Writes the DER encoding of this EnvelopedData to the given stream.
   * @param out the output stream
   * @param blockSize the block size for the content
   * @exception IOException if encoding or writing fails
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version_ + "\n");
    if (originatorInfo_ != null) {
      sb.append("OriginatorInfo: " + originatorInfo_ + "\n");
    }
    for (int i = 0; i < recipientInfos_.size(); i++) {
      sb.append("RecipientInfo " + (i + 1) + ": {\n");
      if (detailed) {
        Utils.printIndented(recipientInfos_.elementAt(i).toString(), true, sb);
      } else {
        sb.append(((RecipientInfo) recipientInfos_.elementAt(i)).getRecipientInfoType());
      }
      sb.append("\n}\n");
    }
    sb.append("EncryptedContentInfo: {\n");
    if (encryptedContentInfo_ != null) {
      Utils.printIndented(encryptedContentInfo_.toString(), true, sb);
    }
    sb.append("\n}\n");
    return sb.toString();
  }

}
