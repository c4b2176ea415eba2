// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.DerInputStream; written from its callers in this project.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Reads BER/DER encodings from a stream element by element, without holding the whole encoding.
 * {@link #readSequence()}, {@link #readSet()} and {@link #readContextSpecific()} return a stream
 * over the content of that element; reading on from the outer stream first skips what is left of
 * the inner one. {@link #nextTag()} is -1 at the end of the element (or of the input).
 */
public class DerInputStream extends InputStream {

  /** The byte source shared by a stream and all streams made from it. */
  static final class Source {
    final InputStream in;
    long pos;

    Source(InputStream in) {
      this.in = in;
    }

    int read() {
      try {
        int b = in.read();
        if (b >= 0) {
          pos++;
        }
        return b;
      } catch (IOException e) {
        throw new DerInputException("Error reading DER input: " + e.getMessage(), e);
      }
    }

    int read(byte[] buf, int off, int len) {
      try {
        int r = in.read(buf, off, len);
        if (r > 0) {
          pos += r;
        }
        return r;
      } catch (IOException e) {
        throw new DerInputException("Error reading DER input: " + e.getMessage(), e);
      }
    }

    int readByte() {
      int b = read();
      if (b < 0) {
        throw new DerInputException("Unexpected end of DER input");
      }
      return b;
    }
  }

  final Source src;
  /** Absolute end position for a definite length element, -1 for indefinite, -2 for the whole input. */
  private final long end;
  private boolean finished;
  private InputStream openChild;

  // the header of the next element, once peeked
  private boolean havePeek;
  private int peekClass;
  private boolean peekCons;
  private int peekTag;
  private long peekLen = -3; // -3: length not read yet, -1: indefinite

  public DerInputStream(InputStream in) {
    this.src = new Source(in);
    this.end = -2;
  }

  DerInputStream(Source src, long end) {
    this.src = src;
    this.end = end;
  }

  /** Position in the underlying input (bytes read so far). */
  long position() {
    return src.pos;
  }

  private void closeChild() {
    if (openChild != null) {
      InputStream c = openChild;
      openChild = null;
      if (c instanceof DerInputStream) {
        ((DerInputStream) c).skipToEnd();
      } else {
        byte[] buf = new byte[4096];
        try {
          while (c.read(buf) >= 0) {
            // drain
          }
        } catch (IOException e) {
          throw new DerInputException("Error reading DER input: " + e.getMessage(), e);
        }
      }
    }
  }

  /** Reads the tag of the next element (if not yet done); false at the end of this element. */
  private boolean peekTagOctets() {
    closeChild();
    if (havePeek) {
      return true;
    }
    if (finished) {
      return false;
    }
    if (end >= 0 && src.pos >= end) {
      finished = true;
      return false;
    }
    int b = src.read();
    if (b < 0) {
      if (end == -2) {
        finished = true;
        return false;
      }
      throw new DerInputException("Unexpected end of DER input");
    }
    if (b == 0 && end == -1) {
      if (src.readByte() != 0) {
        throw new DerInputException("Invalid end-of-contents octets");
      }
      finished = true;
      return false;
    }
    peekClass = b & 0xc0;
    peekCons = (b & 0x20) != 0;
    int tag = b & 0x1f;
    if (tag == 0x1f) {
      tag = 0;
      int t;
      do {
        t = src.readByte();
        tag = (tag << 7) | (t & 0x7f);
      } while ((t & 0x80) != 0);
    }
    peekTag = tag;
    peekLen = -3;
    havePeek = true;
    return true;
  }

  private void peekLength() {
    if (peekLen != -3) {
      return;
    }
    int b = src.readByte();
    if (b == 0x80) {
      peekLen = -1;
    } else if (b < 0x80) {
      peekLen = b;
    } else {
      int n = b & 0x7f;
      long l = 0;
      for (int i = 0; i < n; i++) {
        l = (l << 8) | src.readByte();
      }
      peekLen = l;
    }
  }

  /** The tag number of the next element, or -1 at the end of this element. */
  public int nextTag() {
    return peekTagOctets() ? peekTag : -1;
  }

  public boolean nextIsContextSpecific() {
    return peekTagOctets() && peekClass == ASN.CONTEXT_SPECIFIC_CLASS;
  }

  private void expect(int tag, String what) {
    if (!peekTagOctets()) {
      throw new DerInputException("Expected " + what + " but reached end of element");
    }
    if (peekClass != ASN.UNIVERSAL_CLASS || peekTag != tag) {
      throw new DerInputException("Expected " + what + " but found tag " + peekTag + " (class " + peekClass + ")");
    }
    peekLength();
  }

  private DerInputStream openConstructed() {
    long len = peekLen;
    havePeek = false;
    DerInputStream child = new DerInputStream(src, len < 0 ? -1 : src.pos + len);
    openChild = child;
    return child;
  }

  private byte[] readPrimitiveContent() {
    if (peekLen < 0) {
      throw new DerInputException("Indefinite length for a primitive value");
    }
    byte[] c = new byte[(int) peekLen];
    havePeek = false;
    readFully(c);
    return c;
  }

  private void readFully(byte[] c) {
    for (int n = 0; n < c.length; ) {
      int r = src.read(c, n, c.length - n);
      if (r < 0) {
        throw new DerInputException("Unexpected end of DER input");
      }
      n += r;
    }
  }

  public DerInputStream readSequence() {
    expect(16, "SEQUENCE");
    return openConstructed();
  }

  public DerInputStream readSet() {
    expect(17, "SET");
    return openConstructed();
  }

  /** Reads an explicitly tagged [n] and returns a stream over its content. */
  public DerInputStream readContextSpecific() {
    if (!nextIsContextSpecific()) {
      throw new DerInputException("Expected a context specific element");
    }
    peekLength();
    return openConstructed();
  }

  /**
   * For an implicitly tagged [n]: returns n and lets the next read see the element as the given
   * universal type. Returns -1 if the next element is not context specific.
   */
  public int readContextSpecific(int universalTag) {
    if (!nextIsContextSpecific()) {
      return -1;
    }
    int n = peekTag;
    peekClass = ASN.UNIVERSAL_CLASS;
    peekTag = universalTag;
    return n;
  }

  public ObjectID readObjectID() {
    expect(6, "OBJECT IDENTIFIER");
    ObjectID o = new ObjectID();
    try {
      o.decode(readPrimitiveContent());
    } catch (CodingException e) {
      throw new DerInputException(e.getMessage());
    }
    return o;
  }

  public BigInteger readInteger() {
    expect(2, "INTEGER");
    byte[] c = readPrimitiveContent();
    if (c.length == 0) {
      throw new DerInputException("Empty INTEGER");
    }
    return new BigInteger(c);
  }

  public String readString() {
    ASN1Object o = readObject();
    if (!(o instanceof ASN1String)) {
      throw new DerInputException("Expected a string but found " + o.getAsnType());
    }
    return (String) o.getValue();
  }

  /**
   * Returns a stream over the content of the next OCTET STRING. For a constructed (segmented)
   * one it gives the segments' contents one after the other.
   */
  public InputStream readOctetString() {
    expect(4, "OCTET STRING");
    InputStream s;
    if (!peekCons) {
      long len = peekLen;
      havePeek = false;
      s = new BoundedStream(src, src.pos + len);
    } else {
      s = new SegmentStream(openConstructed());
    }
    openChild = s;
    return s;
  }

  public byte[] readOctetStringByteArray() {
    InputStream in = readOctetString();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    try {
      for (int r; (r = in.read(buf)) >= 0; ) {
        b.write(buf, 0, r);
      }
    } catch (IOException e) {
      throw new DerInputException("Error reading DER input: " + e.getMessage(), e);
    }
    openChild = null;
    return b.toByteArray();
  }

  /** Reads the end of this element: skips what is left of it, including its end-of-contents octets. */
  public void readEOC() {
    skipToEnd();
  }

  void skipToEnd() {
    while (peekTagOctets()) {
      readObject();
    }
  }

  /** Reads the next whole element as an ASN1Object. */
  ASN1Object readObject() {
    if (!peekTagOctets()) {
      throw new DerInputException("No more elements");
    }
    peekLength();
    int cls = peekClass;
    boolean cons = peekCons;
    int tag = peekTag;
    try {
      if (!cons) {
        return DerCoder.build(cls, false, tag, readPrimitiveContent(), null);
      }
      DerInputStream child = openConstructed();
      java.util.List<ASN1Object> comps = new java.util.ArrayList<>();
      while (child.peekTagOctets()) {
        comps.add(child.readObject());
      }
      openChild = null;
      return DerCoder.build(cls, true, tag, null, comps);
    } catch (CodingException e) {
      throw new DerInputException(e.getMessage());
    }
  }

  /** Reads raw content octets of this element. */
  public int read() throws IOException {
    closeChild();
    if (havePeek || finished || (end >= 0 && src.pos >= end)) {
      return -1;
    }
    return src.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    closeChild();
    if (havePeek || finished) {
      return -1;
    }
    if (end >= 0) {
      if (src.pos >= end) {
        return -1;
      }
      len = (int) Math.min(len, end - src.pos);
    }
    return src.read(b, off, len);
  }

  public int available() throws IOException {
    if (end >= 0) {
      return (int) Math.max(0, end - src.pos);
    }
    return src.in.available();
  }

  /** Content of a primitive element with a known end. */
  static final class BoundedStream extends InputStream {
    private final Source src;
    private final long end;

    BoundedStream(Source src, long end) {
      this.src = src;
      this.end = end;
    }

    public int read() throws IOException {
      return src.pos >= end ? -1 : src.readByte();
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (src.pos >= end) {
        return -1;
      }
      int r = src.read(b, off, (int) Math.min(len, end - src.pos));
      if (r < 0) {
        throw new DerInputException("Unexpected end of DER input");
      }
      return r;
    }

    public int available() throws IOException {
      return (int) Math.min(end - src.pos, Math.max(src.in.available(), 0));
    }
  }

  /** The contents of the segments of a constructed OCTET STRING, in order. */
  static final class SegmentStream extends InputStream {
    private final DerInputStream segments;
    private InputStream current;

    SegmentStream(DerInputStream segments) {
      this.segments = segments;
    }

    private boolean next() throws IOException {
      while (current == null) {
        if (segments.nextTag() < 0) {
          return false;
        }
        current = segments.readOctetString();
      }
      return true;
    }

    public int read() throws IOException {
      while (next()) {
        int b = current.read();
        if (b >= 0) {
          return b;
        }
        current = null;
      }
      return -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      while (next()) {
        int r = current.read(b, off, len);
        if (r >= 0) {
          return r;
        }
        current = null;
      }
      return -1;
    }
  }
}
