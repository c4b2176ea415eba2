package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Parser and composer class for Digested Data object ASN.1 encodings. A Digested Data object
 * is used to represent the message digesting of some arbitrary data.
 * When parsing Digested Datas this class allows the encapsulated data content to be processed
 * in a streaming fashion, without building the complete parsed object in memory.
 */
public class DigestedDataStream
    implements EncodeListener, ContentStream, EOFListener {

  /**
   * Implicit format of the CMS Digested Data. The encapsulated content is included.
   */
  public static final int IMPLICIT = 1;

  /**
   * Explicit encoding format of the CMS Digested Data. The encapsulated content is not included.
   */
  public static final int EXPLICIT = 2;

  /**
   * debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && false;

  /**
   * The parser of the ASN.1 encoding, positioned to the beginning of the digest value, if present.
   */
  private DerInputStream derParser;

  /**
   * The version of the Digested Data.
   */
  protected int version_ = 0;

  /**
   * Default block size used when encoding.
   */
  protected int blockSize_ = 2048;

  /**
   * The mode of the Digested Data, IMPLICIT or EXPLICIT
   */
  protected int mode_ =  IMPLICIT;

  /**
   * The type of the encapsulated content.
   */
  protected ObjectID contentType_;

  /**
   * The encapsulated content info stream.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /**
   * The algorithm ID of the digest algorithm.
   */
  protected AlgorithmID digestAlgorithm_;

  /**
   * The computed, the set or the parsed digest value.
   */
  byte[] digest;

  /**
   * The digest computed over the encapsulated data.
   */
  byte[] computedDigest;

  /**
   * The SecurityProvider used to create the HashEngine.
   */
  protected SecurityProvider securityProvider_;

  /**
   * The hash engine computing the digest over the content read from the input stream.
   */
  private InputStreamHashEngine hashEngine;

  /**
   * The input stream supplying the content data over which the digest is computed.
   */
  protected InputStream inputStream_;


  /**
   * Default constructor.
   */
  protected DigestedDataStream() {
  }

  /**
   * Constructor to build a DigestedDataStream in explicit mode where only
   * the already computed digest and the contentType are used to create a DigestedData.
   * When using this constructor the DigestedData is detached.
   * If the content type is not equal to <em>cms-data</em>,
   * the version of the Digested Data object is set to 2.
   *
   * @param contentType The type of the detached content to be included in the DigestedData to be generated.
   * @param digestAlgorithm The algorithm of the provided message digest value.
   * @param digest The already computed digest over the to be added content.
   */
  public DigestedDataStream(ObjectID contentType, AlgorithmID digestAlgorithm, byte[] digest) {
    this();
    this.mode_ = EXPLICIT;
    this.contentType_ = contentType;
    this.encapContentInfo_ = new EncapsulatedContentInfoStream(contentType);
    this.digestAlgorithm_ = digestAlgorithm;
    this.digest = digest;

    if (this.contentType_.equals(ObjectID.cms_data) == false) {
      // set version according to given type definition
      this.version_ = 2;
    }
  }

  /**
   * Constructor for creating a DigestedDataStream computing the digest over content
   * of the given type read from the supplied input stream.
   *
   * @param contentType The type of the content to be included in the DigestedData to be generated.
   * @param dataInputStream  A data input stream for reading the content data for computing the digest value.
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   * @param mode IMPLICIT: the content is included in the DigestedData encoding.
   * EXPLICIT: the content is only used for calculating the digest value and is not included.
   *
   * @throws CMSException if the hash cannot be initialized properly.
   */
  public DigestedDataStream(ObjectID contentType, InputStream dataInputStream,
      AlgorithmID digestAlgorithm, int mode) throws CMSException {
    this(contentType, dataInputStream, digestAlgorithm, mode, null);
  }

  /**
   * Constructor for creating a DigestedDataStream computing the digest over content
   * of the given type read from the supplied input stream.
   *
   * @param contentType The type of the content to be included in the DigestedData to be generated.
   * @param dataInputStream  A data input stream for reading the content data for computing the digest value.
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   * @param mode IMPLICIT: the content is included in the DigestedData encoding.
   * EXPLICIT: the content is only used for calculating the digest value and is not included.
   * @param providerInfo The SecurityProvider to be used for the hash computation.
   * @throws NullPointerException if digestAlgorithm or dataInputStream is <code>null</code>.
   * @throws IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   * @throws CMSException if the hash cannot be initialized properly.
   */
  public DigestedDataStream(ObjectID contentType, InputStream dataInputStream,
      AlgorithmID digestAlgorithm, int mode, SecurityProvider providerInfo) throws CMSException {

    this();
    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }

    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
          + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    if (dataInputStream == null) {
      throw new NullPointerException("No data input stream specified!");
    }

    this.securityProvider_ = providerInfo;
    this.contentType_ = contentType;
    this.mode_ = mode;
    this.inputStream_ = dataInputStream;

    this.digestAlgorithm_ = (AlgorithmID)digestAlgorithm.clone();
    if (this.contentType_.equals(ObjectID.cms_data) == false) {
      // set version according to given type definition
      this.version_ = 2;
    }

    try {
      this.initHashEngine(this.digestAlgorithm_);
    } catch (NoSuchAlgorithmException nsae) {
      throw new CMSException(nsae.getMessage());
    }
  }

  /**
   * Constructor for creating a DigestedDataStream for parsing an encoded DigestedData object
   * from the passed InputStream. The default SecurityProvider will be used.
   *
   * @param encodedInput  the encoded DigestedData object to parse
   *          as an InputStream.
   * @exception CMSParsingException if the ASN.1 encoding does not contain the expected syntax.
   * @exception IOException if an I/O error occurs.
   */
  public DigestedDataStream(InputStream encodedInput) throws CMSParsingException, IOException {
    this(encodedInput, (SecurityProvider)null);
  }

  /**
   * Creates a new DigestedDataStream for computing a Digested Data in EXPLICIT MODE.<br>
   * This is a convenience constructor. For additional options use
   * {@link #DigestedDataStream(InputStream, AlgorithmID, int)}.
   * Mode is set to EXPLICIT.
   *
   * @param dataInputStream  A data input stream for reading the content data for computing the digest value.
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   *
   * @throws IOException if the digest algorithm or the input stream is missing or the hash
   * cannot be initialized.
   */
  public DigestedDataStream(InputStream dataInputStream, AlgorithmID digestAlgorithm)
      throws IOException  {
    this(dataInputStream, digestAlgorithm, null);
  }

  /**
   * Creates a new DigestedDataStream for computing a Digested Data over data
   * of type <em>cms-data</em> read from the supplied input stream.
   *
   * @param dataInputStream  A data input stream for reading the content data for computing the digest value.
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   * @param mode IMPLICIT: the content is included in the DigestedData encoding.
   * EXPLICIT: the content is only used for calculating the digest value and is not included.
   * @throws CMSException if the hash cannot be initialized properly.
   */
  public DigestedDataStream(InputStream dataInputStream, AlgorithmID digestAlgorithm, int mode)
      throws CMSException {
    this(ObjectID.cms_data, dataInputStream, digestAlgorithm, mode);
  }

  /**
   * Creates a new DigestedDataStream for computing a Digested Data in EXPLICIT MODE.<br>
   * This is a convenience constructor. For additional options use
   * {@link #DigestedDataStream(InputStream, AlgorithmID, int)}.
   * Mode is set to EXPLICIT.
   *
   * @param dataInputStream  A data input stream for reading the content data for computing the digest value.
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   *
   * @param providerInfo The SecurityProvider to be used for the hash computation.
   * @throws IOException if the digest algorithm or the input stream is missing or the hash
   * cannot be initialized.
   */
  public DigestedDataStream(InputStream dataInputStream, AlgorithmID digestAlgorithm,
      SecurityProvider providerInfo) throws IOException  {
    this();
    this.securityProvider_ = providerInfo;
    if (digestAlgorithm == null) {
      throw new IOException("No digestAlgorithm specified!");
    }

    if (dataInputStream == null) {
      throw new IOException("No input stream supplied!");
    }
    this.inputStream_ = dataInputStream;

    this.contentType_ = ObjectID.cms_data;
    this.mode_ = EXPLICIT;

    this.digestAlgorithm_ = digestAlgorithm;

    try {
      this.initHashEngine(this.digestAlgorithm_);
    } catch (NoSuchAlgorithmException nsae) {
      throw new IOException(nsae.getMessage());
    }
  }

  /**
   * Constructor for parsing an encoded Digested Data object.
   *
   * <br>The encoding may be wrapped in a ContentInfo of type <em>cms-digestedData</em>.
   * ASN.1 Syntax:
   * <pre>
   *   DigestedData ::= SEQUENCE {
   *     version CMSVersion,
   *     digestAlgorithm DigestAlgorithmIdentifier,
   *     encapContentInfo EncapsulatedContentInfo,
   *     digest Digest
   *   }
   * </pre>
   *
   * @param encodedInput the ASN.1 encoded Digested Data object.
   * @param providerInfo The SecurityProvider to be used for the hash computation.
   * @exception CMSParsingException if the ASN.1 encoding does not contain the expected syntax.
   * @exception IOException if an I/O error occurs.
   */
  public DigestedDataStream(InputStream encodedInput, SecurityProvider providerInfo)
      throws CMSParsingException, IOException {
    this();
    this.securityProvider_ = providerInfo;
    decode(encodedInput);
  }

  /**
   * Initializes the hash engine.
   *
   * @param digestAlgorithm the AlgorithmID specifying the hash algorithm to use.
   */
  void initHashEngine (AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    SecurityProvider providerInfo = this.securityProvider_;
    if (providerInfo == null) {
      providerInfo = SecurityProvider.getSecurityProvider();
    }
    this.hashEngine = providerInfo.getInputStreamHashEngine(digestAlgorithm,
        this.inputStream_);
    this.inputStream_ = this.hashEngine.getInputStream();
  }

  /**
   * Decodes an encoded DigestedData object and sets the parameter of this DigestedData
   * accordingly.
   *
   * @param encodedInput the encoded content which must comply to the DigestedData ASN.1 syntax.
   * @throws CMSParsingException if the encoding does not comply to the DigestedData ASN.1 syntax.
   * @throws IOException if an I/O error occurs while decoding the encoded input.
   */
  public void decode(InputStream encodedInput) throws CMSParsingException, IOException {
    DerInputStream der = (encodedInput instanceof DerInputStream)
        ? (DerInputStream)encodedInput
        : new DerInputStream(encodedInput);
    DerInputStream digSeq = der.readSequence();
    // tag 6: OBJECT IDENTIFIER, i.e. the encoding is wrapped in a ContentInfo
    if (digSeq.nextTag() == 6) {
      ObjectID cid = digSeq.readObjectID();

      if (cid.equals(ObjectID.cms_digestedData) == false) {
        throw new CMSParsingException("Content type not DigestedData!");
      }

      // read the [0] explicit content
      this.derParser = digSeq.readContextSpecific()
          .readSequence();
    } else {
      // ASN1 encoding not including ObjectID and [0].
      this.derParser = digSeq;
    }

    this.version_ = derParser.readInteger().intValue();

    this.digestAlgorithm_ = new AlgorithmID(derParser);

    this.encapContentInfo_ = new EncapsulatedContentInfoStream(derParser);
    this.contentType_ = encapContentInfo_.getContentType();

    if (encapContentInfo_.hasContent() == false) {
      this.mode_ =  EXPLICIT;
      // no content: read the digest value right away
      notifyEOF();
    } else {
      this.inputStream_ = this.encapContentInfo_.getContentInputStream();

      try {
        this.initHashEngine(this.digestAlgorithm_);
        // Wrap the InputStream to notify the DigestedData if we reached EOF.
        this.inputStream_ = new NotifyEOFInputStream(this.inputStream_);
        // Register this DigestedData as EOFListener.
        ((NotifyEOFInputStream)inputStream_).addEOFListener(this);
      } catch (NoSuchAlgorithmException nsae) {
        throw new IOException("No implementation for hash algorithm: " + nsae.getMessage());
      }
    }
  }

  /**
   * Invoked when the digest field is encoded. Sets the digest value, computing it if not yet available.
   *
   * @param field The object where we are dealing with.
   * @param event The encode state we are.
   * @exception CodingException if the digest cannot be calculated.
   */
  public void encodeCalled(ASN1Object field, int event) throws CodingException {
    try {
      if (this.digest != null) {
        field.setValue(this.digest);
      } else {
        if (this.hashEngine == null) {
          throw new CodingException("Message Digest not initialized!");
        }
        this.digest = this.hashEngine.getHash();
        field.setValue(this.digest);
      }
    } catch (Exception e) {
      throw new CodingException("Unable to calculate digest: " + e.getMessage());
    }
  }

  /**
   * Get the block size.
   *
   * @return the block size.
   */
  public int getBlockSize () {
    return this.blockSize_;
  }

  /**
   * Get content type of this Digested Data object.
   *
   * @return the content type of this Digested Data.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_digestedData;
  }

  /**
   * Get the digest.
   *
   * @return the digest.
   */
  public byte[] getDigest() {
    return this.digest;
  }

  /**
   * Get the digest algorithm.
   *
   * @return The digest algorithm.
   */
  public AlgorithmID getDigestAlgorithm() {
    return this.digestAlgorithm_;
  }

  /**
   * Get the type of the encapsulated content in the content info structure.
   *
   * @return the type of the content.
   */
  public ObjectID getEncapsulatedContentType() {
    return this.contentType_;
  }

  /**
   * Get the inputStream which is read to do the digest calculation.
   *
   * @return the inputStream, where the digest is calculated on.
   */
  public InputStream getInputStream () {
    return this.inputStream_;
  }

  /**
   * Get the streaming mode, either IMPLICIT or EXPLICIT
   *
   * @return IMPLICIT: for DigestedData with encapsulated content.
   * EXPLICIT: for DigestedData without encapsulated content.
   */
  public int getMode() {
    return this.mode_;
  }

  /**
   * Get security provider.
   *
   * @return the used security provider.
   */
  public SecurityProvider getSecurityProvider  () {
    return this.securityProvider_;
  }

  /**
   * Get the version of the Digested Data object.
   *
   * @return the version of the Digested Data object.
   */
  public int getVersion () {
    return this.version_;
  }

  /** Called if the inputStream reaches end of file; reads the digest value from the encoding. */
  public void notifyEOF() throws IOException {
    this.digest = this.derParser.readOctetStringByteArray();
    // read the end-of-contents octets for provider versions 3.16 and later
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derParser.readEOC();
    }
  }

  /**
   * Set the block size.
   *
   * @param blockSize the target block size to encode the data.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize_ = blockSize;
  }

  /**
   * Set the digest.
   *
   * @param digest The digest.
   */
  public void setDigest (byte[] digest) {
    this.digest = digest;
  }

  /**
   * Sets an Inputstream. A <tt>null</tt> parameter is ignored.
   *
   * @param inputStream The inputstream where the digest is calculated on.
   * @exception CMSException if the hash cannot be initialized properly.
   */
  public void setInputStream(InputStream inputStream) throws CMSException {
    if (inputStream != null) {
      this.inputStream_ = inputStream;

      try {
        this.initHashEngine(this.digestAlgorithm_);
      } catch (NoSuchAlgorithmException nsae) {
        throw new CMSException(nsae.toString());
      }
    }
  }

  /**
   * Set security provider.
   *
   * @param providerInfo the new security provider.
   */
  public void setSecurityProvider  (SecurityProvider providerInfo) {
    this.securityProvider_ = providerInfo;
  }

  /**
   * Creates an ASN.1 object representing this Digested Data object using the
   * default block size.
   *
   * <br>Creating an ASN.1 encoding of this DigestedDataStream will calculate the digest value
   * over a passed data input stream.
   *
   * @return the ASN.1 object as iaik.asn1.ASN1Object instance.
   * @throws CMSException if the ASN1Object cannot be created.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return this.toASN1Object(-1);
  }

  /**
   * Creates an ASN.1 object representing this Digested Data object using the given block size.
   *
   * <br>Creating an ASN.1 encoding of this DigestedDataStream will calculate the digest value
   * over a passed data input stream.
   *
   * @param blockSize the block size for encoding the content; if not positive, the default block size is used.
   * @return the ASN.1 object as iaik.asn1.ASN1Object instance.
   * @throws CMSException if the ASN1Object cannot be created.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0) {
      // no block size set, use default block size
      blockSize = this.blockSize_;
    }
    if (this.digestAlgorithm_ == null) {
      throw new CMSException("digestAlgorithm not set!");
    }

    if (this.mode_ == IMPLICIT) {
      if (this.hashEngine == null) {
        throw new CMSException("Message Digest not initialized for digest computation!");
      }

      if (this.inputStream_ == null) {
        throw new CMSException("InputStream not set!");
      }

      this.encapContentInfo_ = new EncapsulatedContentInfoStream(this.inputStream_,
          this.contentType_);

      this.encapContentInfo_.setBlockSize(blockSize);
    } else { // EXPLICIT mode
      if (this.encapContentInfo_ == null) {
        this.encapContentInfo_ = new EncapsulatedContentInfoStream(this.contentType_);
      }
    }

    // containing SEQUENCE
    ConstructedType content = new SEQUENCE(true);
    content.addComponent(new INTEGER(this.version_));
    content.addComponent(this.digestAlgorithm_.toASN1Object());

    content.addComponent(this.encapContentInfo_.toASN1Object());

    if (this.digest != null) {
      // add the digest value for the encapsulated content as OCTET STRING
      content.addComponent(new OCTET_STRING(this.digest));
    } else {
      // no digest set: register as encode listener to set the digest when it is encoded
      OCTET_STRING digest = new OCTET_STRING();
      digest.addEncodeListener(this, 1);
      content.addComponent(digest);
    }

    return content;
  }

  /**
   * Returns a default string representation of this Digested Data.
   *
   * @return a default string representation of this Digested Data.
   */
  public String toString() {
    return this.toString(false);
  }

  /**
   * Returns a string representation of this Digested Data.
   *
   * @param verbose set to true, if all details shall be printed.
   * @return a string representation of this Digested Data.
   */
  public String toString(boolean verbose) {
    StringBuffer rv = new StringBuffer();

    rv.append("Version: " + this.version_ + "\n");

    rv.append("DigestAlgorithm: ");

    if (digestAlgorithm_ != null) {
      rv.append(digestAlgorithm_.getName());
    }

    rv.append("\n");

    rv.append("EncapsulatedContentInfo: {\n");

    if (encapContentInfo_ != null) {
      Utils.printIndented(encapContentInfo_.toString(verbose), true, rv);
    }

    rv.append("\n}\n");
    rv.append("Digest: ");

    if (this.digest != null) {
      rv.append(Util.toString(this.digest));
    }

    return rv.toString();
  }

  /**
   * Verifies the digest value contained in this Digested Data object by comparing it
   * with the digest computed over the content. The digest is computed only once.
   *
   * @return true if verification succeeded
   * @exception CMSException if an error ocurrs while verification
   */
  public boolean verify () throws CMSException {
    boolean verified;
    if (this.digest == null) {
      throw new CMSException("digest value not parsed from encoding!");
    } else {
     if (this.computedDigest != null) {
       verified = CryptoUtils.equalsBlock(this.computedDigest, this.digest);
     } else {
       if (this.hashEngine == null) {
         throw new CMSException("MessageDigest not initialized for digest computation!");
       }

       this.computedDigest = this.hashEngine.getHash();
       verified = CryptoUtils.equalsBlock(this.computedDigest, this.digest);
      }
    }

    return verified;
  }

  /**
   * Write the ASN.1 encoded Digested Data object to the output stream,
   * using the default block size for chunking.
   *
   * @param outputStream the target OutputStream where the encoded Digested Data object will be written to.
   * @exception IOException if an I/O error occurs while creating or writing the encoding.
   */
  public void writeTo(OutputStream outputStream) throws IOException {
    // encode this Digested Data
    try {
      DerCoder.encodeTo(this.toASN1Object(), outputStream);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write the ASN.1 encoded Digested Data object to the output stream,
   * using the given block size for chunking.
   *
   * @param outputStream the target OutputStream where the encoded Digested Data object will be written to.
   * @param blockSize the block size for chunking; if not positive, the default block size is used.
   * @exception IOException if an I/O error occurs while creating or writing the encoding.
   */
  public void writeTo(OutputStream outputStream, int blockSize) throws IOException {
    // encode this Digested Data
    try {
      DerCoder.encodeTo(this.toASN1Object(blockSize), outputStream);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

} // class DigestedDataStream
