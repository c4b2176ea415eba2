package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class CompressedData extends CompressedDataStream implements Content {

  private boolean compressed;
  private byte[] content;

  
  /** Default constructor.
    * 
    */
  protected CompressedData() {
    blockSize_   = -1;
    compressed = false;    
  }
  

  /**
   * Initialize a CompressedData object with specified compression
   * algorithm and content info mode.
   * 
   * @param contentType ObjectID specifying the content type. Must not be null.
   * @param content The content data to compress or null. 
   * @param compressionAlgorithm AlgorithmID specifying the compression algorithm. 
   * Must not be null.
   * @param mode The mode how the encapsulated content info is to be handled.
   * Either 1 (implicit content) or 2 (explicit content).
   * @throws IOException An error occurred compressing the given content data.
   * @throws CloneNotSupportedException A needed AlgorithmID object does not
   * support the clone() method. Should never occur!
   * @throws NoSuchAlgorithmException The compression algorithm is not
   * supported by the underlying security provider.
   */
  public CompressedData(ObjectID contentType, byte[] content,
    AlgorithmID compressionAlgorithm, int mode)
    throws IOException, CloneNotSupportedException, NoSuchAlgorithmException 
  {
    this(contentType, content, compressionAlgorithm, mode, null);
    
  }

  /**
   * Initialize a CompressedData object with specified compression
   * algorithm and content info mode.
   *
   * @param contentType ObjectID specifying the content type. Must not be null.
   * @param content The content data to compress or null. 
   * @param compressionAlgorithm AlgorithmID specifying the compression algorithm. 
   * Must not be null.
   * @param mode The mode how the encapsulated content info is to be handled.
   * Either 1 (implicit content) or 2 (explicit content).
   * @param securityProvider The SecurityProvider to be used, or null.
   * @throws IOException An error occurred compressing the given content data.
   * @throws CloneNotSupportedException A needed AlgorithmID object does not
   * support the clone() method. Should never occur!
   * @throws NoSuchAlgorithmException The compression algorithm is not
   * supported by the underlying security provider.
   */
  public CompressedData(ObjectID contentType, byte[] content,
    AlgorithmID compressionAlgorithm, int mode, SecurityProvider securityProvider)
    throws IOException, CloneNotSupportedException, NoSuchAlgorithmException 
  {
    this();
    
    if (contentType == null)
      throw new NullPointerException("No content type specified!");
    if (compressionAlgorithm == null)
      throw new NullPointerException("No compresseion algorithm specified!");      
    if (mode != 1 && mode != 2)
      throw new IllegalArgumentException("Illegal mode specification: " + mode + 
        "! Expected 1 (implicit) or 2 (explicit)");
    
    this.encapContentType_ = contentType;
    this.mode = mode;
    this.compressionAlgorithm_ = (AlgorithmID) compressionAlgorithm.clone();
    this.securityProvider = securityProvider;

    if (content != null) {
      this.content = content.clone();
      initCompressEngine();
      compressed = true;
    }

  }

  
  /**
   * Initialize a CompressedData object by decoding it from the given stream.
   *
   * @param compressedContent The stream supplying the DER encoded CompressedData.
   * @exception DerInputException Thrown if the given data is not
   * properly DER-encoded.
   * @exception CMSParsingException A parsing error occurred.
   */
  public CompressedData(InputStream compressedContent) throws DerInputException,
    CMSParsingException, EOFException
  {
    this();
    decode(compressedContent);
  }

  
  /**
   * Initialize a CompressedData object with specified compression
   * algorithm. The content type will be set to cms_data.
   *
   * @param content The content data to compress or null. 
   * @param compressionAlgorithm AlgorithmID specifying the compression algorithm. 
   * Must not be null.
   * @param mode The mode how the encapsulated content info is to be handled.
   * Either 1 (implicit content) or 2 (explicit content).
   * @throws IOException An error occurred compressing the given content data.
   * @throws CloneNotSupportedException A needed AlgorithmID object does not
   * support the clone() method. Should never occur!
   * @throws NoSuchAlgorithmException The compression algorithm is not
   * supported by the underlying security provider.
   */
  public CompressedData(byte[] content, AlgorithmID compressionAlgorithm, 
    int mode)
    throws IOException, CloneNotSupportedException, NoSuchAlgorithmException 
  {
    

    this(ObjectID.cms_data, content, compressionAlgorithm, mode, null);
  }


  /**
   * Compresses the content with the security provider. 
   *
   * @throws IOException Thrown if en error occures while compressing the given
   * encapsulated content.
   * @throws NoSuchAlgorithmException Thrown if the indicated compression
   * algorithm is not supported by the underlying security provider.
   */
  private void initCompressEngine() throws IOException, 
    NoSuchAlgorithmException 
  {

    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }

    if (content == null)
      throw new NullPointerException("Input data not set!");

    SecurityProvider provider = (securityProvider != null) ? securityProvider :
      SecurityProvider.getSecurityProvider();
    content = provider.compress(compressionAlgorithm_, content, decoded);
  }

  
  @Override
  void parseEncapsulatedContent() throws CMSParsingException {
    encapContentInfo = new EncapsulatedContentInfo(derInput);
    
    encapContentType_ = encapContentInfo.getContentType();

    if (encapContentInfo.hasContent()) {
      // content is implicit
      mode = 1;
      content = ((EncapsulatedContentInfo)encapContentInfo).getContent();
    } else {
      // content is explicit
      mode = 2;
    }    
  }
  
  
  @Override
  public void decode(ASN1Object compressedContent) throws CMSParsingException {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(compressedContent)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }


  /**
   * Returns the compressed data.
   *
   * @return The compressed data.
   */
  public byte[] getContent() throws IOException, NoSuchAlgorithmException {

    if (!compressed && content != null) {  
      initCompressEngine();
      compressed = true;
    }

    return content;

  }


  /**
   * Returns the DER-encoded CompressedData.
   *
   * @return The DER-encoded CompressedData.
   */
  public byte[] getEncoded() throws CMSException {

    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), byteOut);
      return byteOut.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }

  }

 
  @Override
  public InputStream getInputStream() throws IOException, NoSuchAlgorithmException {
    
    getContent();
    
    return (content != null) ? new ByteArrayInputStream(content) : null;
  } 

  /**
   * Set the content. 
   *
   * @param content The content data.
   * @throws IOException An IOException occurred compressing the content.
   * @throws NoSuchAlgorithmException No provider available for the
   * required algorithm.
   */
  public void setContent(byte[] content) throws IOException, 
    CloneNotSupportedException, NoSuchAlgorithmException 
  {
    
    if (content == null) {
      this.content = null;
    } else {  
      this.content = content.clone();
      initCompressEngine();
      compressed = true;
    }
  }



  /**
   * Reads all data from the given stream as content and compresses it.
   * A null stream is ignored.
   *
   * @param in The input stream from where the data to be compressed are read.
   * @exception IOException An unrecoverable error occurred.
   * @exception NoSuchAlgorithmException No SecurityProvider available
   * supporting the requested algorithm.
   */
  @Override
  public void setInputStream(InputStream in) throws IOException,
    NoSuchAlgorithmException 
  {
 
    if (in != null) {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      Utils.copyStream(in, byteOut, null);
      content = byteOut.toByteArray();
      initCompressEngine();
      compressed = true;
    }

  }


  /**
   * Returns the ASN.1 type CompressedData which is as follows:
   * <pre>
   * CompressedData ::= SEQUENCE {
   *   version INTEGER,
   *   compressionAlgorithm CompressionAlgorithmIdentifier,
   *   encapContentInfo EncapsulatedContentInfo
   * } // End of CompressedData.
   * </pre>
   *
   * @param blockSize An indication the preferred size of subsequently returned
   * byte array pieces. The array can be returned in pieces which aggregate to
   * the the whole encoded object.
   *
   * @return The ASN.1 object representaion of this CompressedData.
   */
  @Override
  protected ASN1Object toASN1Object(int blockSize)
    throws CMSException 
  {

    if (blockSize <= 0)
      blockSize = blockSize_;

    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }

    if (mode == 1) {

      if (content == null)
        throw new NullPointerException("Content data not set!");
      
      if (!compressed) {
        try {
          initCompressEngine();
        } catch (Exception e) {
          throw new CMSException("Error compressing content: " + e.toString());
        }
        compressed = true;
      }

      encapContentInfo = new EncapsulatedContentInfo(content, encapContentType_);
      encapContentInfo.setBlockSize(blockSize);
    } else {
      if (encapContentInfo == null)
        encapContentInfo = new EncapsulatedContentInfo(encapContentType_);
    }

    SEQUENCE seq = new SEQUENCE((blockSize > 0));
    seq.addComponent(new INTEGER(version_));
    if (compressionAlgorithm_.getParameter() == null) {
      compressionAlgorithm_.encodeAbsentParametersAsNull(false);
    }
    seq.addComponent(compressionAlgorithm_.toASN1Object());
    seq.addComponent(encapContentInfo.toASN1Object());

    return seq;
  }


}
