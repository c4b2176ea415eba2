package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The CMS AuthenticatedData type for streaming: the content is protected by a Mac whose key is
 * encrypted for each recipient.
 * <pre>
 * AuthenticatedData ::= SEQUENCE {
 *   version CMSVersion,
 *   originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *   recipientInfos RecipientInfos,
 *   macAlgorithm MessageAuthenticationCodeAlgorithm,
 *   digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL,
 *   encapContentInfo EncapsulatedContentInfo,
 *   authAttrs [2] IMPLICIT AuthAttributes OPTIONAL,
 *   mac MessageAuthenticationCode,
 *   unauthAttrs [3] IMPLICIT UnauthAttributes OPTIONAL }
 * </pre>
 * When parsing from a stream, the fields after the content are read once the content has been
 * read to its end (notifyEOF). The Mac is checked with verifyMac after the Mac key has been set
 * (setupMac) and the content has been read.
 */
public class AuthenticatedDataStream implements ContentStream, EOFListener, EncodeListener {

  /** Implicit mode: the content is included. */
  public static final int IMPLICIT = 1;
  /** Explicit mode: the content is not included. */
  public static final int EXPLICIT = 2;

  /** The mode: 1 implicit (content included), 2 explicit. */
  protected int mode_ = IMPLICIT;
  /** The version. */
  protected int version_;
  /** The optional originator info. */
  protected OriginatorInfo originatorInfo_;
  /** The recipient infos. */
  protected Vector recipientInfos_ = new Vector();
  /** The Mac algorithm. */
  protected AlgorithmID macAlgorithm_;
  /** The parameters of the Mac algorithm, or null. */
  protected AlgorithmParameterSpec macParameters_;
  /** The length of the Mac key to generate. */
  protected int keyLength_ = -1;
  /** The digest algorithm (needed with authenticated attributes). */
  protected AlgorithmID digestAlgorithm_;
  /** The type of the encapsulated content. */
  protected ObjectID contentType_;
  /** The encapsulated content info. */
  protected EncapsulatedContentInfoStream encapContentInfo_;
  /** The authenticated attributes. */
  protected AttributeSet authenticatedAttributes_ = new AttributeSet();
  /** The Mac value. */
  protected byte[] mac_;
  /** The unauthenticated attributes. */
  protected AttributeSet unauthenticatedAttributes_ = new AttributeSet();
  /** The Mac key. */
  protected SecretKey macKey_;
  /** The block size for indefinite length encoding. */
  protected int blockSize_ = 2048;
  /** The security provider, or null for the default one. */
  protected SecurityProvider securityProvider_;
  /** The parsed stream, positioned after the content once it has been read. */
  protected DerInputStream thisObject_;
  /** Whether the Mac key still has to be encrypted for the recipients. */
  protected boolean keyChanged_;
  /** Whether this object was parsed. */
  protected boolean parsed_;

  /** The content stream of a parsed object (after setupMac wrapped in a hash or Mac engine). */
  private InputStream contentStream;
  /** Computes the content digest while the content is read (with authenticated attributes). */
  private InputStreamHashEngine hashEngine;
  /** Computes the Mac while the content is read (without authenticated attributes). */
  private InputStreamMacEngine macEngine;

  /**
   * Default constructor, for parsing (e.g. by the ContentInfoStream factory).
   */
  public AuthenticatedDataStream() {
  }

  /**
   * Parses an AuthenticatedData (or a ContentInfo holding one) from the given stream.
   * @param in the stream supplying the DER encoded AuthenticatedData
   * @exception CMSParsingException if the structure cannot be parsed
   * @exception IOException if reading fails
   */
  public AuthenticatedDataStream(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  private SecurityProvider provider() {
    return (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
  }

  public void decode(InputStream in) throws CMSParsingException, IOException {
    parsed_ = true;
    DerInputStream seq = ((in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    if (seq.nextTag() == 6) {
      if (!seq.readObjectID().equals(ObjectID.cms_authData)) {
        throw new CMSParsingException("Content type not AuthenticatedData!");
      }
      seq = seq.readContextSpecific().readSequence();
    }
    thisObject_ = seq;
    version_ = thisObject_.readInteger().intValue();
    if (thisObject_.nextIsContextSpecific()) {
      int tag = thisObject_.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected 0)");
      }
      originatorInfo_ = new OriginatorInfo(thisObject_);
    }
    recipientInfos_ = Util.getVector(RecipientInfo.parseRecipientInfos(thisObject_, securityProvider_));
    macAlgorithm_ = new AlgorithmID(thisObject_);
    if (thisObject_.nextIsContextSpecific()) {
      int tag = thisObject_.readContextSpecific(16);
      if (tag != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected 1)");
      }
      digestAlgorithm_ = new AlgorithmID(thisObject_);
    }
    encapContentInfo_ = new EncapsulatedContentInfoStream(thisObject_);
    contentType_ = encapContentInfo_.getContentType();
    if (!encapContentInfo_.hasContent()) {
      mode_ = EXPLICIT;
      notifyEOF();
    } else {
      contentStream = new NotifyEOFInputStream(encapContentInfo_.getContentInputStream());
      ((NotifyEOFInputStream) contentStream).addEOFListener(this);
    }
  }

  /**
   * Reads the authenticated attributes, the Mac and the unauthenticated attributes, which
   * follow the content.
   * @exception IOException if they cannot be parsed
   */
  public void notifyEOF() throws IOException {
    try {
      if (thisObject_.nextIsContextSpecific()) {
        int tag = thisObject_.readContextSpecific(17);
        if (tag != 2) {
          throw new IOException("Invalid tag of authenticated attributes: " + tag + "(Expected 2)");
        }
        authenticatedAttributes_ = new AttributeSet(thisObject_);
      }
      mac_ = thisObject_.readOctetStringByteArray();
      if (thisObject_.nextIsContextSpecific()) {
        int tag = thisObject_.readContextSpecific(17);
        if (tag != 3) {
          throw new IOException("Invalid tag of unauthenticated attributes: " + tag + "(Expected 3)");
        }
        unauthenticatedAttributes_ = new AttributeSet(thisObject_);
      }
    } catch (CodingException ex) {
      throw new IOException("Error parsing attributes: " + ex.getMessage());
    }
    if (Utils.getIaikProviderVersion() >= 3.16) {
      thisObject_.readEOC();
    }
  }

  /**
   * Gets the content type: AuthenticatedData.
   * @return ObjectID.cms_authData
   */
  public ObjectID getContentType() {
    return ObjectID.cms_authData;
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Adds a recipient. It gets this object's security provider if it has none.
   * @param recipientInfo the recipient
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider_);
    }
    recipientInfos_.addElement(recipientInfo);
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
   * Sets the authenticated attributes (a MessageDigest attribute is added when encoding).
   * @param attributes the authenticated attributes
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes_ = new AttributeSet(attributes);
  }

  /**
   * Gets the value of the MessageDigest attribute of the authenticated attributes.
   * @return the authenticated content digest
   * @exception CMSException if there is no MessageDigest attribute
   */
  public byte[] getAuthenticatedDigest() throws CMSException {
    try {
      Attribute attr = authenticatedAttributes_.getAttribute(CMSMessageDigest.oid);
      AttributeValue value = (attr == null) ? null : attr.getAttributeValue();
      if (value == null) {
        throw new CMSException("No MessageDigest attribute included!");
      }
      return (value instanceof CMSMessageDigest) ? ((CMSMessageDigest) value).getDigest()
          : new CMSMessageDigest(value.toASN1Object()).getDigest();
    } catch (CodingException ex) {
      throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
    }
  }

  /**
   * Gets the Mac value.
   * @return the Mac value (of a parsed object only after the content has been read)
   */
  public byte[] getMac() {
    return mac_;
  }

  /**
   * Gets the stream from which to read the content of a parsed object. After setupMac it
   * computes what verifyMac needs while it is read.
   * @return the content stream, or null if the content is not included
   */
  public InputStream getInputStream() {
    return contentStream;
  }

  /**
   * Sets the content of a parsed explicit (detached) object.
   * @param in the stream supplying the content
   */
  public void setInputStream(InputStream in) {
    contentStream = in;
  }

  /**
   * Sets the Mac key of a parsed object and prepares the content stream to compute the content
   * digest (with a digest algorithm) or the Mac (without) while it is read.
   * @param macKey the Mac key
   */
  public void setupMac(SecretKey macKey) {
    macKey_ = macKey;
    if (contentStream == null) {
      return;
    }
    try {
      if (digestAlgorithm_ != null) {
        hashEngine = provider().getInputStreamHashEngine(digestAlgorithm_, contentStream);
        contentStream = hashEngine.getInputStream();
      } else {
        macEngine = provider().getInputStreamMacEngine(macAlgorithm_, macKey_, provider().getAlgorithmParameterSpec(macAlgorithm_), contentStream);
        contentStream = macEngine.getInputStream();
      }
    } catch (Exception ex) {
      throw new CMSRuntimeException("Cannot setup Mac calculation: " + ex.toString(), ex);
    }
  }

  /**
   * Decrypts the Mac key with the recipient info for the given certificate and sets it up.
   * @param recipientKey the key of the recipient (e.g. its private key)
   * @param recipientCertificate the certificate of the recipient
   * @return the Mac key
   * @exception CMSException if there is no such recipient or the key cannot be decrypted
   * @exception InvalidKeyException if the recipient key is invalid
   */
  public SecretKey setupMac(Key recipientKey, X509Certificate recipientCertificate)
      throws CMSException, InvalidKeyException {
    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements();) {
      RecipientInfo ri = (RecipientInfo) en.nextElement();
      CertificateIdentifier certId = ri.isRecipientInfoFor(recipientCertificate);
      if (certId != null) {
        SecretKey macKey = ri.decryptKey(recipientKey, certId, macAlgorithm_.getRawImplementationName());
        setupMac(macKey);
        return macKey;
      }
    }
    throw new CMSException("No recipient for the given certificate included!");
  }

  /**
   * Verifies the Mac of a parsed object, after setupMac and after the content has been read.
   * @return true if the Mac is correct
   * @exception CMSMacException if the Mac cannot be verified
   */
  public boolean verifyMac() throws CMSMacException {
    if (macKey_ == null) {
      throw new CMSMacException("Cannot verify Mac. Mac key is not set!");
    }
    if (mac_ == null) {
      throw new CMSMacException("Cannot verify Mac. Content has not been read yet!");
    }
    try {
      byte[] mac;
      if (authenticatedAttributes_.size() > 0) {
        if (hashEngine == null) {
          throw new CMSMacException("Cannot verify Mac. Content digest not computed!");
        }
        if (!CryptoUtils.equalsBlock(hashEngine.getHash(), getAuthenticatedDigest())) {
          throw new InvalidContentHashException();
        }
        mac = provider().calculateMac(macAlgorithm_, macKey_, provider().getAlgorithmParameterSpec(macAlgorithm_),
            DerCoder.encode(authenticatedAttributes_.toAsn1SET(false)));
      } else {
        if (macEngine == null) {
          throw new CMSMacException("Cannot verify Mac. Mac over content not computed!");
        }
        mac = macEngine.getMac();
      }
      return CryptoUtils.equalsBlock(mac_, mac);
    } catch (CMSMacException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSMacException(ex.toString());
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Re-encodes a parsed AuthenticatedData: the content is copied from the content stream, and
   * the fields after it (read when the content has been read) are added behind it.
   * @param blockSize the block size for the content; 0 or less for this object's block size
   * @return this AuthenticatedData as ASN1Object
   * @exception CMSException if the structure is incomplete
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    if ((contentType_ == null) || (macAlgorithm_ == null) || recipientInfos_.isEmpty()) {
      throw new CMSException("Cannot encode AuthenticatedData: content type, Mac algorithm or recipients missing!");
    }
    SEQUENCE authData = new SEQUENCE(blockSize > 0);
    authData.addComponent(new INTEGER(version_));
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      authData.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
    }
    authData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
    authData.addComponent(macAlgorithm_.toASN1Object());
    if (digestAlgorithm_ != null) {
      authData.addComponent(new CON_SPEC(1, digestAlgorithm_.toASN1Object(), true));
    }
    EncapsulatedContentInfoStream eci = (mode_ == IMPLICIT && contentStream != null)
        ? new EncapsulatedContentInfoStream(contentStream, contentType_) : new EncapsulatedContentInfoStream(contentType_);
    eci.setBlockSize(blockSize);
    authData.addComponent(eci.toASN1Object());
    if (mode_ == IMPLICIT && contentStream != null) {
      // the fields after the content are known when the content has been written
      authData.addEncodeListener(this, 1, authData.countComponents() - 1);
    } else {
      try {
        encodeCalled(authData, 1);
      } catch (CodingException ex) {
        throw new CMSException(ex.getMessage());
      }
    }
    return authData;
  }

  /**
   * Adds the authenticated attributes, the Mac and the unauthenticated attributes.
   * @param owner the AuthenticatedData SEQUENCE being encoded
   * @param id the listener id
   * @exception CodingException if the attributes cannot be encoded or there is no Mac
   */
  public void encodeCalled(ASN1Object owner, int id) throws CodingException {
    if (mac_ == null) {
      throw new CodingException("Mac value not available!");
    }
    if (authenticatedAttributes_.size() > 0) {
      owner.addComponent(new CON_SPEC(2, authenticatedAttributes_.toAsn1SET(false), true));
    }
    owner.addComponent(new OCTET_STRING(mac_));
    if (unauthenticatedAttributes_.size() > 0) {
      owner.addComponent(new CON_SPEC(3, unauthenticatedAttributes_.toAsn1SET(), true));
    }
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version_ + "\n");
    sb.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    if (detailed) {
      for (int x = 0; x < recipientInfos_.size(); x++) {
        Utils.printIndented(recipientInfos_.elementAt(x).toString(), true, sb);
        sb.append("\n");
      }
    }
    sb.append("macAlgorithm: " + macAlgorithm_ + "\n");
    if (digestAlgorithm_ != null) {
      sb.append("digestAlgorithm: " + digestAlgorithm_ + "\n");
    }
    sb.append("content type: " + contentType_ + "\n");
    if (mac_ != null) {
      sb.append("mac: " + Util.toString(mac_, 0, 5) + "...\n");
    }
    return sb.toString();
  }

}
