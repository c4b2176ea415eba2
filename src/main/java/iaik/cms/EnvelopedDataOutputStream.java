package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Writes a CMS EnvelopedData: the content written to this stream is encrypted with a generated
 * content encryption key and written, as EnvelopedData, to the underlying stream; the key is
 * encrypted for each recipient. Recipients must be set before the first write. Closing this
 * stream finishes the structure.
 */
public class EnvelopedDataOutputStream extends OutputStream {

  /** The stream the EnvelopedData is written to. */
  private OutputStream out;

  /** Encrypts the content and writes the EncryptedContentInfo. */
  private EncryptedContentOutputStream encryptor;

  /** The content encryption key. */
  private SecretKey contentEncryptionKey;

  /** The recipients. */
  private Vector recipientInfos = new Vector();

  /** The optional originator info. */
  private OriginatorInfo originatorInfo;

  private boolean headerWritten;

  private boolean closed;

  /**
   * Creates an EnvelopedDataOutputStream for content of type Data.
   * @param out the stream to which the EnvelopedData is written
   * @param contentEncAlg the content encryption algorithm
   * @exception NoSuchAlgorithmException if the content encryption algorithm is not supported
   */
  public EnvelopedDataOutputStream(OutputStream out, AlgorithmID contentEncAlg) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, out, contentEncAlg, -1);
  }

  /**
   * Creates an EnvelopedDataOutputStream.
   * @param contentType the type of the content
   * @param out the stream to which the EnvelopedData is written
   * @param contentEncAlg the content encryption algorithm
   * @param keyLength the key length, or -1 for the default of the algorithm
   * @exception NoSuchAlgorithmException if the content encryption algorithm is not supported
   */
  public EnvelopedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID contentEncAlg, int keyLength)
      throws NoSuchAlgorithmException {
    this.out = out;
    encryptor = new EncryptedContentOutputStream(contentType, out);
    // the encryptor must not close the target: close() still ends the EnvelopedData
    encryptor.setCloseOutput(false);
    contentEncryptionKey = encryptor.generateContentKey(contentEncAlg, keyLength);
  }

  /**
   * Adds a recipient.
   * @param recipientInfo the recipient
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipientInfos.addElement(recipientInfo);
  }

  /**
   * Replaces the recipients.
   * @param recipients the recipients
   */
  public void setRecipientInfos(RecipientInfo[] recipients) {
    recipientInfos.removeAllElements();
    for (int i = 0; i < recipients.length; i++) {
      addRecipientInfo(recipients[i]);
    }
  }

  /**
   * Sets the originator info.
   * @param originatorInfo the originator info
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
  }

  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Writes everything before the encrypted content: version, originator info and the recipient
   * infos with the encrypted content encryption key.
   */
  private void writeHeader() throws IOException {
    if (headerWritten) {
      return;
    }
    try {
      if (recipientInfos.isEmpty()) {
        throw new CMSException("No recipients specified.");
      }
      int version = 0;
      for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
        RecipientInfo ri = (RecipientInfo) e.nextElement();
        int type = ri.getRecipientInfoType();
        if (type == RecipientInfo.PASSWORD_RECIPIENT_INFO || type == RecipientInfo.OTHER_RECIPIENT_INFO) {
          version = 3;
        } else if (ri.getVersion() != 0 && version < 2) {
          version = 2;
        }
        ri.encryptKey(contentEncryptionKey);
      }
      boolean hasOriginator = (originatorInfo != null) && !originatorInfo.isEmpty();
      if (hasOriginator && version < 2) {
        version = 2;
      }
      // SEQUENCE of indefinite length; close() writes the end-of-contents octets
      out.write(new byte[] { 0x30, (byte) 0x80 });
      out.write(DerCoder.encode(new INTEGER(version)));
      if (hasOriginator) {
        out.write(DerCoder.encode(new CON_SPEC(0, originatorInfo.toASN1Object(), true)));
      }
      out.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));
      headerWritten = true;
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    writeHeader();
    encryptor.write(b, off, len);
  }

  public void flush() throws IOException {
    ensureOpen();
    writeHeader();
    encryptor.flush();
  }

  /**
   * Finishes the encrypted content and the EnvelopedData, and closes the underlying stream.
   * @exception IOException if writing fails
   */
  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    try {
      writeHeader();
      encryptor.close();
      out.write(new byte[] { 0x00, 0x00 });
    } finally {
      out.close();
    }
  }

}
