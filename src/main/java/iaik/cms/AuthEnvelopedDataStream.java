package iaik.cms;

import iaik.asn1.ASN;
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
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Models the CMS AuthEnvelopedData type.
 * 
 * <pre>
 * 
 *         AuthEnvelopedData ::= SEQUENCE {
 *            version CMSVersion,
 *            originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *            recipientInfos RecipientInfos,
 *            authEncryptedContentInfo EncryptedContentInfo,
 *            authAttrs [1] IMPLICIT AuthAttributes OPTIONAL,
 *            mac MessageAuthenticationCode,
 *            unauthAttrs [2] IMPLICIT UnauthAttributes OPTIONAL }
 * </pre>
 */
public class AuthEnvelopedDataStream implements EncodeListener, 
                                                ContentStream, 
                                                EOFListener {

  int version = 0;
  OriginatorInfo originatorInfo;
  Vector recipientInfos = new Vector();
  int blockSize = 2048;
  /**
   * -1 means the input length is unknown. setInputLength accepts only values of 0 or more.
   */
  long inputLength = -1;
  EncryptedContentInfoStream encryptedContentInfo;
  AttributeSet authenticatedAttributes;
  byte[] mac;
  AttributeSet unauthenticatedAttributes;
  
  private DerInputStream derStream;
  SecurityProvider securityProvider;  
  
  /**
   * The keysize that shall be used if a key is generated.
   */
  int keySize;
  /**
   * The content authentication encryption algorithm to be used.
   */
  AlgorithmID contentAlgorithm;
  
  
  private static boolean debugMode = false;
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }
  
  
  /**
   * An empty constructor for use by subclasses only.
   */
  protected AuthEnvelopedDataStream () { 

  }

  /**
   * Constructs a new AuthEnvelopedData object.
   * 
   * @param streamToProtect the content stream to be protected.
   */
  public AuthEnvelopedDataStream(ObjectID contentType,
                           InputStream streamToProtect,
                           AlgorithmID contentAuthEncAlgorithmID) 
  {         
    this(contentType, streamToProtect, contentAuthEncAlgorithmID, -1, null);
  }
  
  /**
   * Constructs a new AuthEnvelopedData object.
   * 
   * @param streamToProtect the content stream to be protected.
   */
  public AuthEnvelopedDataStream(ObjectID contentType,
                           InputStream streamToProtect,
                           AlgorithmID contentAuthEncAlgorithmID,
                           int keySize) 
  {         
    this(contentType, streamToProtect, contentAuthEncAlgorithmID, keySize, null);
  }

  
  /**
   * Constructs a new AuthEnvelopedData object.
   * 
   * @param streamToProtect the content stream to be protected.
   */
  public AuthEnvelopedDataStream(ObjectID contentType,
                           InputStream streamToProtect,
                           AlgorithmID contentAuthEncAlgorithmID,
                           int keySize,
                           SecurityProvider securityProvider) 
  {         
    this();
    
    this.securityProvider = securityProvider; 
    this.keySize = keySize;
    this.contentAlgorithm = contentAuthEncAlgorithmID;
    // keySize -1 here leads to the default key size when the cipher is set up during encoding.
    encryptedContentInfo = new EncryptedContentInfoStream(contentType, streamToProtect);    
    encryptedContentInfo.setSecurityProvider(this.securityProvider);
    encryptedContentInfo.setAuthenticated(true);
  }
  
  /**
   * Constructs a new AuthEnvelopedDataStream object.
   * 
   * @param asnSequence the input stream.
   */
  public AuthEnvelopedDataStream(InputStream asnSequence) 
      throws CMSParsingException, IOException {
    this(asnSequence, (SecurityProvider) null);
  }
  
  /**
   * Constructs a new AuthEnvelopedDataStream object.
   * @param streamToProtect
   * @param contentAuthEncAlgorithmID
   */
  public AuthEnvelopedDataStream(InputStream streamToProtect,
                                 AlgorithmID contentAuthEncAlgorithmID) 
  {    
    this(ObjectID.cms_data, streamToProtect, contentAuthEncAlgorithmID, -1, null);
  }
  
  /**
   * Constructs a new AuthEnvelopedDataStream object.
   * @param streamToProtect
   * @param contentAuthEncAlgorithmID
   * @param keySize
   */
  public AuthEnvelopedDataStream(InputStream streamToProtect,
                                 AlgorithmID contentAuthEncAlgorithmID,
                                 int keySize) 
  {    
    this(ObjectID.cms_data, streamToProtect, contentAuthEncAlgorithmID, keySize, null);
  }
  
  /**
   * Constructs a new AuthEnvelopedDataStream object.
   * 
   * @param asnSequence the input sequence.
   * @param securityProvider the security provider to be used.
   */
  public AuthEnvelopedDataStream(InputStream asnSequence, 
                                 SecurityProvider securityProvider) 
      throws CMSParsingException, IOException 
  {

    this();
    
    this.securityProvider = securityProvider;    
    decode(asnSequence);
  }
  
  
  /**
   * Constructs an AuthEnvelopedData object from the given RecipientInfos and
   * EncryptedContentInfo.
   */
  public AuthEnvelopedDataStream(RecipientInfo[] recipientInfos, EncryptedContentInfoStream encrContentInfo) {    
    this();
    
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo = encrContentInfo;
    this.encryptedContentInfo.setAuthenticated(true);
    // The content algorithm is taken from the given content info so that encoding and setupCipher
    // use the same algorithm.
    this.contentAlgorithm = this.encryptedContentInfo.getContentEncryptionAlgorithm(); 
  }
  
  /**
   * A spec is returned only when the algorithm ID carries no parameters. If it does carry
   * parameters, those are used instead and null is returned. CCM gets a spec with the message
   * length, GCM only when there is AAD, and any other algorithm gets null.
   */
  static AlgorithmParameterSpec createAlgorithmSpec(
      AlgorithmID contentAuthEncAlgID, byte[] aad, long messageLength) throws InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec spec;
    spec = null;
    if(contentAuthEncAlgID == null)
      throw new NullPointerException(
          "Content authenticated encryption algorithm must not be null!");  
    
    if (contentAuthEncAlgID.getParameter() == null)
    {      
      boolean ccm = contentAuthEncAlgID.equals(AlgorithmID.aes128_CCM) ||
                      contentAuthEncAlgID.equals(AlgorithmID.aes192_CCM) ||
                      contentAuthEncAlgID.equals(AlgorithmID.aes256_CCM);

      if (aad != null){
        if (ccm){                    
          spec = new CCMCMSParameterSpec(messageLength, aad, null, null);
        }
        else if (contentAuthEncAlgID.equals(AlgorithmID.aes128_GCM) ||
                 contentAuthEncAlgID.equals(AlgorithmID.aes192_GCM) ||
                 contentAuthEncAlgID.equals(AlgorithmID.aes256_GCM)){                          
          spec = new GCMParameterSpec(aad, null);
        }                 
      }
      else if (ccm && messageLength >= 0){
        spec = new CCMCMSParameterSpec(messageLength, null, null, null);
      }                      
    }
    
    return spec;    
  }

  
  /*
   * AuthEncryptedContentInfo:
   * 
    SEQUENCE {
      contentType ContentType(ObjectID),
      contentEncryptionAlgorithm ContentAuthenticatedEncryptionAlgorithmIdentifier
      encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
   */
  void parseEncryptedContent(DerInputStream derInputStream) throws CMSParsingException, IOException{
    DerInputStream encryptedContentInfoStream = derInputStream.readSequence(); 
    ObjectID contentType = encryptedContentInfoStream.readObjectID();
    contentAlgorithm = new AlgorithmID(encryptedContentInfoStream);

    // CCM and GCM content is read completely into a non-streaming EncryptedContentInfo. notifyEOF
    // then runs at once, so the mac and authenticated attributes are known before setupCipher
    // builds the parameter spec from them. notifyEOF needs derStream, which decode sets before
    // calling this.
    if (contentAlgorithm.equals(AlgorithmID.aes128_CCM) ||
        contentAlgorithm.equals(AlgorithmID.aes192_CCM) ||
        contentAlgorithm.equals(AlgorithmID.aes256_CCM) ||
        contentAlgorithm.equals(AlgorithmID.aes128_GCM) ||
        contentAlgorithm.equals(AlgorithmID.aes192_GCM) ||
        contentAlgorithm.equals(AlgorithmID.aes256_GCM)){
      encryptedContentInfo = new EncryptedContentInfo(contentType, contentAlgorithm);
      encryptedContentInfo.setSecurityProvider(this.securityProvider);
      encryptedContentInfo.setAuthenticated(true);
      ((EncryptedContentInfo) encryptedContentInfo).readEncryptedContent(encryptedContentInfoStream);
      // This relies on derStream already being positioned directly behind the encrypted content.
      notifyEOF();
    }
    else{
      // For all other algorithms the content stays a stream. The trailing fields after it can only
      // be parsed once the content has been read to its end, so the stream is wrapped to call
      // notifyEOF at that point.
      encryptedContentInfo = new EncryptedContentInfoStream(contentType, contentAlgorithm);
      encryptedContentInfo.setSecurityProvider(this.securityProvider);
      encryptedContentInfo.setAuthenticated(true);
      encryptedContentInfo.readEncryptedContent(encryptedContentInfoStream);
      if (encryptedContentInfo.inputStream != null){
        encryptedContentInfo.inputStream = new NotifyEOFInputStream(encryptedContentInfo.inputStream);
        
        ((NotifyEOFInputStream)encryptedContentInfo.inputStream).addEOFListener(this);
      }
    }
  }
  
 /**
  * Decides whether the outer SEQUENCE is encoded with indefinite length;
  * may be overridden by subclasses.
  */ 
  boolean isSupported(int blockSize){
    return true;
  }

  /**
   * Adds a new RecipientInfo to this AuthEnvelopedData object.
   * 
   * @param recipientInfo the RecipientInfo to be added.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // check if the RecipientInfo is initialized with the used SecurityProvider
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider);
    }

    recipientInfos.addElement(recipientInfo);
  }

  /**
   * Reads the next object from the given of InputStream. The decoded object
   * will be stored in the internal data structures of this
   * AuthEnvelopedDataStream object.
   * 
   * @param inputStream
   *          the InputStream to read from.
   */
  @Override
  public void decode(InputStream inputStream) 
      throws CMSParsingException, IOException {

    // The input may be a full ContentInfo, with the OBJECT IDENTIFIER followed by an explicit [0],
    // or the bare AuthEnvelopedData SEQUENCE.
    DerInputStream seq = (!(inputStream instanceof DerInputStream)) ? 
                             new DerInputStream(inputStream) : 
                               (DerInputStream) inputStream;
    seq = seq.readSequence();    

    // 6: OBJECT IDENTIFIER tag, content type present
    if (seq.nextTag() == 6) {
      if (!seq.readObjectID().equals(ObjectID.cms_authEnvelopedData)) {
        throw new CMSParsingException("Content type not AuthEnvelopedData!");
      }
      derStream = seq.readContextSpecific().readSequence();
    } else{
      derStream = seq;
    }
    
    version = derStream.readInteger().intValue();

    if (derStream.nextIsContextSpecific()) {
      // 16 is the universal SEQUENCE tag, so the implicitly tagged [0] is read as the
      // OriginatorInfo SEQUENCE. Any other context-specific tag here is rejected.
      int t = derStream.readContextSpecific(16);
      if (t == 0) {
        originatorInfo = new OriginatorInfo(derStream);
      } else {
        throw new CMSParsingException(
            "Invalid OriginatorInfo tag: " + t);
      }
    }

    RecipientInfo[] parsedRecipientInfos = RecipientInfo.parseRecipientInfos(derStream,
                                                                        securityProvider);
    
    // Recipient infos from decoding replace any present before.
    recipientInfos = Util.getVector(parsedRecipientInfos);
    
    //set originator to KeyAgreeRecipientInfos
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      for (int i = 0; i < parsedRecipientInfos.length; i++) {
        // Only key agreement recipient infos, which are cast to KeyAgreeRecipientInfo, receive an
        // originator public key from the OriginatorInfo.
        if (parsedRecipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) 
        {
          KeyAgreeRecipientInfo rInfo =
              (KeyAgreeRecipientInfo) parsedRecipientInfos[i];

          KeyIdentifier originator = rInfo.getOriginator();
          
          // only certificate based originators are looked up in the OriginatorInfo
          if ((originator == null) || (originator.getKeyIdType() == 4)) {
            continue;
          }

          // A failed certificate lookup is ignored. The originator public key is then left unset
          // for this recipient.
          try {
            X509Certificate certificate = originatorInfo.getCertificate((CertificateIdentifier)originator);
            if (certificate != null) {
              rInfo.setOriginatorPublicKey(certificate.getPublicKey(), null);
            }
          } catch (Exception ex) {
            // Exception is ignored.
          }          
        }
      }
    }
    
    // This must come last: the encrypted content is the last field before the optional trailing
    // fields that notifyEOF reads.
    parseEncryptedContent(derStream);

  }
  
  

  /**
   * Implementation of the <code>EncodeListener</code> interface.
   * 
   * @param construct a Construct instance.
   * @param level ignored.
   */
  @Override
  public void encodeCalled(ASN1Object construct, int level) throws CodingException {

    // The trailing fields are appended in the order authAttrs [1], mac, unauthAttrs [2], as the
    // AuthEnvelopedData structure requires. Empty attribute sets are left out rather than encoded
    // as an empty SET.
    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
      SET attributeASN = authenticatedAttributes.toAsn1SET(true);
      construct.addComponent(new CON_SPEC(1, attributeASN, true));
    }
    
    if (mac == null){
      // The mac is taken from the content info only now, after the encrypted content has been
      // written. A mac set earlier through setMac takes precedence.
      mac = encryptedContentInfo.getMac2();
    }
    
    // The mac field is mandatory in the structure, so an empty OCTET STRING is written when no mac
    // is available.
    construct.addComponent((mac == null) ? new OCTET_STRING(new byte[0]) : new OCTET_STRING(mac));
    
    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
      SET attributeASN = unauthenticatedAttributes.toAsn1SET(true);
      construct.addComponent(new CON_SPEC(2, attributeASN, true));
    }    
  }

  /**
   * Returns the authenticated attribute with the given object ID. If this
   * AuthEnvelopedData object contains more than one attribute having the same
   * object ID, only the first one will be returned.
   * 
   * @param oid the objectID of the attribute.
   * @return the attribute or <code>null</code> if there is no attribute with
   *         the objectID <code>oid</code>.
   */
  public Attribute getAuthenticatedAttribute(ObjectID oid) {
    return (authenticatedAttributes != null) ? authenticatedAttributes.getAttribute(oid) : null;
  }

  /**
   * Returns an array of all authenticated attributes.
   * 
   * @return the array of authenticated attributes.
   */
  public Attribute[] getAuthenticatedAttributes() {
    return (authenticatedAttributes == null) ? new Attribute[0] : authenticatedAttributes.toArray();
  }

  /**
   * Returns the block size used for encoding.
   */
  @Override
  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Returns the type of the content stream.
   * 
   * @return the type of the content stream.
   */
  @Override
  public ObjectID getContentType() {
    return ObjectID.cms_authEnvelopedData;
  }

  /**
   * Returns the EncryptedContentInfo object contained in this
   * AuthEnvelopedData object.
   * 
   * @return the EncryptedContentInfo object.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  /**
   * Returns the InputStream, this AuthEnvelopedDataStream object reads
   * the content from.
   * 
   * @return the InputStream to read the content from.
   */
  public InputStream getInputStream() {
    // After stream decoding this is the wrapped stream, so reading it to the end triggers
    // notifyEOF and fills the mac and attributes.
    return encryptedContentInfo.getInputStream();
  }

  /**
   * Returns the message authentication code.
   */
  public byte[] getMac() {
    // This stays null until the mac has been parsed, computed during encoding, or set explicitly.
    return mac;
  }


  /**
   * Returns the originatorInfo contained in this AuthEnvelopedData object.
   * 
   * @return the OriginatorInfo or null if none is included.
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  }

  /**
   * Returns the RecipientInfo for the given RecipientIdentifier. If there is
   * no such RecipientInfo, <code>null</code> will be returned.
   * 
   * @param recipientIdentifier
   *          the recipientIdentifer
   * @return the RecipientInfo
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipientIdentifier) {
    RecipientInfo recipientInfo;

    for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
      recipientInfo = (RecipientInfo) e.nextElement();

      if (recipientInfo.isRecipientInfoFor(recipientIdentifier)) {
        return recipientInfo;
      }
    }

    return null;
  }

  /**
   * Returns the RecipientInfo for the given certificate. If there is no such
   * RecipientInfo, <code>null</code> will be returned.
   * 
   * @param recipientCertificate
   *          the recipientInfo corresponding to the certificate or null if
   *          there is no appropriate recipientInfo.
   * @return the RecipientInfo
   */
  
  public RecipientInfo getRecipientInfo(X509Certificate recipientCertificate) {
    RecipientInfo recipientInfo;

    for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
      recipientInfo = (RecipientInfo) e.nextElement();

      if (recipientInfo.isRecipientInfoFor(recipientCertificate) != null) {
        return recipientInfo;
      }
    }

    return null;
  }

  /**
   * Returns an array of all included RecipientInfos.
   * 
   * @return the array of RecipientInfos.
   */
  public RecipientInfo[] getRecipientInfos() {
    return (RecipientInfo[]) Util.toArray(recipientInfos, RecipientInfo.class);
  }

  /**
   * Returns an array of RecipientInfos of the given type.
   * 
   * @param type
   *          the type of the RecipientInfos to return.
   * @return the array of RecipientInfos of the given type.
   */
  public RecipientInfo[] getRecipientInfos(int type) {
    RecipientInfo ri;
    Enumeration en = recipientInfos.elements();
    Vector result = new Vector();

    while (en.hasMoreElements()) {
      ri = (RecipientInfo) en.nextElement();

      if (ri.getRecipientInfoType() == type) {
        result.addElement(ri);
      }
    }

    // Returns an empty array, never null, when no RecipientInfo has the given type.
    RecipientInfo[] ris = new RecipientInfo[result.size()];
    result.copyInto(ris);

    return ris;
  }

  /**
   * Returns the SecurityProvider used for cryptographic operations.
   * 
   * @return the SecurityProvider.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns the unauthenticated attribute with the given object ID. If this
   * AuthEnvelopedData object contains more than one attribute having the same
   * object ID, only the first one will be returned.
   * 
   * @param oid the objectID of the attribute.
   * @return the or <code>null</code> if there is no attribute with the
   *         objectID <code>oid</code>.
   */
  public Attribute getUnauthenticatedAttribute(ObjectID oid) {
    return (unauthenticatedAttributes != null) ? unauthenticatedAttributes.getAttribute(oid) : null;
  }

  /**
   * Returns an array of all unauthenticated attributes.
   * 
   * @return the array of unauthenticated attributes.
   */
  public Attribute[] getUnauthenticatedAttributes() {
    return (unauthenticatedAttributes == null) ? new Attribute[0] : unauthenticatedAttributes.toArray();
  }

  /**
   * Get the version of this AuthEnvelopedData.
   * 
   * @return the version.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Called when the end of the encrypted content has been reached; parses the
   * authenticated attributes, the mac and the unauthenticated attributes.
   * @throws IOException 
   * 
   */  
  @Override
  public void notifyEOF() throws IOException{
    // check, if there are authenticated attributes
    if (derStream.nextIsContextSpecific()){
      try{
        // 17 is the universal SET tag, so the implicitly tagged [1] is read as a SET of
        // attributes.
        int t = derStream.readContextSpecific(17);
        if (t == 1) {
          // authenticated attributes present
          authenticatedAttributes = new AttributeSet(derStream);
          if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
            SET attributeASN = authenticatedAttributes.toAsn1SET(true);
            // The re-encoded attribute SET becomes the additional authenticated data. It has to
            // equal the bytes the sender authenticated, or verification with the mac fails.
            encryptedContentInfo.setAdditionalAuthData2(DerCoder.encode(attributeASN));   
          }
        }
        else{
          throw new IOException("Error parsing authenticated attributes. Invalid tag: " + t);
        }
      }
      catch(CodingException e){
        throw new IOException("Error parsing authenticated attributes: " + e.getMessage());
      }
    }

    // The mac is mandatory and always follows the optional authenticated attributes.
    mac = derStream.readOctetStringByteArray();

    if (derStream.nextIsContextSpecific()){
      try{
        // Only [2] may follow the mac; any other tag is rejected.
        int t = derStream.readContextSpecific(17);
        if (t == 2) {
          // unauthenticated attributes present
          unauthenticatedAttributes = new AttributeSet(derStream);
        }
        else{
          throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + t);
        }
      }  
      catch(CodingException e){
        throw new IOException("Error parsing unauthenticated attributes: " + e.getMessage());
      }
    }
    
    if (Utils.getIaikProviderVersion() >= 3.16){
      derStream.readEOC();
    }

  }


  
  
  /**
   * Set the list of authenticated attributes to be included in this
   * AuthEnvelopedData.
   * 
   * @param theAttributes the list of attributes. May be <code>null</code>.
   */
  public void setAuthenticatedAttributes(Attribute[] theAttributes) {
    this.authenticatedAttributes = (theAttributes == null) ? null : new AttributeSet(theAttributes);
  }

  /**
   * Sets the block size used for encoding.
   */
  @Override
  public void setBlockSize(int theBlockSize) {
    blockSize = theBlockSize;
  }


  /**
   * Set the length of the data to be input.
   * 
   * @param inputLength
   */
  public void setInputLength(long inputLength) {
    // Zero is allowed; negative values are rejected, since -1 is reserved for an unknown length.
    if (inputLength < 0){
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    this.inputLength = inputLength;
  }


  /**
   * Sets the input stream reading the content of this AuthEnvelopedDataStream
   * object.
   * 
   * @param theInputStream the InputStream to set.
   */
  public void setInputStream(InputStream theInputStream) {
    if (encryptedContentInfo == null) {
      throw new NullPointerException(
          "Cannot set content input stream. "
              + "Internal EncryptedContentInfo not initialized!");
    }

    encryptedContentInfo.setInputStream(theInputStream);
  }

  
  public void setMac(byte[] mac){
    this.mac = mac;
  }

  /**
   * Sets the originatorInfo in this AuthEnvelopedData object.
   * 
   * @param originatorInfo the OriginatorInfo to be included.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
  }

  /**
   * Sets the recipientInfos in this AuthEnvelopedData object. Replaces all
   * previous RecipientInfos with the given one.
   * 
   * @param recipientInfos the RecipientInfos to be included.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // All previous recipients are removed first. A null array throws NullPointerException after
    // the list has been cleared.
    this.recipientInfos.removeAllElements();

    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Sets the SecurityProvider used for cryptographic operations.
   * 
   * @param theSecurityProvider the SecurityProvider to use.
   */
  public void setSecurityProvider(SecurityProvider theSecurityProvider) {
    securityProvider = theSecurityProvider;

    // As with addRecipientInfo, only recipients and the content info that lack a provider receive
    // this one.
    if (recipientInfos != null) {
      Object[] tmp = Util.toArray(recipientInfos);

      for (int i = 0; i < tmp.length; i++) {
        RecipientInfo ri = (RecipientInfo) tmp[i];

        if (ri.getSecurityProvider() == null) {
          ri.setSecurityProvider(securityProvider);
        }
      }
    }

    if ((encryptedContentInfo != null) && (encryptedContentInfo.getSecurityProvider() == null)) {
      encryptedContentInfo.setSecurityProvider(theSecurityProvider);
    }
  }

  
  /**
   * Set the list of unauthenticated attributes to be included in this
   * AuthEnvelopedData.
   * 
   * @param theAttributes the list of attributes. May be <code>null</code>.
   */
  public void setUnauthenticatedAttributes(Attribute[] theAttributes) {
    this.unauthenticatedAttributes = (theAttributes == null) ? null : new AttributeSet(theAttributes);
  }
  
  
  /**
   * Decrypt the content encryption key included in the i_th RecipientInfo with
   * the given recipientKey.
   * 
   * @param recipientKey the key for decryption
   * @param recipientIndex the index of the recipientInfo to decrypt
   * @return the key used to encrypt the content.
   * @exception CMSException if the given RecipientInfo does not include the
   *              appropriate identifier to decrypt the content encryption key.
   */
  public SecretKey setupCipher(Key recipientKey, int recipientIndex) 
    throws CMSException, 
           InvalidKeyException, 
           NoSuchAlgorithmException 
           
  {    
    // Index bounds are checked here so that an invalid index gives a clear message instead of a
    // Vector error.
    if ((recipientIndex < 0) || (recipientIndex >= recipientInfos.size())) {
      throw new ArrayIndexOutOfBoundsException(
          "RecipientInfo index out of bounds!");
    }

    RecipientInfo recipientInfo = (RecipientInfo) recipientInfos.elementAt(recipientIndex);
    // retrieve the content encryption key
    SecretKey contentEncryptionKey = recipientInfo.decryptKey(recipientKey
                                  , null
                                  , encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());

    setupCipher(contentEncryptionKey);

    return contentEncryptionKey;
  }

  
  
  /**
   * Decrypt the content encryption key included in the RecipientInfo with the
   * given identifier.
   * 
   * @param recipientKey the key for decryption
   * @param recipientIdentifier the recipientIdentifier of the recipientInfo to
   *          decrypt
   * @return the key used to encrypt the content.
   * @exception CMSException if the given RecipientInfo does not include the
   *              appropriate identifier to decrypt the content encryption key.
   */
  public SecretKey setupCipher(Key recipientKey, 
                               KeyIdentifier recipientIdentifier) 
      throws CMSException, InvalidKeyException, NoSuchAlgorithmException {

    RecipientInfo recipientInfo = getRecipientInfo(recipientIdentifier);
    
    if (recipientInfo == null) {
      throw new CMSException(
          "No recipient for the given recipient identifier included!");
    }
    
    SecretKey contentEncryptionKey = recipientInfo.decryptKey(recipientKey, 
                                                              recipientIdentifier
                                                            , encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());
    
    setupCipher(contentEncryptionKey);
  
    return contentEncryptionKey;
  }

    
  /**
   * Decrypt the content encryption key included in the RecipientInfo with the
   * given certificate.
   * 
   * @param recipientKey
   *          the key for decryption
   * @return the key used to encrypt the content.
   * @exception CMSException
   *              if the given RecipientInfo does not include the appropriate
   *              identifier to decrypt the content encryption key.
   */
  public SecretKey setupCipher(Key recipientKey,
                               X509Certificate certificate) 
                                 throws CMSException, 
                                        InvalidKeyException, 
                                        NoSuchAlgorithmException 
  {

    RecipientInfo recipientInfo = null;
    CertificateIdentifier certificateIdentifier = null;

    Enumeration e = recipientInfos.elements();
    while (e.hasMoreElements()) {
      recipientInfo = (RecipientInfo) e.nextElement();

      certificateIdentifier = recipientInfo.isRecipientInfoFor(certificate);

      if (certificateIdentifier != null) {
        break;
      }
    }

    if (certificateIdentifier == null) {
      // no matching cert
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    SecretKey contentEncryptionKey = (recipientInfo.decryptKey(recipientKey
                                                             , certificateIdentifier, encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName()));

    setupCipher(contentEncryptionKey);

    return contentEncryptionKey;
  }


  
  /**
   * Set up the content encryption algorithm using the given key.
   * 
   * @param contentEncryptionKey
   *          the encryption key for the content encryption algorithm.
   * @throws CMSException 
   * @throws NoSuchAlgorithmException 
   * @throws InvalidKeyException 
   */
  public void setupCipher(Key contentEncryptionKey) throws CMSException,
                                             InvalidKeyException,
                                             NoSuchAlgorithmException
  {
    AlgorithmParameterSpec spec = null;
    byte[] aad = null;
    // The content algorithm parameters are expected as a SEQUENCE of two components: a nonce OCTET
    // STRING and an ICV length INTEGER. Without parameters, or for other algorithms, spec stays
    // null and the cipher is set up from the key alone.
    ASN1Object algorithmParameter = this.contentAlgorithm.getParameter();
    if (algorithmParameter != null){
      boolean ccm = contentAlgorithm.equals(AlgorithmID.aes128_CCM) ||
                      contentAlgorithm.equals(AlgorithmID.aes192_CCM) ||
                      contentAlgorithm.equals(AlgorithmID.aes256_CCM);

      if (ccm ||
          contentAlgorithm.equals(AlgorithmID.aes128_GCM) ||
          contentAlgorithm.equals(AlgorithmID.aes192_GCM) ||
          contentAlgorithm.equals(AlgorithmID.aes256_GCM)){                  
        String algName = contentAlgorithm.getName();
        try{                
          if (!algorithmParameter.isA(ASN.SEQUENCE)){
              throw new CMSException("Invalid " + algName + " parameter encoding! Expected SEQUENCE!");
          }
          if (algorithmParameter.countComponents() != 2){
            throw new CMSException("Invalid number of " + algName + 
                                   " parameter compontents! Expected 2!");
          }
          ASN1Object comp1 = algorithmParameter.getComponentAt(0);
          if (!comp1.isA(ASN.OCTET_STRING)){
            throw new CMSException("Invalid nonce component of " + algName + 
                                   " parameter! Expected OCTET STRING!");
          }
          byte[] nonce = (byte[])comp1.getValue();
          ASN1Object comp2 = algorithmParameter.getComponentAt(1);
          if (!comp2.isA(ASN.INTEGER)){
            throw new CMSException("Invalid ICVlen component of " + algName + 
                                   " parameter! Expected INTEGER!");
          }
          int iCVlen = ((BigInteger)comp2.getValue()).intValue();
          // The AAD must be registered on the content info before the cipher is initialised,
          // because it is fed to CCM/GCM together with the spec.
          if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
            SET attributeASN = authenticatedAttributes.toAsn1SET(true);
            aad = DerCoder.encode(attributeASN);   
            encryptedContentInfo.setAdditionalAuthData2(aad);
          }
                    
          if (ccm){  
           
            // CCM needs the message length up front. An explicit input length is used if it is
            // positive; otherwise the length of fully buffered content is used, which is available
            // only for the non-streaming EncryptedContentInfo. If neither applies the value stays
            // at -1 or 0.
            long messageLength = inputLength;
            if (messageLength <= 0 && encryptedContentInfo instanceof EncryptedContentInfo){
              byte[] message = ((EncryptedContentInfo)encryptedContentInfo).getContent();
              if (message != null){
                // An array length is never negative, so the mask leaves it unchanged; for example,
                // 1000 stays 1000L.
                messageLength = 0xffffffffL & message.length;
              }
            }
            
            try {
              // When decoding CCM/GCM the mac has already been parsed, so the spec carries the
              // received mac to check against. Without a mac, only the tag length iCVlen is given.
              if (mac == null){
                spec = new CCMCMSParameterSpec(messageLength, aad, nonce, iCVlen);
              }
              else{
                spec = new CCMCMSParameterSpec(messageLength, aad, nonce, mac);
              }
            } catch (Exception e) {
              throw new CMSException("Cannot create CCM parameters: " 
                  + e.toString());
            }
          }
          else{
            try {
              spec = (mac == null) ?
                        new GCMParameterSpec(aad, nonce, iCVlen) :
                           new GCMParameterSpec(aad, nonce, mac);
            } catch (Exception e) {
              throw new CMSException("Cannot create GCM parameters: " 
                  + e.toString());
            }
          }

        }catch (CodingException e){
          throw new CMSException("Cannot parse "+ algName +" parameters: " 
            + e.toString());
        }
      }
    }

    try {
      if (spec != null){
        encryptedContentInfo.setupCipher(contentEncryptionKey, spec);
      }
      else{
        encryptedContentInfo.setupCipher(contentEncryptionKey);
      }
    } catch(InvalidAlgorithmParameterException e){
      throw new CMSException("Error setting up cipher for decryption: " 
          + e.toString());
    }
  } 
  
 
  /******************* EXPORT ************************************************/
  
  @Override
  public ASN1Object toASN1Object(){
    return toASN1Object(-1);    
  }

  
  /* encode */
  protected ASN1Object toASN1Object(int blockSize)
  {
    try {
    SEQUENCE result;
    // variables needed for initializing encryption
    SecretKey contentEncryptionKey;
    AlgorithmParameterSpec spec;

    {
      // A blockSize of zero or less falls back to the configured block size (2048 by default).
      if (blockSize <= 0) {
        blockSize = this.blockSize;
      }
      // Encoding without recipients is refused, since no one could recover the content encryption
      // key.
      if ((recipientInfos == null) || (recipientInfos.size() == 0)) {
        throw new CMSException("No recipients specified.");
      }

      encryptedContentInfo.setBlockSize(blockSize);

      // initialize encryption, if this was not done yet
      if (encryptedContentInfo.cipher_ == null)
      {
        try {
          boolean doAuthentication =  (authenticatedAttributes != null && authenticatedAttributes.size() > 0) ? true : false;
          byte[] aad = null; 
          // A parameter spec is built only if there is AAD or a known input length. Otherwise spec
          // is null and the default parameters apply.
          if (doAuthentication || inputLength >= 0){
            if (doAuthentication) {
              SET attributeASN = authenticatedAttributes.toAsn1SET(true);
              aad = DerCoder.encode(attributeASN);   
            }
            spec = createAlgorithmSpec(this.contentAlgorithm, aad, inputLength);
          }
          else{
            spec = null;
          }
          // set up the content encryption key
          encryptedContentInfo.setAdditionalAuthData2(aad);
          // keySize is -1 when the constructor was given no key size.
          contentEncryptionKey = encryptedContentInfo.setupCipher(this.contentAlgorithm, keySize, spec);


          // put the content encryption key into each recipient info
          Enumeration e = recipientInfos.elements();

          // The same content encryption key is encrypted separately for every recipient.
          while (e.hasMoreElements()) {
            RecipientInfo recipientInfo = (RecipientInfo) e.nextElement();

            // encrypt the content encryption key for this recipient
            recipientInfo.encryptKey(contentEncryptionKey);
          }
        } catch (Exception ex) {
          throw new CMSException("Cannot setup cipher for encryption: " + ex.toString());
        }
      }

      // isSupported decides whether the outer SEQUENCE uses indefinite length. In this class it
      // always does.
      result = new SEQUENCE(isSupported(blockSize));
      try {              
        // OK. encode
        result.addComponent(new INTEGER(version));
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
          result.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(),true));
        }
        result.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
        result.addComponent(encryptedContentInfo.toASN1Object());

        // The content has to be encoded before the mac exists, so the non-streaming subclass
        // appends the trailing fields at once, while the streaming class registers itself to add
        // them only after the encrypted content component (index countComponents() - 1) has been
        // written.
        if (this instanceof AuthEnvelopedData) {
                  // The content has to be written now to get the Mac.
          encodeCalled(result, 1);
        }
        else{
          result.addEncodeListener(this, 1, result.countComponents() - 1);  // after encrCont
        }
      }
      catch (CMSException e) {
        throw e;
      }
      catch (Exception e) {
        throw new CMSException(e.toString());
      }
    }
    return result;
    } catch (CMSException e) {
      // passed on although this method does not declare it
      throw AuthEnvelopedDataStream.<RuntimeException>rethrow(e);
    }
  } // encode


  /**
   * Returns a string representation of this AuthEnvelopedData object.
   * 
   * @return a string representation of this AuthEnvelopedData object.
   */
  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of this AuthEnvelopedData object.
   * 
   * @param detailed if <code>true</code> the RecipientInfos will be included
   *          in the output.
   * @return a string representation of this AuthEnvelopedData object.
   */
  @Override
  public String toString(boolean detailed) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version + "\n");

    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      buffer.append("originatorInfo: " + originatorInfo + "\n");
    }

    if (detailed) {
      for (int i = 0; i < recipientInfos.size(); i++) {
        buffer.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(recipientInfos.elementAt(i).toString(), true,
            buffer);
        buffer.append("\n}\n");
      }
    } else {
      buffer.append("RecipientInfos: " + recipientInfos.size() + "\n");
    }

    buffer.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo.toString(), true, buffer);
    buffer.append("\n}");


    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
      buffer.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(), false, buffer);
      buffer.append("\n}");
    }

    buffer.append("Mac: ");
    
    // Only the first bytes of the mac are shown, followed by an ellipsis.
    if (mac != null){
      buffer.append(String.valueOf(mac.length) + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");
    }
    
    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
      buffer.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(), false, buffer);
      buffer.append("\n}");
    }
    
    return buffer.toString();
  }

  
  public void writeTo(OutputStream outputStream) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), outputStream);  
    } catch (IOException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // CMSException passed on by toASN1Object
      throw new IOException(e.toString());
    }
  }
  
  
  
  public void writeTo(OutputStream outputStream, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), outputStream);  
    } catch (IOException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // CMSException passed on by toASN1Object
      throw new IOException(e.toString());
    }
  }
  
  
  /**
   * Throws the given throwable without the compiler requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the checked exception escapes without
    // a throws clause. The method never returns normally.
    throw (T) thrown;
  }
  
}
