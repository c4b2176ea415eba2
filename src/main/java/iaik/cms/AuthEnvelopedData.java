package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AuthEnvelopedData CMS content type: an authenticated encrypted content
 * together with the recipient infos needed to recover the content encryption
 * key and the MAC over the content.
 * <pre>
 * {@code
 * <CODE>
 * AuthEnvelopedData ::= SEQUENCE {
 *                    version Version,
 *                    originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *                    recipientInfos RecipientInfos,
 *                    encryptedContentInfo EncryptedContentInfo,
 *                    authenticatedAttributes [1] IMPLICIT AuthAttributes OPTIONAL,
 *                    authMac AuthMac,
 *                    unAuthenticatedAttributes [2] IMPLICIT UnauthAttributes OPTIONAL }
 * 
 * AuthAttributes ::= SET SIZE (1..MAX) OF Attribute
 *  
 * AuthMac ::= OCTET STRING
 *                    
 * Version ::= INTEGER
 * UnauthAttributes ::= SET SIZE (1..MAX) OF Attribute
 * }
 * </CODE>
 * </pre>
 * @see iaik.cms.RecipientInfo
 * @see iaik.cms.OriginatorInfo
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream implements Content {

  /**
   * Construct an empty AuthEnvelopedData
   */
  protected AuthEnvelopedData() {
    super();
    this.inputLength = -1;
  }

  /**
   * Constructs an AuthEnvelopedData from its DER encoded ASN.1 representation as returned
   * by toASN1Object().
   * 
   * @param data the ASN1Object containing the AuthEnvelopedData
   * @throws CMSParsingException if the AuthEnvelopedData is not properly DER encoded
   */
  public AuthEnvelopedData(ASN1Object data) throws CMSParsingException {
    this(data, null);  
  }  
  
  /**
   * Constructs an AuthEnvelopedData from its DER encoded ASN.1 representation as returned
   * by toASN1Object().
   * 
   * @param data the ASN1Object containing the AuthEnvelopedData
   * @param provider the SecurityProvider
   * @throws CMSParsingException if the AuthEnvelopedData is not properly DER encoded
   */
  public AuthEnvelopedData(ASN1Object data, SecurityProvider provider) throws CMSParsingException {
    // this() runs first so the length state is reset before decoding, and the provider is set
    // before decode() so the EncryptedContentInfo built while parsing gets it.
    this();
    this.securityProvider = provider;
    decode(data);
  }
  
  /**
   * Creates an AuthEnvelopedData from a clear text byte array.
   * 
   * @param contentType the type of the content to be encrypted
   * @param content the clear text data to be encrypted
   * @param encryptionAlgorithm The id of the symmetric algorithm used to encrypt the content
   * @throws CloneNotSupportedException if the given encryptionAlgorithm cannot be cloned
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] content,
      AlgorithmID encryptionAlgorithm) throws CloneNotSupportedException {
    // A key size of -1 leaves the key size unspecified, as in the constructors without that
    // argument.
    this(contentType, content, encryptionAlgorithm, -1);
  } 
  
  /**
   * Creates an AuthEnvelopedData from a clear text byte array.
   * 
   * @param contentType the type of the content to be encrypted
   * @param content the clear text data to be encrypted
   * @param encryptionAlgorithm the id of the algorithm used to encrypt the contents
   * @param keySize length of the encryption key to use in bits
   * @throws CloneNotSupportedException if the given encryptionAlgorithm cannot be cloned
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] content, 
      AlgorithmID encryptionAlgorithm, int keySize) throws CloneNotSupportedException {
    this(contentType, content, encryptionAlgorithm, keySize, null);
  }

  /**
   * Creates an AuthEnvelopedData from a clear text byte array.
   * 
   * @param eContentType the type of the content to be encrypted
   * @param clear the clear text data to be encrypted
   * @param encryptionAlgorithm the id of the algorithm used to encrypt the contents
   * @param keySize The size of the symmetric encryption key (optional)
   * @param provider the SecurityProvider
   * @throws CloneNotSupportedException if the given encryptionAlgorithm cannot be cloned
   */
  public AuthEnvelopedData(ObjectID eContentType, byte[] clear, 
      AlgorithmID encryptionAlgorithm, int keySize, SecurityProvider provider) 
    throws CloneNotSupportedException {
    this(); 
    this.securityProvider = provider;
    this.keySize = keySize;
    this.contentAlgorithm = encryptionAlgorithm;
    // The content info is flagged as authenticated and given the provider right away, so it is
    // encrypted as an authenticated content.
    this.encryptedContentInfo = new EncryptedContentInfo(eContentType, clear);
    encryptedContentInfo.setSecurityProvider(securityProvider);
    encryptedContentInfo.setAuthenticated(true);
    // The content length is taken from the clear text array, so a null array cannot get past this
    // constructor.
    this.inputLength = clear.length;
  }

  /**
   * Create a AuthEnvelopedData with an input stream to read the content from.
   *   
   * @param input the InputStream to read the encoded AuthEnvelopedData form 
   * @throws CMSParsingException
   * @throws IOException
   */
  public AuthEnvelopedData(InputStream input) throws CMSParsingException, IOException {
    this(input, null);
  }
  
  /**
   * Create a AuthEnvelopedData with an input stream to read the content from.
   *   
   * @param input the InputStream to read the encoded AuthEnvelopedData form 
   * @param provider the SecurityProvider
   * @throws CMSParsingException
   * @throws IOException
   */
  public AuthEnvelopedData(InputStream input, SecurityProvider provider) throws CMSParsingException, IOException {
    this();
    this.securityProvider = provider;
    decode(input);
  }
  
  /**
   * Creates an AuthEnvelopedData from a clear text byte array.
   * 
   * @param clear the clear text data to be encrypted
   * @param encryptionAlgorithm the id of the algorithm used to encrypt the contents
   * @throws CloneNotSupportedException if the given encryptionAlgorithm cannot be cloned
   */
  public AuthEnvelopedData(byte[] clear, AlgorithmID encryptionAlgorithm) throws CloneNotSupportedException {
    // Without an explicit content type the content is typed as plain CMS data.
    this(ObjectID.cms_data, clear, encryptionAlgorithm, -1);
  }  
  
  /**
   * Creates an AuthEnvelopedData from a clear text byte array.
   * 
   * @param clear the clear text data to be encrypted
   * @param encryptionAlgorithm the id of the algorithm used to encrypt the contents
   * @param keySize The size of the symmetric encryption key (optional)
   * @throws CloneNotSupportedException if the given encryptionAlgorithm cannot be cloned
   */
  public AuthEnvelopedData(byte[] clear, AlgorithmID encryptionAlgorithm, int keySize) throws CloneNotSupportedException {
    this(ObjectID.cms_data, clear, encryptionAlgorithm, keySize);      
  }
  
  /**
   * Create a new AuthEnvelopedData
   * @param recipientInfos the RecipientInfos 
   * @param encryptedContentInfo the EncryptedContentInfo
   */
  public AuthEnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
    // The supplied EncryptedContentInfo is used as it is, not copied, and is flagged as
    // authenticated below.
    this();
    this.setRecipientInfos(recipientInfos);
    this.encryptedContentInfo = encryptedContentInfo;
    this.encryptedContentInfo.setAuthenticated(true);
    // The content encryption algorithm is read from the content info so the two never differ.
    this.contentAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
  }

  @Override
  void parseEncryptedContent(DerInputStream dis) throws CMSParsingException, IOException  {
    // Provider and authenticated flag must be set before decode(), so the content info is parsed
    // with them.
    encryptedContentInfo = new EncryptedContentInfo();
    encryptedContentInfo.setSecurityProvider(securityProvider);
    encryptedContentInfo.setAuthenticated(true);
    encryptedContentInfo.decode(dis);
    notifyEOF();
      
    // The algorithm is only known once the content info has been decoded.
    contentAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
  }
  
  @Override
  boolean isSupported(int version) {
    // Only versions above 0 are accepted when parsing; 0 and negative versions are rejected.
    return version > 0;
  }
  
  /**
   * Parse the AuthEnvelopedData from the given ASN1Object.
   * 
   * @param data the AuthEnvelopedData as ASN1Object
   * @throws CMSParsingException
   */
  @Override
  public void decode(ASN1Object data) throws CMSParsingException {
    try {
      // The object is DER encoded and parsed again through the stream decoder, so there is only
      // one parsing path. An IOException keeps only its message in the CMSParsingException.
      decode(new ByteArrayInputStream(DerCoder.encode(data)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }
  
  /**
   * Get the decrypted content
   * @return the decrypted content data
   */
  public byte[] getContent() {
    // Every constructor in this class stores an EncryptedContentInfo, so the cast holds for
    // objects built here.
    return ((EncryptedContentInfo)encryptedContentInfo).getContent();
  }

  /**
   * Returns the DER encoding of this AuthEnvelopedData.
   * @return the byte array representation of this AuthEnvelopedData 
   * @throws CMSException on error encoding the object
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);
      return bos.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Set the input stream to read the content from
   * @param in the InputStream
   */
  @Override
  public void setInputStream(InputStream in) {
    // Fails with a clear message when no content info has been created or decoded yet.
    if (encryptedContentInfo == null) {
      throw new java.lang.NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo.setInputStream(in);
  }

}
