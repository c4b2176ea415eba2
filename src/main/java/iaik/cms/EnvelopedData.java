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
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class represents an CMS enveloped data type.
 * <p>It encrypts the content and the content encryption key
 * for each recipient.
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {

  /**
   * Default constructor for subclasses. It's normally used for decoding.
   * 
   */
  protected EnvelopedData() {
    // With -1 no block size is set by default, so encoding without an explicit size passes a
    // non-positive value on to the content info.
    blockSize_ = -1;
  }
    
  /**
   *  Constructor.
   * 
   * @param objData  data from that decoding object is created.
   * 
   * @exception CMSParsingException   If the parsing of <code>objData</code> fails.
   */
  public EnvelopedData(final ASN1Object objData) throws CMSParsingException {
    this(objData, null);
  }
  
  
  /**
   * Constructor.
   * 
   * @param objData  data from that decoding object is created.
   * @param securityProvider The <tt>SecurityProvider</tt> used for cryptoghic operations.
   *
   * @exception CMSParsingException   If the parsing of <code>objData</code> fails.
   */
  public EnvelopedData(final ASN1Object objData, SecurityProvider securityProvider) throws CMSParsingException {

    this();
    securityProvider_ = securityProvider;
    decode(objData);
  }


  /**
   *  Class constructor.
   * 
   * @param contentType  the object ID of the content type used for creation of ASN.1 ContentInfo object.
   * @param content      the content used for creating a content info.
   * @param algorithmID  the content encryption algorithm ID.
   * 
   * @exception CloneNotSupportedException If the cloning of algorithm ID failed.  Should never be the case!
   */
   public EnvelopedData(final ObjectID contentType, final byte[] content, final AlgorithmID algorithmID)
     throws CloneNotSupportedException, NoSuchAlgorithmException {
    this (contentType, content, algorithmID, -1);
  }


  /**
   * Class constructor.
   * 
   * @param contentType  the object ID of the content type used for creation of ASN.1 ContentInfo object.
   * @param content      the content used for creating a content info.
   * @param algorithmID  the content encryption algorithm ID.
   * @param keyLength    the key length for this algorithm type
   *
   * @exception CloneNotSupportedException If the cloning of algorithm ID failed.  Should never be the case!
   */
   public EnvelopedData(final ObjectID contentType, final byte[] content, final AlgorithmID algorithmID, 
                       final int keyLength)
     throws CloneNotSupportedException, NoSuchAlgorithmException {
    this (contentType, content, algorithmID, keyLength, null);
  }

  /**
   * Class constructor.
   * 
   * @param contentType    the object ID of the content type used for creation of ASN.1 ContentInfo object.
   * @param content        the content used for creating a content info.
   * @param algorithmID    the content encryption algorithm ID.
   * @param keyLength      the key length for this algorithm type
   * @param securityProvider The <tt>SecurityProvider</tt> used for cryptoghic operations.
   *
   * @exception CloneNotSupportedException If the cloning of algorithm ID failed.  Should never be the case!
   */
   public EnvelopedData(final ObjectID contentType, final byte[] content, final AlgorithmID algorithmID, 
                       final int keyLength, SecurityProvider securityProvider)
     throws CloneNotSupportedException, NoSuchAlgorithmException {
    this();
    securityProvider_ = securityProvider;
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, content);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    // Generates the content encryption key; keyChanged_ makes the next toASN1Object encrypt it for
    // every recipient. The shorter constructors pass a keyLength of -1 through unchanged.
    symmetricKey_ = encryptedContentInfo_.setupCipher(algorithmID, keyLength);
    keyChanged_ = true;
  }


  /**
   * Constructor.
   * 
   * @param inputStream  The stream providing the <code>EnvelopedData</code> structure.
   * 
   * @exception CMSParsingException   If the parsing of <code>inputStream</code> fails.
   */
  public EnvelopedData(final InputStream inputStream) throws CMSParsingException {
    this(inputStream, null);
  }

 /**
   * Constructor.
   * 
   * @param inputStream  The stream providing the <code>EnvelopedData</code> structure.
   * @param securityProvider The <tt>SecurityProvider</tt> used for cryptoghic operations.
   * 
   * @exception CMSParsingException   If the parsing of <code>inputStream</code> fails.
   */
  public EnvelopedData(final InputStream inputStream, SecurityProvider securityProvider) throws CMSParsingException {
    this();
    securityProvider_ = securityProvider;
    decode(inputStream);
  }


  /** Generate a new EnvelopeData for data (with content type id-data) and
   * with BulkEncryptiontype <b>algorithmID</b>.
   *
   * @param data The data which is to be encrypted.
   * @param algorithmID The BulkEncryption type which should be used.
   */
  public EnvelopedData(final byte[] data, final AlgorithmID algorithmID)
    throws CloneNotSupportedException, NoSuchAlgorithmException {
    this (ObjectID.cms_data, data, algorithmID, -1);
  }
  
  /** Generate a new EnvelopeData for data (with content type id-data) and
   * with BulkEncryptiontype <b>algorithmID</b>.
   *
   * @param data The data which is to be encrypted.
   * @param algorithmID The BulkEncryption type which should be used.
   * @param keyLength The lenght of the key which should be used.
   */
  public EnvelopedData(final byte[] data, final AlgorithmID algorithmID, final int keyLength)
    throws CloneNotSupportedException, NoSuchAlgorithmException {
    this (ObjectID.cms_data, data, algorithmID, keyLength);
  }
  

  /**
   * Constructor with RecipientInfos and EncryptedContentInfo
   * 
   * @param recipientInfos   the RecipientInfos.
   * @param encContentInfo   the EncryptedContentInfo.
   */
  public EnvelopedData (final RecipientInfo[] recipientInfos, final EncryptedContentInfo encContentInfo) {
    // No key is generated here; the recipient infos and content info are used as given.
    this();
    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encContentInfo;
  }

  
  /**
   * This method does the real decoding.
   * The decoding of the constructed data is done immediately.
   * 
   * @param objEnvData  data from that decoding object is created.
   * 
   * @exception CMSParsingException   If the parsing of <code>objData</code> fails.
   */
  @Override
  public void decode(final ASN1Object objEnvData) throws CMSParsingException {

    // An ASN1Object is re-encoded to DER and parsed by the stream decoder, so both inputs go
    // through one parser.
    byte[] encodedEnvData = DerCoder.encode(objEnvData);
    decode (new ByteArrayInputStream(encodedEnvData));
    
  }

  /**
   * This method does the real decoding.
   * 
   * @param inputStream The stream providing the <code>EnvelopedData</code> structure.
   * 
   * @exception CMSParsingException If the parsing of <code>inputStream</code> fails.
   */
  @Override
  public void decode(InputStream inputStream) throws CMSParsingException {

    // create the DER stream
    DerInputStream derIn = (inputStream instanceof DerInputStream)? (DerInputStream)inputStream : new DerInputStream(inputStream);
    // the SEQUENCE
    DerInputStream envelopedData = derIn.readSequence();
    // check if this is a ContentInfo object (OBJECT IDENTIFIER tag)
    if (envelopedData.nextTag() == 6) {
      ObjectID contentType = envelopedData.readObjectID();
      if (!contentType.equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
      envelopedData = envelopedData.readContextSpecific().readSequence();
    }   
    // version number
    version_ = envelopedData.readInteger().intValue(); 
    // look for originator info.
    if (envelopedData.nextIsContextSpecific()) {
      // try OriginatorInfo (implicitly tagged SEQUENCE)
      int implicitTag = envelopedData.readContextSpecific(16);
      // OriginatorInfo is optional and must come before the recipient infos; the universal
      // SEQUENCE tag 16 is read in place of the context tag, and any context tag number other than
      // 0 fails.
      if (implicitTag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + implicitTag);
      }
      originatorInfo_ = new OriginatorInfo(envelopedData);
    }
    // recipientInfos.
    RecipientInfo [] recipInfos = RecipientInfo.parseRecipientInfos(envelopedData, securityProvider_);
    // Parsing uses securityProvider_, so the constructors set the provider before calling decode.
    recipientInfos_ = Util.getVector(recipInfos);

    // if originatorInfo contains certificates, set them in corresponding kari objects
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      for (int n = 0; n < recipInfos.length; n++) {
        // key agreement recipient info
        if (recipInfos[n].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyAgreeRecipientInfo karInfo = (KeyAgreeRecipientInfo)recipInfos[n];
          KeyIdentifier kid = karInfo.getOriginator();
          if (kid != null && kid.getKeyIdType() != 4) {
            // try to find corresponding cert in OriginatorInfo
            try {
              // Any failed lookup, including an originator that is not a CertificateIdentifier and
              // so fails this cast, is skipped and leaves that recipient's originator key unset.
              CertificateIdentifier certId = (CertificateIdentifier)kid;
              X509Certificate cert = originatorInfo_.getCertificate(certId);
              if (cert != null) {
                karInfo.setOriginatorPublicKey(cert.getPublicKey(), null);
              }
            } catch (Exception ex) {
              // ignore
            }
          }
        }
      }   
    }

    // encrypted content info
    encryptedContentInfo_  = new EncryptedContentInfo();
    // The provider is set before decode so the content info has it while parsing.
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    encryptedContentInfo_.decode(envelopedData);
    // unprotected attributes
    if (envelopedData.nextIsContextSpecific()) {
      // Unprotected attributes are read right away, unlike EncryptedDataStream, which waits for
      // the end of the content; the expected form is an implicit [1] SET.
      try {
        // implicitly tagged SET
        int implicitTag = envelopedData.readContextSpecific(17);
        if (implicitTag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + implicitTag);
        }
        // read unprotected attributes
        unprotectedAttrs_ = AttributeSet.parseAttributes(DerCoder.decode(envelopedData));
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }
    if (Utils.getIaikProviderVersion() >= 3.16) {
      // if the stream has an ASN.1 end tag, it is consumed here
      envelopedData.readEOC();
    }
  }
 
  /**
  * Get the data out of the encrypted content info.
  * 
  * @return content of the encrypted content info
  */
  public byte[] getContent() {
    // Relies on encryptedContentInfo_ being an EncryptedContentInfo, which every constructor and
    // decode in this class store; any other type fails the cast.
    return ((EncryptedContentInfo)encryptedContentInfo_).getContent();
  }

  /**
   * Get this EnvelopedData structure in DER encoded form.
   * 
   * @returns The DER encoded ASN.1 structure.
   * 
   * @exception CMSException If the encoding of this structure fails.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // write this object in DER encoding to outputstream
      DerCoder.encodeTo(toASN1Object(), bout);
      // Uses toASN1Object(), so the block size of this object applies to the encoding.
      return bout.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Set the input stream.
   * 
   * @exception NullPointerException If the internal EncryptenContentInfo
   * is not initialized.
   */
  @Override
  public void setInputStream(InputStream inputStream) {

    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream);
  }

  /**
   * Get this structure as DER encoded ASN1Object.
   * 
   * @param blocksize The blocksize to be used for BER encoding, or
   * &lt;= 0 if the value of this.blocksize should be used.
   * 
   * @return This structure as as ASN1Object.
   * 
   * @exception CMSException If the decoding of the internal data stream fails.
   */
  @Override
  protected ASN1Object toASN1Object(int blocksize) throws CMSException {

    // A positive argument wins, otherwise blockSize_ is used; e.g. blocksize 0 with the default
    // blockSize_ of -1 gives -1, and the outer SEQUENCE is then built with false.
    final int nestedBlockSize = blocksize > 0 ? blocksize : blockSize_;

    // recipients are required
    if (recipientInfos_ == null) {
      // Only a missing recipient vector is rejected here; an empty one is encoded.
      throw new CMSException("No recipients specified.");
    }

    // if the key has changed, prepare the keys for transport
    if ((symmetricKey_ != null) && keyChanged_) {
      Enumeration encodables = recipientInfos_.elements();
      RecipientInfo recip;
      while (encodables.hasMoreElements()) {
	recip = (RecipientInfo) encodables.nextElement();
	recip.encryptKey (symmetricKey_);
      }
      // The flag is cleared so later encodings reuse the already encrypted keys instead of
      // encrypting again.
      keyChanged_ = false;
    }

    // set block size for output stream
    encryptedContentInfo_.setBlockSize(nestedBlockSize);
    
    // create the ASN1Obect to be returned
    ConstructedType sequence = new SEQUENCE(nestedBlockSize > 0);
    
    // process version
    try {
      // Component order must match decode: version, optional [0] OriginatorInfo, recipient infos,
      // encrypted content info, optional [1] attributes.
      sequence.addComponent(new INTEGER(version_));
      // originator info
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
	// add as CONTEXT SPECIFIC
	sequence.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }      
      // add original recipientInfos for encoding
      sequence.addComponent(RecipientInfo.createRecipientInfos (recipientInfos_));
      sequence.addComponent(encryptedContentInfo_.toASN1Object());
      // attributes
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        ASN1Object setOfUnprotectedAttributes = ASN.createSetOf(unprotectedAttrs_);
	// add as CONTEXT SPECIFIC
	sequence.addComponent(new CON_SPEC(1, setOfUnprotectedAttributes, true));
      }
    } catch (CodingException ex) {
      // Encoding failures of originator info, recipients or attributes surface as CMSException
      // with the exception text.
      throw new CMSException(ex.toString());
    }
    return sequence;
  }

}
