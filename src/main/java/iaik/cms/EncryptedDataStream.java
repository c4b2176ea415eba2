package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * This class represents a <i>EncryptedData</i> content.
 */
public class EncryptedDataStream implements ContentStream, EOFListener {

  /**
   * Cached class object of <code>javax.crypto.spec.PBEParameterSpec</code>.
   */
  static Class pbeParameterSpecClass;

  /**
   * The DerInputStream from which the unprotected attributes are read
   * once the content has been read.
   */
  private DerInputStream contentStream;

  private static boolean debugMode = false;

  /**
   * The version.
   */
  protected int version_ = 0;

  /**
   * The EncryptentContentInfo.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * The unprotected attributes.
   */
  protected Attribute [] unprotectedAttrs_;

  /**
   * The security provider.
   */
  protected SecurityProvider securityProvider_;

  /**
   * The block size for the output stream.
   */
  protected int blockSize_ = 2048;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Insantiates an <tt>EncryptedDataStream</tt>, e.g. for decoding.
   */
  protected EncryptedDataStream() {
  }

  /**
   * Constructor.
   *
   * @param contentType The content type.
   * @param contentStream The content stream.
   * @param blocksize The block size to be used when writing the
   * encrypted data to an output stream.
   */
  public EncryptedDataStream(ObjectID contentType, InputStream contentStream, int blocksize) {
    this();
    // create the EncryptedContentInfo
    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, contentStream);
    // The block size is kept both here and in the content info; toASN1Object sets the content
    // info's value again before encoding.
    encryptedContentInfo_.setBlockSize(blocksize);
    blockSize_ = blocksize;
  }

  /**
   * Constructor.
   *
   * @param contentStream The content stream.
   * @param blocksize The block size to be used when writing the
   * encrypted data to an output stream.
   */
  public EncryptedDataStream(InputStream contentStream, int blocksize) {
    this(ObjectID.cms_data, contentStream, blocksize);
  }

  /**
   * Constructor with EncryptedContentInfoStream.
   *
   * @param encryptedContentInfo The EncryptedContentInfoStream.
   */
  public EncryptedDataStream(EncryptedContentInfoStream encryptedContentInfo) {
    this();
    encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Constructor.
   * The decoding of the constructed data is done immediately. The content
   * will be read from an internal stream only when the method
   * <code>getInputStream()</code> or <code>writeTo()</code> is called.
   * To speed up the processing of your input stream use a BufferedInputStream,
   * e.g. <code> new EncryptedDataStream(new BufferedInputStream(data)) </code>
   *
   * @param inputStream The stream providing the EncryptedData structure.
   * @exception CMSParsingException  If the parsing of <code>inputStream</code> fails.
   */
  public EncryptedDataStream(InputStream inputStream) throws CMSParsingException {
    this();
    decode(inputStream);
  }

  /**
   * Loads the class with the given name; a missing class is reported
   * as <code>NoClassDefFoundError</code>.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError (x.getMessage());
    }
  }

  /**
   * Generate parameter spec with a random salt. Used by
   * setupCipher(AlgorithmID, char[], int) to set up password based encryption.
   */
  AlgorithmParameterSpec createPBEParameterSpec(AlgorithmID algID, int iterationCount) {

    // Falls back to the default provider when none has been set on this object.
    SecurityProvider secProv = (securityProvider_ != null)? securityProvider_ : SecurityProvider.getSecurityProvider();
    // generate random salt
    SecureRandom random = secProv.getSecureRandom();
    // A fresh 8-byte random salt on every call, so repeated encryption with the same password
    // derives a different key.
    byte[] salt = new byte[8];
    random.nextBytes(salt);
    AlgorithmParameterSpec spec = new PBEParameterSpec(salt, iterationCount);

    // now set parameters in the algID for later use
    ConstructedType params = new SEQUENCE();
    params.addComponent(new OCTET_STRING(salt));
    params.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
    // Overwrites the parameters of the caller's AlgorithmID with SEQUENCE { OCTET STRING salt,
    // INTEGER iterationCount }, so the encoded identifier carries what is needed to derive the
    // same key again; e.g. a count of 2000 is encoded as INTEGER 2000 next to the 8 salt bytes.
    algID.setParameter(params);
    return spec;

  }

  /**
   * Decode this EncryptedDataStream from the input stream <b>stream</b>.
   *
   * @param stream The stream providing the EncryptedDataStream structure.
   * @exception CMSParsingException  If the parsing of <code>stream</code> fails.
   */
  @Override
  public void decode(final InputStream stream) throws CMSParsingException {

    DerInputStream derIn = (stream instanceof DerInputStream)? (DerInputStream)stream : new DerInputStream(stream);
    DerInputStream contentInfo = derIn.readSequence();

    // check if this is a ContentInfo object (OBJECT IDENTIFIER tag)
    if (contentInfo.nextTag() == 6) {
      ObjectID contentType = contentInfo.readObjectID();
      // A ContentInfo of any other content type is rejected before anything else is read.
      if (!contentType.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      // Unwraps the explicit [0] content field and then the EncryptedData SEQUENCE inside it, so
      // both input forms continue at the version field.
      contentInfo = contentInfo.readContextSpecific();
      contentInfo = contentInfo.readSequence();
    }   
    // version number
    version_ = contentInfo.readInteger().intValue();
    //  encrypted content info
    encryptedContentInfo_  = new EncryptedContentInfoStream(contentInfo);
    // The content stream is wrapped so that notifyEOF runs once the encrypted content has been
    // read to its end. The unprotected attributes follow the content in the encoding and can only
    // be read after it, which is why the stream is kept in contentStream.
    encryptedContentInfo_.inputStream = new NotifyEOFInputStream(encryptedContentInfo_.inputStream);
    ((NotifyEOFInputStream)encryptedContentInfo_.inputStream).addEOFListener(this);
    // unprotected attributes are only read when the content has been read...

    contentStream = contentInfo;
  }

  /**
   * Get the blocksize to be used when writing this content to an output
   * stream using <code>writeTo(OutputStream)</code>.
   *
   * @return The blocksize.
   */
  @Override
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Get the content type.
   *
   * @return The content type.
   */
  @Override
  public ObjectID getContentType() {
    return ObjectID.cms_encryptedData;
  }

  /**
   * Get the EncryptedContentInfoStream contained in this EncryptedDataStream.
   *
   * @return The EncryptedyContentInfoStream.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }

  /**
   * Get the InputStream providing the uecrypted data.
   *
   * @return The InputStream providing the uecrypted data.
   */
  public InputStream getInputStream() {
    // For decoded data, reading the content to its end triggers notifyEOF, which parses the
    // unprotected attributes.
    return encryptedContentInfo_.getInputStream();
  }

  /**
   * Return the security provider used.
   *
   * @return The security provider used.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Returns the unprotected attribute of the given type.
   *
   * @param attrType The object id of the unprotected Attribute to get.
   * @return The unprotected attribute or null if no such attribute has been set.
   */
  public Attribute getUnprotectedAttribute(ObjectID attrType) {

    // Returns the first attribute of the requested type. For decoded data the attributes are set
    // only after the content has been read to its end, so before that null is returned.
    if (unprotectedAttrs_ != null) {
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
	if (unprotectedAttrs_[i].getType().equals((Object)attrType)) {
	  return unprotectedAttrs_[i];
	}
      }
    }
    return null;
  }

  /**
   * Returns the unprotected attributes.
   *
   * @return The unprotected attributes.
   */
  public Attribute [] getUnprotectedAttributes() {
    
    // Never returns null: a missing array is replaced by an empty one and kept, which leaves
    // version_ untouched and adds nothing to the encoding, since empty arrays are skipped there.
    if (unprotectedAttrs_ == null) unprotectedAttrs_ = new Attribute[0];
    return unprotectedAttrs_;
  }

  /**
   * Get the EncryptedData version.
   *
   * @return The EncryptedData version.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * This <tt>EOFListener</tt> method is notified whenever all the
   * data of the <tt>EncryptedContentInfo</tt> are read. It tries
   * to read the <tt>unprotectedAttributes</tt> from the 
   * <tt>DerInputStream</tt> associated with this object.
   */
  @Override
  public void notifyEOF() throws IOException {
    
    // This runs from the EOF callback, so contentStream is positioned just after the encrypted
    // content. The attributes are optional, an implicit [1] SET read with the universal SET tag 17
    // in place of the context tag; any other context tag number fails.
    if (contentStream.nextIsContextSpecific()) {
      try {
	// implicitly tagged SET
	int implicitTag = contentStream.readContextSpecific(17);
	if (implicitTag != 1) {
	  throw new IOException("Error parsing unprotected attributes. Invalid tag: " + implicitTag);
	}    
	// read unprotected attributes
	unprotectedAttrs_ = AttributeSet.parseAttributes(DerCoder.decode(contentStream));
      } catch (CodingException ex) {
	throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }
    // The end-of-contents marker is consumed only when the provider reports version 3.16 or later.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      contentStream.readEOC();
    }
  }
  
  /**
   * Set the blocksize to be used when writing this content to an output
   * stream using <code>writeTo(OutputStream)</code>.
   *
   * @param blocksize The blocksize.
   */
  @Override
  public void setBlockSize(int blocksize) {
    blockSize_ = blocksize;
  }

  /**
   * Set the input stream.
   *
   * @exception NullPointerException If the internal EncryptenContentInfo
   * is not initialized.
   */
  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream); 
  }

  /**
   * Set the security provider used for cryptograhic operations.
   * If no security provider has been set the default security provider
   * (see also <tt>SecurityProvider</tt>) will be used.
   *
   * @param securityProvider The security provider used for cryptograhic operations.
   * @see SecurityProvider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
    // The provider is handed on only when the content info has none of its own, so one set there
    // directly is kept.
    if (encryptedContentInfo_ != null && encryptedContentInfo_.getSecurityProvider() == null) {
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
    }
  }

  /**
   * Set the unprotected attributes. The version is set to 2 if
   * attributes are given, else to 0.
   *
   * @param unprotectedAttributes The unprotected attributes.
   * @see Attribute
   */
  public void setUnprotectedAttributes(Attribute [] unprotectedAttributes) {
    unprotectedAttrs_ = unprotectedAttributes;
    // Any non-null array, even an empty one, sets version 2; null resets it to 0.
    if (unprotectedAttrs_ != null) {
      version_ = 2;
    } else {
      version_ = 0;
    }
  }

  /**
   * Setup a cipher using the specified key.
   *
   * @param algorithmID The algorithID of the cipher.
   * @param key The key used by the cipher.
   * @param params Algorithm parameters.
   * @exception InvalidKeyException If the key is not valid.
   */
  public void setupCipher(AlgorithmID algorithmID, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, NoSuchAlgorithmException {
    try {
      encryptedContentInfo_.setupCipher(algorithmID, key, params);
    } catch (InvalidAlgorithmParameterException ex) {
      // Only the text of the parameter exception is kept; callers see every parameter problem as
      // an invalid key.
      throw new InvalidKeyException(ex.toString());
    }
  }

  /**
   * Setup a cipher using the specified password.
   * This is used for password based encryption. An iteration
   * count of 2000 is used.
   *
   * @param algorithmID The algorithID of the cipher.
   * @param password The password based on which the used cipher key will be derived.
   * @exception InvalidKeyException If the key is not valid.
   */
  public void setupCipher(AlgorithmID algorithmID, char [] password) throws InvalidKeyException {

    // Default iteration count for the password-to-key derivation when none is given.
    final int iterationCount = 2000;

    setupCipher(algorithmID, password, iterationCount);
  }

  /**
   * Setup a cipher using the specified password.
   * This is used for password based encryption.
   *
   * @param algorithmID The algorithID of the cipher.
   * @param password The password based on which the used cipher key will be derived.
   * @param iterationCount The number of iterations to use for password-to-key mapping.
   * @exception InvalidKeyException If the key is not valid.
   */
  public void setupCipher(AlgorithmID algorithmID, char [] password, int iterationCount) throws InvalidKeyException {

    SecurityProvider secProv = (securityProvider_ != null)? securityProvider_ : SecurityProvider.getSecurityProvider();
    try {
      // The spec is created first because it writes salt and count into algorithmID before that ID
      // is passed to getPBEKey and to the content info. Any failure in these steps is reported as
      // InvalidKeyException with only the original message.
      AlgorithmParameterSpec params = createPBEParameterSpec(algorithmID, iterationCount);
      Key key = secProv.getPBEKey(password, algorithmID);
      encryptedContentInfo_.setupCipher(algorithmID, key, params);
    } catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }

  /**
   * Setup a cipher using the specified key.
   *
   * @param key The key used by the cipher.
   * @exception InvalidKeyException If the key is not valid.
   */
  public void setupCipher(Key key) {
    try {
      encryptedContentInfo_.setupCipher(key);
    } catch (Throwable ex) {
      // checked exceptions are passed on undeclared; a CMSException is reported as InvalidKeyException
      if (ex instanceof CMSException) {
        ex = new InvalidKeyException(ex.toString());
      }
      // The generic helper lets a checked exception leave this method without a throws clause; a
      // CMSException is first turned into an InvalidKeyException carrying its text.
      throw EncryptedDataStream.<RuntimeException>sneakyThrow(ex);
    }
  }


  /**
   * Setup a cipher using the specified password.
   * This is used for password based encryption.
   *
   * @param password The password based on which the used cipher key will be derived.
   * @exception InvalidKeyException If the key is not valid.
   * @exception InvalidParameterSpecException If the EncryptedContentInfo
   * does not support password based encryption.
   */
  public void setupCipher(char [] password) throws InvalidKeyException, InvalidParameterSpecException {

    SecurityProvider secProv = (securityProvider_ != null)? securityProvider_ : SecurityProvider.getSecurityProvider();
    AlgorithmID algorithmID = encryptedContentInfo_.getContentEncryptionAlgorithm();
    // Salt and iteration count come from the parameters of the content encryption algorithm
    // already held by the content info. Parameters that cannot be turned into a PBEParameterSpec
    // raise InvalidParameterSpecException, which is not rewrapped.
    AlgorithmParameters params = secProv.getAlgorithmParameters(algorithmID, "PBE");
    // The class object is loaded once and then cached in the static field; classForName turns a
    // missing class into NoClassDefFoundError.
    AlgorithmParameterSpec pbeSpec = params.getParameterSpec(pbeParameterSpecClass != null? pbeParameterSpecClass : (pbeParameterSpecClass = classForName("javax.crypto.spec.PBEParameterSpec")));
    try {
      Key key = secProv.getPBEKey(password, algorithmID);
      encryptedContentInfo_.setupCipher(key, pbeSpec);
    } catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }

  /**
   * Get this structure as DER encoded ASN1Object.
   *
   * @return This structure as as ASN1Object.
   * @exception CMSException If the decoding of the internal data stream fails.
   */
  @Override
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }


  /**
   * Returns this structure as ASN1Object.
   * The content of the <tt>ContentInfo</tt> object will be read from the
   * corresponding stream.
   *
   * @param blocksize The blocksize to be used for BER encoding, or
   * &lt;= 0 if the value of this.blocksize should be used.
   * @return This structure as as ASN1Object.
   * @exception CMSException If the decoding of the internal data stream fails.
   */
  protected ASN1Object toASN1Object(int blocksize) throws CMSException {

    // A blocksize of zero or less falls back to blockSize_; e.g. toASN1Object() passes -1, so with
    // the default of 2048 the content info is encoded using 2048.
    int nestedBlockSize = blocksize <= 0 ? blockSize_ : blocksize;
    encryptedContentInfo_.setBlockSize(nestedBlockSize);
    
    // the SEQUENCE
    ConstructedType sequence = new SEQUENCE(true);
    // version
    sequence.addComponent(new INTEGER(version_));
    // encrypted content info
    sequence.addComponent(encryptedContentInfo_.toASN1Object());

    try {
      // Attributes are written only when present and non-empty, as an implicit [1] SET, the form
      // notifyEOF accepts when reading.
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
	ASN1Object setOfUnprotectedAttributes = ASN.createSetOf(unprotectedAttrs_);
	// add as CONTEXT SPECIFIC
	sequence.addComponent(new CON_SPEC(1, setOfUnprotectedAttributes, true));
      }
    } catch (CodingException ex) {
      throw new CMSException("Error encoding unprotetced attributes: " + ex.getMessage());
    }
    
    return sequence;
  }


  /**
   * Returns this structure as formatted String.
   *
   * @return This structure as formatted String.
   */
  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Returns this structure as formatted String.
   *
   * @param verbose Enables detail output.
   * @return This structure as formatted String.
   */
  @Override
  public String toString(boolean verbose) {

    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version_ + "\n");
    sb.append("EncryptedContentInfo: {\n");
    if (encryptedContentInfo_ != null) {
      Utils.printIndented(encryptedContentInfo_.toString(), true, sb);
    }
    sb.append("\n}\n");
    // attributes
    if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
      sb.append("Unprotected Attributes: {\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        Utils.printIndented(unprotectedAttrs_[i].toString(), false, sb);
      }
    }
    sb.append("\n}\n");
    return sb.toString();
  }

  /**
   * Write the content to the given output stream.
   *
   * @param out The output stream.
   */
  public void writeTo(OutputStream out) throws IOException {

    try {
      // Encoding failures surface as IOException carrying only the CMSException text.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write the content to the given output stream.
   *
   * @param out The output stream.
   * @param blockSize The block size to be used.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {

    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }

  }

  /**
   * Throws the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The type parameter is inferred as RuntimeException at the call site and the cast is erased
    // at runtime, so the original throwable is thrown unchanged. This method never returns; its
    // return type only lets callers write throw so the compiler sees the path end.
    throw (T) thrown;
  }
}
