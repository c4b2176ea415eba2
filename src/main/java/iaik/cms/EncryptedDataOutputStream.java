package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>
 * An <code>OutputStream</code> used to build and encode an EncryptedData object. 
 * The content to be encrypted is specified by writing it to this <code>OutputStream</code>; the
 * BER encoded EncryptedData (indefinite length) is written to the provided output stream.
 * Unprotected attributes can be set by invoking <code>setUnprotectedAttributes</code> before
 * the first <code>write</code>, <code>flush</code> or <code>close</code> of this <code>OutputStream</code>.
 * </p><p>
 * Before invoking <code>write</code> the caller must setup the cipher by
 * invoking <code>setupCipher(AlgorithmID, Key, AlgorithmParameterSpec)</code>
 * or one of the password based <code>setupCipher</code> methods.
 * </p>
 */
public class EncryptedDataOutputStream extends OutputStream {
  
  /**
   * Whether to print debug information.
   */
  private static boolean debug = false;

  /**
   * The output stream to which the BER encoded EncryptedData object is written.
   */
  private OutputStream out;

  /**
   * Whether the close() methods of the underlying (wrapped) output stream is called
   * when this output stream is closed.
   */
  private boolean passThroughClose = true;

  /**
   * Whether the header (SEQUENCE start and version) has already been written.
   */
  private boolean headerWritten;

  /**
   * The security provider to use for encryption.
   */
  private SecurityProvider securityProvider;

  /**
   * The stream into which the EncryptedContentInfo object is encoded
   * to.
   */
  private EncryptedContentOutputStream encryptedContentStream;
  
  /**
   * The version of the EncryptedData ASN.1 structure.
   */
  private int version = 0;

  /**
   * UnprotectedAttributes, if any.
   */
  private Attribute[] unprotectedAttributes;

  static {
    // retrieve the debug flag
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * Hide default constructor.
   */
  private EncryptedDataOutputStream() {
  }

  /**
   * Create a new <code>EncryptedDataOutputStream</code> for content of the given type.
   *
   * @param contentType the type of the content.
   * @param out         the outputstream to which the BER encoded EncryptedData object is written.
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream out) {
    this(contentType, out, null);
  }
  
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream out, SecurityProvider provider) {
    this();
    this.out = out;    
    securityProvider = provider;
    encryptedContentStream = new EncryptedContentOutputStream(contentType, out);
    // The content stream writes to the same out. It must not close out, because the unprotected
    // attributes and the closing end-of-contents still follow.
    encryptedContentStream.setCloseOutput(false);
    encryptedContentStream.setSecurityProvider(provider);
  }

  /**
   * Creates a new <code>EncryptedDataOutputStream</code> for content of type data
   * writing to the given outputstream.
   *
   * @param out the outputstream, to which the BER encoded EncryptedData object is written.
   */
  public EncryptedDataOutputStream(final OutputStream out) {
    this(ObjectID.cms_data, out);
  }

  /**
   * Helper method that creates a PBE parameter spec containing a random 8 byte salt and
   * the given iteration count, and sets the corresponding ASN.1 parameters
   * (SEQUENCE of salt and iteration count) on the given algorithm id.
   * @param ai 
   *            the id of the password based encryption algorithm the returned
   *            parameter spec will be used for.
   * @param iterationCount
   *            the iterations count to be contained in the parameter spec
   * @return AlgorithmParameterSpec
   *            the created parameter with random salt and the given iteration count
   */
  private AlgorithmParameterSpec createPbeParameters(AlgorithmID ai, int iterationCount) {
    // Draws 8 random salt bytes. The salt and count go both into the spec and into the SEQUENCE
    // set as the parameter of ai, so the encoded algorithm id carries what is needed to derive the
    // key again. Note that ai is changed in place.
    SecurityProvider provider = (securityProvider == null) ? SecurityProvider.getSecurityProvider() : securityProvider;
    SecureRandom random = provider.getSecureRandom();
    byte[] salt = new byte[8];
    random.nextBytes(salt);
    PBEParameterSpec params = new PBEParameterSpec(salt, iterationCount);
    ConstructedType pbes2Param = new SEQUENCE();
    pbes2Param.addComponent(new OCTET_STRING(salt));
    pbes2Param.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
    ai.setParameter(pbes2Param);
    return params;
  }

  /**
   * Runs only once. It is called from write, flush and close, so the header always precedes the
   * content, even when nothing was written.
   */
  private void writeHeader() throws IOException {
    if (headerWritten) return;
    // 0x30 0x80 opens a SEQUENCE with BER indefinite length. The matching 00 00 end-of-contents is
    // written in close.
    final byte[] headerStart = {(byte) 0x30, (byte) 0x80};
    out.write(headerStart);
    // The version is fixed here, at the first write, flush or close. A later
    // setUnprotectedAttributes call is therefore rejected.
    INTEGER version = new INTEGER(this.version);
    out.write(DerCoder.encode(version));
    headerWritten = true;
  }

  // overridden from OutputStream
  /**
   * Finishes the encoding and, if passThroughClose is set, closes the underlying
   * <code>OutputStream</code>.
   *
   * @throws IOException if an I/O error occurs.
   */
  public void close() throws IOException {
      // The order matters: header, then the finished content info, then the [1] attributes, then
      // the end-of-contents closing the outer SEQUENCE. Only after that may the underlying stream
      // be closed.
      writeHeader();
      
      encryptedContentStream.close();
      
      // process unprotected attributes
      if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
        // The dead throw makes CodingException reachable in this try block so its catch clause
        // compiles. Coding failures are reported as IOException.
        try {
          // the calls below may throw this exception without declaring it
          if (false) {
            throw (CodingException) null;
          }
          ASN1Object asn1 = ASN.createSetOf(unprotectedAttributes);
          CON_SPEC cs = new CON_SPEC(1, asn1, true);
          out.write(DerCoder.encode(cs));
        } catch (CodingException ex) {
          throw new IOException(ex.toString());
        }
      }
      
      // EOC
      out.write(new byte[]{0, 0});
      if (passThroughClose) out.close();
  }

  // overridden from OutputStream
  /**
   * Flushes this stream, i.e. flushes the underlying <code>OutputStream</code>.
   * Encoding of internally kept (partially) written EncryptedData object is not forced.
   *
   * @throws IOException if an I/O error occurs.
   * @see iaik.cms.EncryptedDataOutputStream#close
   */
  public void flush() throws IOException {
    // The header is written before flushing, so a flush alone already emits the SEQUENCE start and
    // the version.
    writeHeader();
    encryptedContentStream.flush();
  }

  /**
   * Returns the security provider currently used to perform crypto services.
   * @return SecurityProvider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Get the version of the EncryptedData.
   * @return the version of the EncryptedData.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Returns the passThroughClose flag. If <code>true</code>, the underlying
   * stream is closed as well when this stream is closed.
   * @return boolean
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * Sets the passThroughClose flag. If <code>false</code>, closing this stream
   * will finish the EncryptedData ASN.1 structure without closing the underlying
   * stream. If <code>true</code>, the underlying stream will be closed as well.
   * By default, the passThroughClose flag is set to <code>true</code>.
   * @param b boolean New value.
   */
  public void setPassThroughClose(boolean b) {
    passThroughClose = b;
  }

  /**
   * Sets the SecurityProvider implementation to be used. Also sets it on the
   * encrypted content stream if that has no provider yet.
   *
   * @param sp the SecurityProvider implementation to be used.
   */
  public void setSecurityProvider(SecurityProvider sp) {
    securityProvider = sp;
    // Only fills in a missing provider. A provider given to the constructor, or set earlier on the
    // content stream, is kept.
    if (encryptedContentStream != null && encryptedContentStream.getSecurityProvider() == null) {
      encryptedContentStream.setSecurityProvider(sp);
    }
  }
  
  /**
   * Sets the given attributes as unprotected attributes of the encrypted content.
   * @param unprotectedAttributes the unprotected attributes of this <code>EncryptedData</code>.
   */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttributes) {
    if (headerWritten) {
      throw new IllegalStateException("Unprotected attributes must be set before the first write, flush or close.");
    }
    this.unprotectedAttributes = unprotectedAttributes;
    // Any non-null array, even an empty one, sets version 2, although close leaves empty
    // attributes out. Null resets the version to 0.
    if (this.unprotectedAttributes != null) {
      version = 2;
    } else {
      version = 0;
    }
  }

  /**
   * Sets up the cipher engine used to encrypt the content.
   *
   * @param cea                      the content encryption algorithm
   * @param cek                      the content encryption key
   * @param params                   the AlgorithmParameterSpec for the cipher
   *                                 engine
   * @exception InvalidKeyException  if the cipher cannot be initialized with the
   *                                 given key or parameters
   * @throws NoSuchAlgorithmException if the algorithm is not available.
   */
  public void setupCipher(AlgorithmID cea, Key cek,
                          AlgorithmParameterSpec params)
      throws InvalidKeyException, NoSuchAlgorithmException {
    try {
      encryptedContentStream.initCipher(cea, cek, params);
    } catch (InvalidAlgorithmParameterException invalidAlgParams) {
      // Parameter problems are reported as InvalidKeyException, which this signature declares.
      throw new InvalidKeyException(invalidAlgParams.toString());
    }
    
  }

  /**
   * Sets up the cipher engine used to encrypt the content with a key derived
   * from the specified password, using 2000 iterations.
   *
   * @param cea                      the content encryption algorithm
   * @param password                 the password used for the <code>javax.crypto.PBEKey</code>.
   * @exception InvalidKeyException  if the PBE key cannot be created or the
   *                                 cipher cannot be initialized.
   */
  public void setupCipher(AlgorithmID cea, char[] password) throws InvalidKeyException {
    // Uses 2000 iterations by default.
    setupCipher(cea, password, 2000);
  }

  /**
   * Sets up the cipher engine used to encrypt the content with a key derived
   * from the specified password, a random salt and the given number of iterations.
   *
   * @param cea            the content encryption algorithm
   * @param password       the password used for the <code>javax.crypto.PBEKey</code>.
   * @param iterations     the number of iterations used for PBE
   * @exception InvalidKeyException
   *                       if the PBE key cannot be created or the
   *                       cipher cannot be initialized.
   */
  public void setupCipher(AlgorithmID cea, char[] password,
                          int iterations)
                          throws InvalidKeyException {
                          
    SecurityProvider sp = (securityProvider == null) ? SecurityProvider.getSecurityProvider() : securityProvider;

    try {
      // The parameters are created first. This also writes the salt and count into cea, the same
      // object then passed to key derivation and cipher setup.
      AlgorithmParameterSpec params = createPbeParameters(cea, iterations);
      Key pbeKey = sp.getPBEKey(password, cea);
      encryptedContentStream.initCipher(cea, pbeKey, params);
      
    } catch (Exception ex) {
      // Every failure, including a missing algorithm or a bad parameter, becomes an
      // InvalidKeyException carrying only the message.
      throw new InvalidKeyException("Error creating PBE key: "
          + ex.getMessage());
    }
  }

  /**
   * Returns a string representation of this <code>EncryptedDataOutputStream</code>.
   * Simply calls the <code>toString(boolean)</code> method with the <code>false</code> parameter.
   *
   * @return  a string representation of this stream.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of this stream, containing the version,
   * the encrypted content info and the unprotected attributes, if any.
   * 
   * @param debug
   *          not used.
   * @return A string representation of this stream.
   */
  public String toString(boolean debug) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version + "\n");
    buffer.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentStream.toString(), true, buffer);
    buffer.append("\n}");

    // print out unprotectedAttributes
    if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
      buffer.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttributes.length; i++) {
        Utils.printIndented(unprotectedAttributes[i].toString(), false, buffer);
      }
      buffer.append("\n}");
    }

    return buffer.toString();
  }

  // overridden from OutputStream
  /**
   * Writes a byte of content to this output stream.
   *
   * @param b write integer as single byte
   * @exception IOException if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    // Keeps only the low 8 bits, as OutputStream requires. It goes through write(byte[], int, int)
    // so the header logic lives in one place.
    write(new byte[]{(byte) (b & 0xFF)}, 0, 1);
  }

  // overridden from OutputStream
  /**
   * Writes <tt>b.length</tt> bytes from the specified byte array to this
   * output stream.
   *
   * @param b write the specified byte array
   * @exception IOException if an I/O error occurs.
   */
  public void write(byte[] b) throws IOException {
    // A null array throws NullPointerException here.
    write(b, 0, b.length);
  }

  // overridden from OutputStream
  /**
   * Writes <tt>len</tt> bytes from the specified byte array to this
   * output stream, starting at offset <tt>off</tt>.
   *
   * @param b   the byte array containing the bytes to be written.
   * @param off the offset into the byte array to start reading from.
   * @param len the number of bytes to be read.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    // Content goes straight to the content stream for encryption, so setupCipher must have been
    // called before the first write.
    writeHeader();
    encryptedContentStream.write(b, off, len);
  }
}
