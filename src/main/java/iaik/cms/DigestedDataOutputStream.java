package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Streaming class for computing a Digested Data and writing its ASN.1 byte encoding to an
 * OutputStream. A Digested Data object is used to represent the message digesting of some arbitrary data.
 * <br>This class implements an OutputStream. The content data to compute the digest value over is written to this
 * stream object. In the IMPLICIT mode the written content is passed on to the target stream as
 * encapsulated content; in the EXPLICIT mode the content is only digested and not included in the encoding.
 */
public class DigestedDataOutputStream extends OutputStream {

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
   * The mode of the streaming process. Either IMPLICIT or EXPLICIT.
   */
  private int mode = IMPLICIT;

  /**
   * The version of the Digested Data.
   * If the content type of the encapsulated content is other than id-data,
   * the value is set to 2. Otherwise 0.
   */
  private int version = 0;

  /**
   * The content type of the encapsulated content.
   */
  private ObjectID contentType;

  /**
   * The digest algorithm of the Digested Data.
   */
  private AlgorithmID digestAlgorithm;

  /**
   * The computed or the set digest value.
   */
  private byte[] digest;

  /**
   * The OutputStream where to write the ASN.1 encoded Digested Data object.
   */
  private OutputStream target;

  /**
   * This output stream computes the digest and flows all written data to the pass on OutputStream.
   */
  private OutputStream digestOutputStream;

  /**
   * Flag indicating whether this stream's header was already written to the target stream.
   */
  private boolean headerWritten;

  /**
   * Flag indicating whether this stream is closed or not.
   */
  private boolean closed;

  /**
   * The hash engine computing the digest over the written content.
   */
  private OutputStreamHashEngine hashEngine;

  /**
   * Flag indicating whether the target stream shall be closed as well, when this stream is closed.
   */
  private boolean passThroughClose = true;

  /**
   * The SecurityProvider used to create the HashEngine.
   */
  private SecurityProvider securityProvider;

  /**
   * Private Constructor.
   */
  private DigestedDataOutputStream () {
  }

  /**
   * Creates a new DigestedDataOutputStream for writing directly the streamed encoding
   * of a CMS Digested Data object containing some encapsulated content of the specified type.
   * <br>If the passed content type is not equal <em>cms-data</em>,
   * the version of the Digested Data object is set to 2.
   *
   * The digest value will be calculated while writing the data and encoded as a DER OCTET STRING after the
   * whole data written to this stream has been finished by calling the
   * <code>DigestedDataOutputStream.close()</code> method.
   *
   * @param contentType the content type of the encapsulated content
   * @param target  the OutputStream receiving the CMS encoding
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   * @param mode IMPLICIT: the content written to this stream is included in the DigestedData encoding.
   * EXPLICIT: the content is only used for calculating the digest value and is not included.
   * @throws NullPointerException if the specified algorithmID or the target stream is null.
   * @throws IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   * @throws CMSException if the hash cannot be initialized properly.
   */
  public DigestedDataOutputStream (ObjectID contentType, OutputStream target,
      AlgorithmID digestAlgorithm, int mode) throws CMSException {
    this(contentType, target, digestAlgorithm, mode, null);
  }

  /**
   * Creates a new DigestedDataOutputStream for writing directly the streamed encoding
   * of a CMS Digested Data object containing some encapsulated content of the specified type.
   * <br>If the passed content type is not equal <em>cms-data</em>,
   * the version of the Digested Data object is set to 2.
   *
   * The digest value will be calculated while writing the data and encoded as a DER OCTET STRING after the
   * whole data written to this stream has been finished by calling the
   * <code>DigestedDataOutputStream.close()</code> method.
   *
   * @param contentType the content type of the encapsulated content
   * @param target  the OutputStream receiving the CMS encoding
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   * @param mode IMPLICIT: the content written to this stream is included in the DigestedData encoding.
   * EXPLICIT: the content is only used for calculating the digest value and is not included.
   * @param securityProvider the SecurityProvider to create the HashEngine; if null, the default one is used.
   * @throws NullPointerException if the specified algorithmID or the target stream is null.
   * @throws IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   * @throws CMSException if the hash cannot be initialized properly.
   */
  public DigestedDataOutputStream (ObjectID contentType, OutputStream target,
      AlgorithmID digestAlgorithm, int mode, SecurityProvider securityProvider) throws CMSException {
    this();

    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }

    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
          + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    if (target == null) {
      throw new NullPointerException("Output stream must not be null!");
    }

    this.securityProvider = securityProvider;
    this.contentType = contentType;

    this.digestOutputStream = (mode == IMPLICIT) ? new DataOutputStream(target, false) : new NullOutputStream();
    this.mode = mode;
    this.target = target;

    this.digestAlgorithm = (AlgorithmID)digestAlgorithm.clone();
    if (this.contentType.equals(ObjectID.cms_data) == false) {
      // set version according to given type definition
      this.version = 2;
    }

    try {
      this.initHashEngine(this.digestAlgorithm);
    } catch (NoSuchAlgorithmException nsae) {
      throw new CMSException(nsae.toString());
    }
  }

  /**
   * Creates a new DigestedDataOutputStream for writing directly the streamed encoding
   * of a CMS Digested Data object containing some data as encapsulated content.
   * The content is supposed to be written to one of the <code>write()</code> methods
   * of this DigestedDataOutputStream.
   *
   * <br>The digest value will be calculated while writing the data and encoded as a DER OCTET STRING after the
   * whole data written to this stream has been finished by calling the
   * <code>DigestedDataOutputStream.close()</code> method.
   *
   * @param target  the OutputStream receiving the CMS encoding
   * @param digestAlgorithm The algorithm to be used for calculating the message digest.
   * @param mode IMPLICIT: the content written to this stream is included in the DigestedData encoding.
   * EXPLICIT: the content is only used for calculating the digest value and is not included.
   * @throws IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   * @throws CMSException if the hash cannot be initialized properly.
   */
  public DigestedDataOutputStream (OutputStream target, AlgorithmID digestAlgorithm, int mode)
      throws CMSException {
    this(ObjectID.cms_data, target, digestAlgorithm, mode, null);
  }

  /**
   * Verifies that this output stream has not been closed.
   *
   * @throws IOException if stream is already closed.
   */
  private void checkNotClosed() throws IOException {
    if (this.closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Initializes the hash engine.
   *
   * @param digestAlgorithm the AlgorithmID specifying the hash algorithm to use.
   */
  private void initHashEngine (AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    SecurityProvider providerInfo = this.securityProvider;
    if (providerInfo == null) {
      providerInfo = SecurityProvider.getSecurityProvider();
    }
    this.hashEngine = providerInfo.getOutputStreamHashEngine(digestAlgorithm, this.digestOutputStream);
    this.digestOutputStream = this.hashEngine.getOutputStream();
  }

  /**
   * Writes the Digested Data header (version, digest algorithm and content type)
   * to the target stream, if not already done.
   *
   * @throws IOException if any error occurs during write.
   */
  private void writeHeader() throws IOException {
    if (!this.headerWritten) {
      target.write(new byte[] {(byte) 0x30, (byte) 0x80});
      target.write(DerCoder.encode(new INTEGER(this.version)));
      target.write(DerCoder.encode(this.digestAlgorithm.toASN1Object()));
      target.write(new byte[] {(byte) 0x30, (byte) 0x80});
      target.write(DerCoder.encode(contentType));

      if (mode == IMPLICIT) {
      target.write(new byte[] {(byte) 0xA0, (byte) 0x80});
      }

      this.headerWritten = true;
    }
  }

  /**
   * Closes this output stream. The target stream is closed as well, if the
   * passThroughClose flag is set.
   * It also will compute the digest value and write it to the target stream.
   *
   * A second call does nothing.
   *
   * @throws IOException if any error occurs during write
   */
  public void close() throws IOException {
    if (this.closed) {
      return;
    }
    this.closed = true;
    writeHeader();
    this.digestOutputStream.close();

    if (this.mode == IMPLICIT) {
      // end-of-contents octets for the included content
      target.write(new byte[] {(byte)0x00, (byte)0x00});
    }

    target.write(new byte[] {(byte)0x00, (byte)0x00});

    // convert the calculated digest value to an OCTET STRING and write it to the target stream
    if (this.digest == null) {
      if (this.hashEngine == null) {
        throw new IOException("Message Digest not initialized!");
      }
      this.digest = this.hashEngine.getHash();
    }

    target.write(DerCoder.encode(new OCTET_STRING(this.digest)));

    target.write(new byte[] {(byte)0x00, (byte)0x00});

    if (this.passThroughClose) {
      this.target.close();
    }
  }

  /**
   * Flushes this output stream and forces any buffered output bytes
   * to be written out.
   *
   * @throws IOException if stream is already closed.
   */
  public void flush() throws IOException {
    checkNotClosed();
    writeHeader();
    this.digestOutputStream.flush();
  }

  /**
   * Get the digest.
   *
   * @return the digest.
   */
  public byte[] getDigest () {
    return this.digest;
  }

  /**
   * Get security provider.
   *
   * @return the used security provider.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Get the version of the Digested Data object the digest is generated for.
   *
   * @return the version of the Digested Data object.
   */
  public int getVersion () {
    return this.version;
  }

  /**
   * Whether the close() method is passed on to the target OutputStream or not.
   *
   * @return true (default) if the target OutputStream is also closed when the close() method
   * of this DigestedDataOutputStream is called; otherwise false.
   */
  public boolean isPassThroughClose() {
    return this.passThroughClose;
  }

  /**
   * Set the digest value.
   *
   * @param digest the digest value.
   */
  public void setDigest (byte[] digest) {
    this.digest = digest;
  }

  /**
   * Specifies whether the close() method is passed on to the target OutputStream or not.
   *
   * @param passThroughClose set to true (default), if the target OutputStream shall also be closed when the
   * close() method of this DigestedDataOutputStream is called; otherwise false.
   */
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }

  /**
   * Set security provider.
   *
   * @param providerInfo the new security provider.
   */
  public void setSecurityProvider(SecurityProvider providerInfo) {
    this.securityProvider = providerInfo;
  }

  /**
   * Returns a default string representation of this CMS Digested Data.
   *
   * @return a default string representation of this CMS Digested Data.
   */
  public String toString () {
    return this.toString(false);
  }

  /**
   * Returns a string representation of this CMS Digested Data.
   *
   * @param verbose set to true, if all details shall be printed.
   * @return a string representation of this CMS Digested Data.
   */
  public String toString(boolean verbose) {
    StringBuffer rv = new StringBuffer();

    rv.append("Version: " + this.version + "\n");

    rv.append("DigestAlgorithm: ");

    if (digestAlgorithm != null) {
      rv.append(digestAlgorithm.getName());
    }

    rv.append("\n");

    rv.append("EncapsulatedContentInfo: {\n");
    rv.append("EncapsulatedContentInfo: {" + "\n");
    Utils.printIndented("ContentType: " + contentType.getName() +
        ((mode == IMPLICIT) ? ", content included\n" : ", no content\n"), true, rv);
    rv.append("Digest: ");

    if (digest != null) {
      rv.append(Util.toString(digest));
    }

    return rv.toString();
  }

  /**
   * Writes the specified byte to this output stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void write (int data) throws IOException {
    checkNotClosed();
    byte[] srcData = { (byte)(data & 0xff) };
    write(srcData, 0, 1);
  }

  /**
   * Writes <code>inputBuffer.length</code> bytes of data from the
   * input into this output stream.
   *
   * @param   inputBuffer   the input buffer where the data come from.
   * @exception  IOException  if an I/O error occurs.
   */
  public void write(byte[] inputBuffer) throws IOException {
    write(inputBuffer, 0, inputBuffer.length);
  }

  /**
   * Writes <code>length</code> bytes of data from the input beginning at the
   * given index into this output stream.
   *
   * @param   inputBuffer   the input buffer where the data come from.
   * @param   off the offset into the input buffer where to start.
   * @param   length the number of bytes to write.
   * @exception  IOException  if an I/O error occurs.
   */
  public void write(byte[] inputBuffer, int off, int length) throws IOException {
    checkNotClosed();
    writeHeader();
    this.digestOutputStream.write(inputBuffer, off, length);
  }

} // class DigestedDataOutputStream
