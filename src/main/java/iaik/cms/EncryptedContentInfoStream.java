package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Represents the CMS EncryptedContentInfo object as a stream.
 *
 */
public class EncryptedContentInfoStream {

  /**
   * The debug and logging flag
   */
  private static boolean debug_ = false;

  /**
   * The ASN.1 content type
   */  
  protected ObjectID contentType_;

  /**
   * The algorithm ID denoting the content encryption algorithm.
   */
  protected AlgorithmID contentEncryptionAlgorithm_;

  /**
   * The stream containing the encrypted content.
   */
  InputStream inputStream;
  
  /**
   * The underlying encryption engine for the contenent.
   */
  protected CipherEngine cipher_;

  /**
   * The Block Size used to transfer the encrypted content information
   * (BER, beginning with the outermost sequence)
   */
  protected int blockSize_ = 2 * 1024;

  /**
   * Passed to the authenticating cipher engines when setupCipher builds one. Set it before that
   * call, or through setAdditionalAuthData2 afterwards if the engine accepts it.
   */
  private byte[] additionalAuthData;

  /**
   * Read only inside the setupCipher overloads, so it must be set before the cipher is built for
   * an authenticating engine to be chosen.
   */
  boolean authenticated = false;

  /**
   * SecurityProvider to be used.
   */  
  protected SecurityProvider securityProvider_;
 
  static {
    // retrieve the debug flag
    debug_ = DebugCMS.getDebugMode() && debug_;
  }

  /**
   * Create a new, uninitialized <code>EncryptedContentInfoStream</code>.
   */
  protected EncryptedContentInfoStream() {
  }

  /**
   * Create a new <code>EncryptedContentInfo</code> with detached content.
   * 
   * @param contentType
   *          The type of the content.
   * @param contentEncryptionAlgorithm
   *          The algId of the algorithm used to encrypt this content.
   */
  public EncryptedContentInfoStream(ObjectID contentType,
      AlgorithmID contentEncryptionAlgorithm) {
    this();
    this.contentType_ = contentType;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }

  /**
   * Create a new <code>EncryptedContentInfo</code> supplied with the content
   * by the given inputstream. The content of the inputstream is read
   * during the encoding of the <code>EncryptedContentInfo</code>.
   * 
   * @param contentType
   *          The type of the content.
   * @param in
   *          The inputstream providing the plaintext content.
   */
  public EncryptedContentInfoStream(ObjectID contentType, InputStream in) {
    this();
    this.inputStream = in;
    this.contentType_ = contentType;
  }

  /**
   * Create a new <code>EncryptedContentInfo</code> by parsing the data from
   * the given inputstream.
   * 
   * @param in
   *          The stream containing the ASN.1 encoded data.
   * @exception CMSParsingException
   *              If an parsing error occurs.
   */
  public EncryptedContentInfoStream(InputStream in) throws CMSParsingException {
    this();
    this.decode(in);
  }

  /**
   * Reads the optional encrypted content that follows the algorithm id. When no further tag is
   * present (nextTag returns -1), inputStream is left unchanged, meaning the content is detached.
   */
  void readEncryptedContent(DerInputStream eci) throws CMSParsingException {
    try {
      if (eci.nextTag() != -1) {
        int encoding = eci.readContextSpecific(4);
        // Any encoding other than 0 is rejected as a parse error.
        if (encoding == 0) {
          // unwrap the encryptedContent octet string
          inputStream = Utils.unwrapOctetString(eci);
        } else {
          throw new IOException("Error parsing encrypted content!");
        }
      }
    } catch (Throwable t) {
      // Rethrows the original failure without wrapping, including checked ones such as
      // IOException, although only CMSParsingException is declared.
      throw throwUnchecked(t);
    }
  }
  
  void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }

  /**
   * The field is always stored, even when null. The data reaches an existing engine only if that
   * engine is a MacAADEngine. Otherwise it takes effect only when a later setupCipher call builds
   * an authenticating engine.
   */
  void setAdditionalAuthData2(byte[] data) {
    this.additionalAuthData = data;
    if (this.cipher_ == null || data == null) {
      return;
    }

    if (this.cipher_ instanceof MacAADEngine) {
      ((MacAADEngine) this.cipher_).setAdditionalAuthData(data);
    }
  }

  /**
   * Returns null when there is no cipher, when the cipher is not a MacEngine, or when getMac
   * fails. That failure is swallowed and printed only in debug mode.
   */
  byte[] getMac2() {
    if (this.cipher_ == null) {
      return null;
    }

    if (this.cipher_ instanceof MacEngine) {

      try {
        return ((MacEngine) this.cipher_).getMac();
      } catch (Exception e) {
        if (debug_) {
          e.printStackTrace();
        }
      }
    }

    return null;
  }

  /**
   * Decode this <tt>EncryptedContentInfo</tt> from the given
   * <code>InputStream</code>.
   * 
   * @param in
   *          The data blob providing the EncryptedContentInfo.
   * @exception CMSParsingException
   *              If an parsing error occurs.
   */
  protected void decode(InputStream in) throws CMSParsingException {
    // An existing DerInputStream is reused, so the caller's stream position advances along with
    // this parse.
    DerInputStream eci = (in instanceof DerInputStream) ? (DerInputStream) in : 
      new DerInputStream(in);

    // Fields are read in their encoded order: content type, algorithm id, then the optional
    // content.
    eci = eci.readSequence();

    contentType_ = eci.readObjectID();

    contentEncryptionAlgorithm_ = new AlgorithmID(eci);

    readEncryptedContent(eci);
  }

  /**
   * Getter for blocksize
   * 
   * @return blockSize_ The blocksize.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Getter for contentEncryptionAlgorithm
   * 
   * @return contentEncryptionAlgorithm_ The content encryption algorithm.
   */
  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm_;
  }

  /**
   * Getter for contentType
   * 
   * @return contentType_ The contentType.
   */
  public ObjectID getContentType() {
    return contentType_;
  }

  /**
   * Returns the inputstream supplying the encrypted content. Returns
   * <code>null</code> if no content stream is set.
   * 
   * @return The inputstream supplying the encrypted content.
   */
  public InputStream getInputStream() {
    // Wraps the stored stream with the current cipher engine, which must be an
    // InputStreamCipherEngine. A block size of -1 is passed.
    if (inputStream == null) {
      return null;
    }

    if (cipher_ == null) {
      throw new CMSRuntimeException("Cipher yet not initialized!");
    }

    return ((InputStreamCipherEngine) cipher_).cipher(inputStream, -1);
  }

  /**
   * Getter for securityProvider
   * 
   * @return securityProvider_ The security provider to be used.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Tells whether this <code>EncryptedContentInfo</code> has an inline
   * content.
   * 
   * @return <code>true</code> if this <code>EncryptedContentInfo</code>
   *         has an inline content; <code>false</code> otherwise.
   */
  public boolean hasContent() {
    // True as soon as a stream is set, whether or not a cipher exists yet.
    return (inputStream != null);
  }

  /**
   * Setter for blocksize
   * 
   * @param blockSize
   *          sets the preferred block size.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Sets the inputstream supplying the content to be encrypted.
   * 
   * @param in
   *          The inputstream supplying the content to be encrypted.
   */
  public void setInputStream(InputStream in) {
    this.inputStream = in;
  }

  /**
   * Setter for securityProvider
   * 
   * @param securityProvider
   *          The securtyProvider to be used.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }

  /**
   * Initializes the internal cipher using the given content encryption
   * algorithm.
   * <p>
   * NOTE: This method initializes the cipher potentially with key and
   * parameters depending on the given content encryption algorithm.
   * </p>
   * 
   * @param contentEncryptionAlgorithm
   *          The algorithm to be used to encrypt the content. This algorithm is
   *          registered as content encryption algorithm.
   * @return The generated content encryption key.
   * @exception NoSuchAlgorithmException
   *              The given algorithm is not known with the provider used. Maybe
   *              a non JCA-supported algorithm was specified.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm)
  throws NoSuchAlgorithmException {
    return setupCipher(contentEncryptionAlgorithm, -1);
  }

  /**
   * Initializes the internal cipher using the given content encryption
   * algorithm and a keysize.
   * <p>
   * NOTE: This method initializes the cipher potentially with key and
   * parameters depending on the given content encryption algorithm.
   * </p>
   * 
   * @param contentEncryptionAlgorithm
   *          The algorithm to be used to encrypt the content. This algorithm is
   *          registered as content encryption algorithm.
   * @param keySize
   *          The keysize for the cek
   * @return The generated content encryption key.
   * @exception NoSuchAlgorithmException
   *              The given algorithm is not known with the provider used. Maybe
   *              a non JCA-supported algorithm was specified.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm,
      int keySize) throws NoSuchAlgorithmException {
    // The cast selects the AlgorithmParameterSpec overload. A bare null would match both parameter
    // overloads and would not compile.
    return setupCipher(contentEncryptionAlgorithm, keySize,
        (AlgorithmParameterSpec) null);
  }

  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm,
      int keySize, AlgorithmParameters params) throws NoSuchAlgorithmException {
    // Falls back to the global provider when none was set on this object. Every setupCipher
    // overload follows the same rule.
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider
        .getSecurityProvider() : securityProvider_;

    SecretKey cek = sp.generateKey(contentEncryptionAlgorithm, keySize);

    // The dead throw makes InvalidKeyException reachable in this try block, so the compiler
    // accepts its catch clause.
    try {
      // the call below may throw this exception without declaring it
      if (false) {
        throw (InvalidKeyException) null;
      }
      setupCipher(contentEncryptionAlgorithm, cek, params);
      return cek;
    } catch (InvalidKeyException ike) {
      // Any failure to initialize with the freshly generated key is reported as
      // NoSuchAlgorithmException, the only checked exception this signature declares.
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with generated cek: " + ike.toString());
    } catch (InvalidAlgorithmParameterException iape) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with no parameters: " + iape.toString());
    }
  }

  /**
   * Generates a content encryption key and initializes the internal cipher
   * with it and the given parameter spec.
   * 
   * @param contentEncryptionAlgorithm
   *          The algorithm to be used to encrypt the content. This algorithm is
   *          registered as content encryption algorithm.
   * @param keySize
   *          The keysize for the cek
   * @param params
   *          The algorithm parameter spec to use for initialization.
   * @return The generated content encryption key.
   * @exception NoSuchAlgorithmException
   *              The given algorithm is not known with the provider used. Maybe
   *              a non JCA-supported algorithm was specified.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm,
      int keySize, AlgorithmParameterSpec params)
  throws NoSuchAlgorithmException {
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider
        .getSecurityProvider() : securityProvider_;

    SecretKey cek = sp.generateKey(contentEncryptionAlgorithm, keySize);

    try {
      setupCipher(contentEncryptionAlgorithm, cek, params);
      return cek;
    } catch (InvalidKeyException ike) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with generated cek: " + ike.toString());
    } catch (InvalidAlgorithmParameterException iape) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with no parameters: " + iape.toString());
    }
  }

  /**
   * Initializes the internal cipher using the given content encryption
   * algorithm, key and parameters.
   * 
   * @param contentEncryptionAlgorithm
   *          The algorithm to be used to encrypt the content. This algorithm is
   *          registered as content encryption algorithm.
   * @param cek
   *          The content encryption key.
   * @param params
   *          The algorithm parameters to use for initialization.
   * @exception InvalidAlgorithmParameterException
   *              The algorithm parameters are not appropriate for this
   *              algorithm.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key cek,
      AlgorithmParameters params) throws InvalidAlgorithmParameterException {
    // Always builds an encrypting engine. The decrypting engines come from the overloads that take
    // only a key.
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider
        .getSecurityProvider() : securityProvider_;

    // A clone is stored, so later changes to the caller's own AlgorithmID object do not reach this
    // object.
    contentEncryptionAlgorithm_ = (AlgorithmID) contentEncryptionAlgorithm
        .clone();

    // The byte-array subclass gets a byte-array engine, and this streaming class gets one that
    // wraps the input stream. Both authenticated and additionalAuthData are read here, so set them
    // first.
    if (this instanceof EncryptedContentInfo) {
      cipher_ = authenticated ? sp.getByteArrayAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params,
          additionalAuthData) : sp.getByteArrayCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    } else {
      cipher_ = authenticated ? sp.getInputStreamAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params,
          additionalAuthData) : sp.getInputStreamCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    }
  }

  /**
   * Initializes the internal cipher using the given content encryption
   * algorithm, key and parameterspecs.
   * 
   * @param contentEncryptionAlgorithm
   *          The algorithm to be used to encrypt the content. This algorithm is
   *          registered as content encryption algorithm.
   * @param cek
   *          The content encryption key.
   * @param params
   *          The algorithm parameter spec to use for initialization.
   * @exception InvalidKeyException
   *              The given key could not be setup as a valid cek.
   * @exception NoSuchAlgorithmException
   *              The given algorithm is not known with the provider used. Maybe
   *              a non JCA-supported algorithm was specified.
   * @exception InvalidAlgorithmParameterException
   *              The algorithm parameters are not appropriate for this
   *              algorithm.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key cek,
      AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {
    // Same as the AlgorithmParameters overload, but with a parameter spec. It also always builds
    // an encrypting engine.
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider
        .getSecurityProvider() : securityProvider_;

    contentEncryptionAlgorithm_ = (AlgorithmID) contentEncryptionAlgorithm
        .clone();

    if (this instanceof EncryptedContentInfo) {
      cipher_ = authenticated ? sp.getByteArrayAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params,
          additionalAuthData) : sp.getByteArrayCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    } else {
      cipher_ = authenticated ? sp.getInputStreamAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params,
          additionalAuthData) : sp.getInputStreamCipherEngine(
          contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    }
  }

  /**
   * Initializes the internal cipher using the given key.
   * <p>
   * NOTE: This method initializes the cipher with the given key using the
   * content encryption algorithm as specified in the contentEncryptionAlgorithm
   * field. The algorithm parameters are obtained from the security provider,
   * if available.
   * </p>
   * 
   * @param cek
   *          The content encryption key.
   * @exception CMSException
   *              The algorithm parameters are not appropriate for this
   *              algorithm.
   */
  public void setupCipher(Key cek) {
    // Setup for decrypting a decoded object. Parameters are derived from
    // contentEncryptionAlgorithm_, so decode must have run first.
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider
        .getSecurityProvider() : securityProvider_;

    AlgorithmParameters params = null;

    try {
      // If the provider cannot supply parameters, params stays null and the engine is built
      // without them.
      params = sp.getAlgorithmParameters(contentEncryptionAlgorithm_);
    } catch (Exception ex) {
      // assume that the algorithm does not require parameters
    }

    // The dead throw makes InvalidAlgorithmParameterException reachable in this try block, so its
    // catch clause compiles.
    try {
      // the call below may throw this exception without declaring it
      if (false) {
        throw (InvalidAlgorithmParameterException) null;
      }
      setupCipher(cek, params);
    } catch (InvalidAlgorithmParameterException iape) {
      String m = iape.getMessage();
      // Wraps the failure in a CMSException, appending the original message, or nothing when it is
      // null. It is thrown unchecked because this method declares no exceptions.
      throw throwUnchecked(new CMSException("Wrong algorithm parameters! "
          + (m == null ? "" : m)));
    }
  }

  /**
   * Initializes the internal cipher using the given key and parameters.
   * 
   * @param cek
   *          The content encryption key.
   * @param params
   *          The parameters.
   */
  public void setupCipher(Key cek, AlgorithmParameters params) {
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider
        .getSecurityProvider() : securityProvider_;

    // A null key skips the key check and is handed to the engine unchanged.
    if (cek!=null) {
      IaikProvider.checkKeyForAlgorithm(cek, contentEncryptionAlgorithm_);
    }
    
    // Always builds a decrypting engine, an authenticating one when authenticated is set.
    if (this instanceof EncryptedContentInfo) {
      cipher_ = authenticated ? sp.getByteArrayAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params,
          additionalAuthData) : sp.getByteArrayCipherEngine(contentEncryptionAlgorithm_,
        Cipher.DECRYPT_MODE, cek, params);
    } else {
      cipher_ = authenticated ? sp.getInputStreamAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params,
          additionalAuthData) : sp.getInputStreamCipherEngine(contentEncryptionAlgorithm_,
        Cipher.DECRYPT_MODE, cek, params);
    }    
  }

  /**
   * Initializes the internal cipher using the given key and parameterspecs.
   * 
   * @param cek
   *          The content encryption key.
   * @param params
   *          The algorithm parameter spec to use for initialization.
   * @exception InvalidKeyException
   *              The given key could not be setup as a valid cek.
   * @exception NoSuchAlgorithmException
   *              The given algorithm is not known with the provider used. Maybe
   *              a non JCA-supported algorithm was specified.
   * @exception InvalidAlgorithmParameterException
   *              The algorithm parameters are not appropriate for this
   *              algorithm.
   */
  public void setupCipher(Key cek, AlgorithmParameterSpec params)
  throws InvalidAlgorithmParameterException, InvalidKeyException,
  NoSuchAlgorithmException {
    // The decrypting counterpart of the parameter-spec overload. This one does choose an
    // authenticating engine when authenticated is set.
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider
        .getSecurityProvider() : securityProvider_;

    if (this instanceof EncryptedContentInfo) {
      cipher_ = authenticated ? sp.getByteArrayAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params,
          additionalAuthData) : sp.getByteArrayCipherEngine(
          contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params);
    } else {
      cipher_ = authenticated ? sp.getInputStreamAuthCipherEngine(
          contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params,
          additionalAuthData) : sp.getInputStreamCipherEngine(
          contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params);
    }
  }

  /**
   * Encodes this <tt>EncryptedContentInfo</tt> and returns the ASN.1
   * structure.
   * 
   * @return an <tt>ASN1Object</tt> representing this
   *         <tt>EncryptedContentInfo</tt>.
   * @exception CMSException
   *              If an encoding error occurs.
   */
  public ASN1Object toASN1Object() throws CMSException {
    // Content type and algorithm are required. The content itself is optional and is omitted when
    // no stream is set, which yields detached content.
    if (contentType_ == null) {
      throw new CMSException("contentType field not set!");
    }

    if (contentEncryptionAlgorithm_ == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    // the EncryptedContentInfo
    ConstructedType eci = new SEQUENCE(blockSize_ > 0);
    eci.addComponent(contentType_);
    eci.addComponent(contentEncryptionAlgorithm_.toASN1Object());

    try {
      if (inputStream != null) {
        if (cipher_ == null) {
          throw new CMSException("Cipher not initialized!");
        }

        // inputStream is replaced by the ciphered stream, so encoding consumes the content. A
        // second encode would wrap the already wrapped stream again, so encode each object once.
        inputStream = ((InputStreamCipherEngine) cipher_)
            .cipher(inputStream, blockSize_);

        ASN1Object content = new OCTET_STRING(inputStream,
            blockSize_);
        eci.addComponent(new CON_SPEC(0, content, true));
      }

      return eci;
    } catch (Exception ex) {
      // Every failure, including the missing-cipher CMSException above, is rethrown as a new
      // CMSException carrying only the message. The cause is dropped.
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns a string representation of this <tt>EncryptedContentInfo</tt>.
   * 
   * @return A string representation.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("ContentType: " + contentType_.getName() + "\n");
    buf.append("ContentEncryptionAlgorithm: "
        + contentEncryptionAlgorithm_ + "\n");
    buf.append("Content: ");

    if (inputStream != null) {
      buf.append("supplied from an inputstream");
    }

    return buf.toString();
  }

  /**
   * Writes this <tt>EncryptedContentInfo</tt> in BER-format to the given
   * <code>OutputStream</code>.
   * 
   * @param out
   *          The OutputStream.
   * @exception CMSException
   *              If an encoding error occurs.
   * @exception IOException
   *              If an IOException occurs.
   */
  public void writeTo(OutputStream out) throws CMSException, IOException {
    // Goes through toASN1Object, so the content stream is consumed here as well.
    DerCoder.encodeTo(this.toASN1Object(), out);
  }

  /**
   * Throws the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
    // The unchecked cast lets a checked Throwable escape without a throws clause. The method never
    // returns; its RuntimeException return type lets callers write "throw throwUnchecked(t)" so
    // the compiler treats the branch as ending.
    throw (T) thrown;
  }
}
