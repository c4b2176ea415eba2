// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.OCTET_STRING; written from its callers in this project.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1 OCTET STRING. Given a block size (or a stream) it is written constructed with indefinite
 * length, in segments of that size, so large content is streamed rather than held.
 */
public class OCTET_STRING extends ASN1Object {

  private byte[] value;
  private InputStream stream;
  private int blockSize;

  public OCTET_STRING() {
    asnType = ASN.OCTET_STRING;
    value = new byte[0];
  }

  public OCTET_STRING(byte[] value) {
    this();
    this.value = value;
  }

  public OCTET_STRING(byte[] value, int blockSize) {
    this(value);
    setBlockSize(blockSize);
  }

  public OCTET_STRING(InputStream stream) {
    this(stream, 1024);
  }

  public OCTET_STRING(InputStream stream, int blockSize) {
    this();
    this.value = null;
    this.stream = stream;
    setBlockSize(blockSize > 0 ? blockSize : 1024);
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
    indefiniteLength = blockSize > 0;
  }

  public int getBlockSize() {
    return blockSize;
  }

  /** The whole value; a stream given at construction is read to its end. */
  public byte[] getWholeValue() throws IOException {
    if (stream != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int r; (r = stream.read(buf)) > 0; ) {
        b.write(buf, 0, r);
      }
      value = b.toByteArray();
      stream = null;
    }
    return value;
  }

  public Object getValue() {
    try {
      return getWholeValue();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read octet string content: " + e, e);
    }
  }

  public void setValue(Object value) {
    this.value = (byte[]) value;
    this.stream = null;
  }

  /** The content as a stream. */
  public InputStream getInputStream() {
    return stream != null ? stream : new ByteArrayInputStream(value);
  }

  boolean encodesConstructed() {
    return blockSize > 0 && (stream != null || value.length > blockSize);
  }

  protected void encode(OutputStream os) throws IOException {
    if (!encodesConstructed()) {
      os.write(value);
      return;
    }
    InputStream in = getInputStream();
    byte[] buf = new byte[blockSize];
    while (true) {
      int n = 0;
      for (int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0; ) {
        n += r;
      }
      if (n == 0) {
        break;
      }
      writeTag(os, ASN.UNIVERSAL_CLASS, false, 4);
      writeLength(os, n);
      os.write(buf, 0, n);
      if (n < buf.length) {
        break;
      }
    }
  }

  protected void decode(byte[] content) {
    value = content;
    stream = null;
  }

  public String toString() {
    return "OCTET STRING " + (value == null ? "(stream)" : value.length + " bytes");
  }
}
