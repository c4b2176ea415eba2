package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

public class CompressedDataOutputStream extends OutputStream {

  /**
   * An attribute used for debug output. Please ignore.
   */
  static private boolean debugEnabled = false;


  /**
   * Initialize the debug mode.
   */
  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }


  private SecurityProvider securityProvider;
  private boolean headerWritten;
  private boolean closed;
  private int version = 0;
  private boolean closeUnderlying = true;
  private ObjectID contentType;
  private OutputStream output;
  private OutputStream compressedOutput;
  private AlgorithmID compressionAlgorithm;
  private OutputStreamCompressEngine compressEngine;

  /**
   * Default constructor.
   */
  private CompressedDataOutputStream() {
  }

  
  
  /**
   * Initializes the compressed data output stream where the
   * output is written to.
   * @param contentType The content type of the encapsulate data to be compressed.
   * Must not be null.
   * @param output The stream to which the data is finally written. Must not be null.
   * @param compressionAlgID AlgorithmID specifying the compression algorithm. Must not be null.
   */
  public CompressedDataOutputStream(ObjectID contentType, OutputStream output, AlgorithmID compressionAlgID) 
  {

    this();
    
    if (contentType == null)
      throw new NullPointerException("No content type specified!");
    if (compressionAlgID == null)
      throw new NullPointerException("No compresseion algorithm specified!");

    this.contentType = contentType;
    this.output = output;
    compressedOutput = new DataOutputStream(output, false);

    this.compressionAlgorithm = (AlgorithmID) compressionAlgID.clone();

  }

  /**
   * Initializes the compressed data output stream where the
   * output is written to. Uses cms_data as contentType.
   * @param output The stream to which the data is finally written. Must not be null.
   * @param compressionAlgID AlgorithmID specifying the compression algorithm. Must not be null.
   */
  public CompressedDataOutputStream(OutputStream output, AlgorithmID compressionAlgID) 
  {
    this(ObjectID.cms_data, output, compressionAlgID);
  }
  

  /**
   * Checks whether the stream has already been closed.
   * @exception IOException Stream already closed
   */
  private void checkNotClosed() throws IOException {
    if (closed)
      throw new IOException("Stream already closed!");
  }

  
  
  private void writeHeader(int dataLength) throws IOException {
    
    if (compressEngine == null) {
      try {
        initCompressEngine(dataLength);
      } catch (NoSuchAlgorithmException ex) {
        throw new IOException("Compressin algorithm not supported: " + ex.toString());
      }
    }
    
    if (!headerWritten) {
      
      output.write(new byte[] {(byte) 0x30, (byte) 0x80});
      output.write(DerCoder.encode(new INTEGER(version)));
      output.write(DerCoder.encode(compressionAlgorithm.toASN1Object()));
      output.write(new byte[] {(byte) 0x30, (byte) 0x80});
      output.write(DerCoder.encode(contentType));
      output.write(new byte[] {(byte) 0xA0, (byte) 0x80});
      
      headerWritten = true;
    }
    
  }

  
  
  /**
   * Initializes the compression engine. 
   * @param dataLength 
   * The expected length of the data to be compressed or
   * -1 if the data length is not known.
   * @exception NoSuchAlgorithmException Algorithm not supported.
   */
  private void initCompressEngine(int dataLength) 
    throws NoSuchAlgorithmException 
  {
    
    if (compressionAlgorithm == null)
      throw new NullPointerException("Compression algorithm not set!");
    
    if (output == null)
      throw new NullPointerException("Output data stream not set!");
 
    SecurityProvider provider = (securityProvider != null) ? securityProvider : SecurityProvider.getSecurityProvider();
    compressEngine = provider.getOutputStreamCompressEngine(compressionAlgorithm, compressedOutput, dataLength);
   
    compressedOutput = compressEngine.getOutputStream();

  }
  
  
  @Override
  public void close() throws IOException {

    if (closed)
      return;

    closed = true;
    
    writeHeader(-1);
    compressedOutput.close();
    output.write(new byte[2]);
    output.write(new byte[2]);
    output.write(new byte[2]);
    
    if (closeUnderlying)
      output.close();
  }



  /**
   * @see java.io.OutputStream#flush()
   */
  @Override
  public void flush() throws IOException {

    checkNotClosed();
    writeHeader(4096);
    compressedOutput.flush();

  }

  /**
   * Get the security provider to be used for compression or null if
   * underlying SecurityProvider is used.
   * @return SecurityProvider set or null.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Get the version.
   * @return The version of the compressed data.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Set a SecurityProvider object to be used for compression. If not set,
   * the system's undelying SecurityProvider will be used.
   * @param provider A SecurityProvider object specifying the algorithm/modes supported.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
  }


  /**
   * Returns a string representation of the entire class
   * @return The string representation of this class
   */
  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of the entire class.
   *
   * @param skipContent Not used.
   *
   * @return The string representation of this class
   */

  public String toString(boolean skipContent) {

    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version + "\n");
    buffer.append("compressionAlgorithm: " + compressionAlgorithm.getName());
    buffer.append("EncapsulatedContentInfo: {\n");
    buffer.append("EncapsulatedContentInfo: {\n");

    String contentTypeName;
    contentTypeName = contentType.getName();

    Utils.printIndented("ContentType: " + contentTypeName + ", content included\n", true, buffer);

    return buffer.toString();

  }


  /**
   * Writes the least significant byte of the given int to the stream.
   * @param i The value whose lowest eight bits are written.
   */
  @Override
  public void write(int i) throws IOException {

    checkNotClosed();
    write(new byte[]{(byte) (i & 0xFF)}, 0, 1);

  }


  /**
   * Writes a byte array to the underlying output stream.
   * @param b The byte array to be written.
   */
  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0 , b.length);
  }
  

  /**
   * Writes a byte array to the underlying output stream.
   * @param b The byte array to be written.
   * @param off The offset within the byte array to write from.
   * @param len The number of bytes to write.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {

    if (b == null)
      throw new NullPointerException("May not write null data.");

    checkNotClosed();

    writeHeader(b.length);
    compressedOutput.write(b, off, len);
    
  }


}
