package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This output stream encodes data written to it as an PKCS#7 <tt>Data</tt>
 * (OCTET STRING). To build a <tt>ContentInfo</tt> encode this stream
 * in an ASN.1 sequence that contains the content type oid <tt>id-data</tt>
 * and an explicit application/context specific tag <tt>0</tt>.
 * Note that you must close this stream to finish the PKCS#7 construction
 * (including writing of the final EOC).
 * @see java.io.OutputStream
 */
public class DataOutputStream extends java.io.OutputStream {


  /**
   * The output stream.
   */
  private OutputStream out;

  /**
   * Indicates whether the underlying output stream will also be closed
   * by closing this stream.
   */
  private boolean closeOutput;


  /**
   * Tag number.
   */
  private int tagNumber;


  /**
   * Indicates whether to use indefinite length encoding.
   */
  private boolean indefinite;


  /**
   * Has the header already been written.
   */
  private boolean headerWritten;


  /**
   * Creates a new data output stream for writing, closes <tt>out</tt> after encoding all data.
   * @param out the output stream. It delivers a fully functional PKCS#7 data.
   */
  public DataOutputStream(OutputStream out) { this(out, true, -1, false); }


  /**
   * Creates a new data output stream for writing, using <tt>out</tt> to deliver encoded data.
   * @param out the output stream. At least it delivers a valid PKCS#7 data.
   * @param closeOutput indicates whether <tt>out</tt> will be closed
   * by closing this stream.
   */
  public DataOutputStream(OutputStream out, boolean closeOutput) { this(out, closeOutput, -1, false); }


  /**
   * Creates a new data output stream for writing, using <tt>out</tt> to deliver encoded data.
   * @param out the output stream. At least it delivers a valid PKCS#7 data.
   * @param closeOutput indicates whether <tt>out</tt> will be closed
   * by closing this stream.
   * @param tagNumber the tag number for explicitly encoding this data as
   * application/context specific. Use a value less than <tt>zero</tt> for no tag.
   * @param indefinite indicates whether the indefinite length encoding form is used
   * for the tagged data.
   */
  DataOutputStream(OutputStream out, boolean closeOutput, int tagNumber, boolean indefinite) {
    this.out = out;
    this.closeOutput = closeOutput;
    this.tagNumber = tagNumber;
    this.indefinite = indefinite;
  }


  /**
   * Write the header, if not already done.
   * @exception IOException if writing the header fails.
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      headerWritten = true;
      int tag = (tagNumber < 0) ? -1 : 0xA0 | ((tagNumber <= 30) ? tagNumber : 31);
      if (tag == -1) // no application/context specific tag
        out.write(new byte [] {(byte) 0x24, (byte) 0x80});
      else {
        int number = tagNumber;
        if (number > 30) { // encode tag number in sevenbit chunks
          out.write(tag);
          int k, maxIndex = 5;
          byte[] b = new byte[maxIndex];
          for (k = maxIndex; number != 0; number >>>= 7)
            b[--k] = (byte) ((number & 0x7F) | 0x80);
          b[b.length - 1] &= 0x7F;
          out.write(b, k, b.length - k);
        } else
          out.write(tag); // tag number < 31
        if (indefinite)
          out.write(new byte [] {(byte) 0x80});
        else
          out.write(new byte [] {(byte) 0x80, (byte) 0x24, (byte) 0x80});
      }
    }
  }


  /**
  * Close this output stream.
  * @exception IOException if an I/O error occurs.
  */
  public void close() throws IOException {
    writeHeader();
    out.write(new byte [] {(byte) 0, (byte) 0});
    // data is context specific, close CS tag
    if ((tagNumber >= 0) && !indefinite)
      out.write(new byte [] {(byte) 0, (byte) 0});
    if (closeOutput)
      out.close();
  }


  /**
  * Flushes this output stream.
  * @exception IOException if an I/O error occurs.
  */
  public void flush() throws IOException {
    writeHeader();
    out.flush();
  }


  /**
  * Writes the next byte of data to this output stream.
  * @param b the <tt>byte</tt>.
  * @exception IOException if an I/O error occurs.
  */
  public void write(int b) throws IOException {
    write(new byte [] {(byte) (b & 0xFF)}, 0, 1);
  }


  /**
   * Writes <tt>b.length</tt> bytes from the specified byte array to
   * this output stream.
   * @param b the data.
   * @exception IOException the stream has been closed and an I/O error occurs.
   */
  public void write(byte b[]) throws IOException {
    write(b, 0, b.length);
  }


  /**
   * Writes <tt>len</tt> bytes from the specified byte array starting at offset
   * <tt>off</tt> to this stream.
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @exception IOException the stream has been closed and an I/O error occurs.
   */
  public void write(byte b[], int off, int len) throws IOException {
    writeHeader();
      if (len > 0) { // encode leaf data as OCTET STRINGs
      out.write((byte) 0x04); // OCTET_STRING_TAG
     
      // leaf data encoding in definite form required
      if ((len < 0) || (len > 127)) {
        // fast TLV encoding with a maximum length of 2^31
        byte[] lengthBytes = new byte[5]; // max length of 2^31
        int pos = 1;
        for (int shift = 3; shift >= 0; shift--) {
          byte lenByte = (byte) (len >>> shift * 8);
          if ((lenByte != 0) || (pos != 1)) // skip leading zero bytes
            lengthBytes[pos++] = lenByte;
        }
        lengthBytes[0] = (byte) ((pos - 1) | 0x80);
        out.write(lengthBytes, 0, pos);
      } else // optimized one byte length
        out.write(len);
      out.write(b, off, len);
    }
  }

}
