package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Output stream that encrypts the data written to it and writes it BER encoded
 * (indefinite length) together with the content type and the content encryption
 * algorithm to an underlying OutputStream.
 * 
 * The cipher has to be initialized (by {@link #initCipher} or {@link #generateContentKey})
 * before any data is written.
 */
class EncryptedContentOutputStream extends OutputStream {
  
  /**
   * Whether to print debug info.
   */
  private static boolean debugMode = false;
  
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The algorithm to use for encryption of the payload.
   */
  private AlgorithmID contentEncryptionAlgorithm;

  /**
   * The stream to which the encrypted payload is written; wraps the underlying OutputStream.
   */
  private OutputStream dataStream;

  /**
   * Whether the header information was already written to the underlying OutputStream.
   */
  private boolean headerWritten;

  /**
   * True if authenticated encryption should be performed.
   */
  boolean authenticated;
  
  /**
   * The cipher engine used for authenticated encryption.
   */
  private AuthCipherEngine authCipherEngine;
  
  /**
   * The additional authentication data used for authenticated encryption.
   */
  private byte[] authData;
  
  /**
   * Set this parameter to false to stop the close() method from closing the
   * underlying stream.
   */
  private boolean closeOutput = true;
  
  /**
   * The cipher to use for encryption of the payload.
   */
  private Cipher cipher;
  /**
   * The type of the contained payload.
   */
  private ObjectID contentType;

  /**
   * The SecurityProvider to use.
   */
  private SecurityProvider securityProvider;
  
  /**
   * The underlying OutputStream.
   */
  private OutputStream out;


  /**
   * The private default constructor.
   */
  private EncryptedContentOutputStream() {
  }


  /**
   * Create a new EncryptedContentOutputStream object.
   * 
   * @param contentType
   *            the type of the contained payload.
   * @param out
   *            the underlying OutputStream, to which the encrypted content is written.
   */
  public EncryptedContentOutputStream(ObjectID contentType, OutputStream out) {
    this();

    this.contentType = contentType;
    this.out = out;
    // The encrypted payload goes through dataStream to the same underlying stream, after the
    // header that writeHeader writes directly to out.
    this.dataStream = new DataOutputStream(out, false, 0, true);
  }

  /**
   * Writes the header information to the underlying stream, if not already done.
   * 
   * @throws IOException
   *             if an I/O error occurs
   */
  private void writeHeader() throws IOException {
    // The header is written lazily on the first write, flush or close. initCipher or
    // generateContentKey must already have set the algorithm, or encoding it throws
    // NullPointerException.
    if (!this.headerWritten) {
      // SEQUENCE tag with indefinite length
      this.out.write(new byte[] { (byte) 0x30, (byte) 0x80 });
      // write the type of the payload and the used contentEncryptionAlgorithm
      this.out.write(DerCoder.encode(this.contentType));
      // The content type comes first, then the algorithm. Both must come before any encrypted
      // bytes, and close ends the SEQUENCE with two zero octets.
      this.out.write(DerCoder.encode(this.contentEncryptionAlgorithm.toASN1Object()));

      this.headerWritten = true;
    }
  }

  /**
   * Generates a new random key which can be used as secret key for en-/decryption using a
   * symmetric algorithm, and initializes the cipher with it.
   * 
   * @param algorithm
   *            the AlgorithmID specifies the symmetric algorithm for which a key is
   *            requested.
   * @param keyLength
   *            the required length of the key
   * 
   * @return the generated key.
   * 
   * @exception NoSuchAlgorithmException
   *              if the desired algorithm is not supported.
   * 
   */
  public SecretKey generateContentKey(AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
    return generateContentKey(algorithm, keyLength, (AlgorithmParameterSpec) null);
  }

  /**
   * Generates a new random key which can be used as secret key for en-/decryption using a
   * symmetric algorithm, and initializes the cipher with it.
   * 
   * @param algorithm
   *            the AlgorithmID specifies the symmetric algorithm for which a key is
   *            requested.
   * @param keyLength
   *            the required length of the key
   * @param parameterSpec
   *            the AlgorithmParameterSpec specifies any parameters for the cipher.
   * 
   * @return the generated key.
   * 
   * @exception NoSuchAlgorithmException
   *              if the desired algorithm is not supported, or the cipher cannot be
   *              initialized.
   * 
   */
  public SecretKey generateContentKey(AlgorithmID algorithm, int keyLength,
      AlgorithmParameterSpec parameterSpec) throws NoSuchAlgorithmException {
    // A null provider means the default provider, looked up on each call.
    SecurityProvider sp = this.securityProvider;
    if (sp == null) sp = SecurityProvider.getSecurityProvider();
    SecretKey key = sp.generateKey(algorithm, keyLength);

    // init the cipher with the generated key
    try {
      initCipher(algorithm, key, parameterSpec);
    } catch (InvalidKeyException ex) {
      // Key and parameter failures are turned into NoSuchAlgorithmException, so callers handle
      // only one checked exception. The cause text is kept in the message.
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
    }
    return key;
  }

  /**
   * Init the cipher for encryption, using the given algorithm, key and parameters.
   * 
   * @param algorithm
   *            the algorithm to use for encrypting.
   * @param key
   *            the key.
   * @param parameterSpec
   *            the AlgorithmParameterSpec containing the parameters.
   * @exception InvalidAlgorithmParameterException
   *              if the parameterSpec is invalid.
   * @exception NoSuchAlgorithmException
   *              if the requested algorithm is not supported.
   * @exception InvalidKeyException
   *              if the key is not suited to be used with the specified algorithm.
   */
  public void initCipher(AlgorithmID algorithm, Key key, AlgorithmParameterSpec parameterSpec)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    SecurityProvider sp;
    sp = this.securityProvider;
    if (sp == null) sp = SecurityProvider.getSecurityProvider();

    // writeHeader encodes this stored algorithm. Calling initCipher again after the header has
    // gone out replaces the cipher but not the header.
    this.contentEncryptionAlgorithm = (AlgorithmID) algorithm.clone();
    // The authenticated flag and authData are read here, so setAuthenticated and
    // setAdditionalAuthData must be called before initialization to shape the engine.
    if (this.authenticated) {
      // perform authenticated encryption/MAC calculation
      this.authCipherEngine = sp.getAuthCipherEngine(this.contentEncryptionAlgorithm, 
          Cipher.ENCRYPT_MODE, key, parameterSpec, this.authData);
      // Data is encrypted through the cipher the engine exposes, while the MAC is read later from
      // the engine itself.
      this.cipher = this.authCipherEngine.getCipher();        
    } else {
      // generate unauthenticated cipher only
      this.cipher = sp.getCipher(this.contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, key, parameterSpec);    
    }
  }

  /**
   * Set the security provider to use.
   *  
   * @param sp  SecurityProvider to use.
   */
  public void setSecurityProvider(SecurityProvider sp) {
    this.securityProvider = sp;
  }
  
  /**
   * Sets whether this EncryptedContentOutputStream is to perform authenticated encryption.
   * Has to be called before the cipher is initialized.
   *  
   * @param auth true for authenticated encryption
   */
  void setAuthenticated(boolean auth) {
    // Only initCipher reads this flag; changing it afterwards does not alter the current cipher.
    this.authenticated = auth;
  }
  
  /**
   * Set some additional authentication data for authenticated encryption.
   *  
   * @param additionalData - the additional authentication data
   */
  void setAdditionalAuthData(byte[] additionalData) {
    this.authData = additionalData;
    // Before initCipher the data is only stored and then handed to getAuthCipherEngine. Afterwards
    // it is passed straight to the engine. A null value is never passed on, so it cannot clear
    // data already set on the engine.
    if (this.authCipherEngine != null && this.authData != null) {
      // the cipher engine already exists, so pass the data on to it
      this.authCipherEngine.setAdditionalAuthData(this.authData);
    }
  }

  /**
   * Returns the calculated MAC when performing authenticated encryption.
   * 
   * @return the calculated MAC, or <code>null</code> if authenticated encryption is not
   *   used or the MAC cannot be obtained.
   */
  byte[] getMac() {
    byte[] mac = null;
    // Null when no authenticated encryption is used. Any failure while fetching the MAC is
    // swallowed and also yields null.
    if (this.authCipherEngine != null) {
      try {
        mac = this.authCipherEngine.getMac();
      } catch (Exception e) {
        if (debugMode) e.printStackTrace();
      }
    }
    return mac;
  }
  
  /**
   * Get the SecurityProvider instance used.
   * 
   * @return the SecurityProvider set or <code>null</code> if the default provider is used
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * Set whether the underlying OutputStream must be closed as well. Set this parameter to
   * false, if underlying stream must be kept open. Default value is true.
   * 
   * @param closeOutput
   *            true for closing the underlying OutputStream.
   */
  public void setCloseOutput(boolean closeOutput) {
    this.closeOutput = closeOutput;
  }

  /**
   * Close the output stream. No more data can be written to this stream, after calling this
   * method.
   * 
   * @exception IOException
   *              if an error occurs.
   */
  public void close() throws IOException {
    // The header is written even if no data was written, so an empty payload still yields a
    // complete structure.
    writeHeader();
    
    // read the final bytes from the cipher and write them to the output stream
    byte[] writeValue;
    try {
      // doFinal emits the last block. Cipher and padding failures surface as IOException carrying
      // only the message text.
      writeValue = this.cipher.doFinal();
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
    if (writeValue != null && writeValue.length > 0) {
      this.dataStream.write(writeValue);        
    }
    
    // The two zero octets end the indefinite-length SEQUENCE opened in writeHeader, so they must
    // follow everything the data stream writes when it closes.
    this.dataStream.close();
    // end-of-contents octets
    this.out.write(new byte[] { (byte) 0, (byte) 0 });

    // Set to false to keep out open, for example when more data follows this structure.
    if (this.closeOutput) {
      this.out.close();
    }
  }
  
  /**
   * Flushes this data output stream and forces any buffered output bytes to be written out
   * to the stream.
   */
  public void flush() throws IOException {
    // Flushing also forces the header out, so an initialized cipher is needed here too.
    writeHeader();
    this.dataStream.flush();
  }
  
  /**
   * Returns a String representation of this encrypted content stream.
   * 
   * @return a String representation of this object.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("ContentType: " + this.contentType.getName() + "\n");
    result.append("ContentEncryptionAlgorithm: " + this.contentEncryptionAlgorithm
        + "\n");
    return result.toString();
  }
  
  /**
   * Write a byte to the end of the stream.
   * 
   * @param b the byte to write
   * @exception IOException if an error occurs.
   */
  public void write(int b) throws IOException {
    // Routed through the array variant so that single bytes also trigger the header and pass
    // through the cipher.
    write(new byte[] {(byte)(b & 0xff)}, 0, 1);
  }

  /**
   * Write an array of bytes to the stream.
   * 
   * @param bytes the bytes to write
   * @exception IOException if an error occurs.
   */
  public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }
  
  /**
   * Write a number of bytes from an array to the stream starting from a given position.
   *
   * @param bytes the bytes to write
   * @param offset the start position
   * @param len the number of positions to write
   * @exception IOException if an error occurs.
   */
  public void write(byte[] bytes, int offset, int len) throws IOException {
    this.writeHeader();

    // update may return null or an empty array while it buffers a partial block; only bytes
    // actually produced are forwarded.
    byte[] writeValue = this.cipher.update(bytes, offset, len);
    if (writeValue != null && writeValue.length > 0) {
      this.dataStream.write(writeValue);
    }
  }

}
