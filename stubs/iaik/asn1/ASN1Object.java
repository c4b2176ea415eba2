// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.ASN1Object; written from its callers in this project.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every ASN.1 value. Subclasses write and read their content octets; the tag and length
 * (definite, or indefinite for streamed constructed values) are written here.
 */
public abstract class ASN1Object implements Cloneable {

  protected ASN asnType;
  protected boolean constructed;
  protected boolean indefiniteLength;

  private List<Object[]> encodeListeners;

  /** Set while a DER form (a sorted SET, as signed attributes are signed) is written: lengths are definite. */
  static final ThreadLocal<Boolean> DER = ThreadLocal.withInitial(() -> Boolean.FALSE);

  protected ASN1Object() {
  }

  public ASN getAsnType() {
    return asnType;
  }

  /** True if this object has the given type; {@link ASN#CON_SPEC} matches any context specific tag. */
  public boolean isA(ASN type) {
    if (type == ASN.CON_SPEC || (type.getTag() < 0 && type.getTagClass() == ASN.CONTEXT_SPECIFIC_CLASS)) {
      return asnType.getTagClass() == ASN.CONTEXT_SPECIFIC_CLASS;
    }
    return asnType.equals(type);
  }

  public boolean isConstructed() {
    return constructed;
  }

  public void setIndefiniteLength(boolean indefiniteLength) {
    this.indefiniteLength = indefiniteLength;
  }

  public boolean isIndefiniteLength() {
    return indefiniteLength;
  }

  /** Whether this object is encoded with indefinite length (same as {@link #isIndefiniteLength()}). */
  public boolean indefiniteLength() {
    return isIndefiniteLength();
  }

  /** Whether this is a character string type (its value is a String). */
  public boolean isStringType() {
    return this instanceof ASN1String;
  }

  public abstract Object getValue();

  public abstract void setValue(Object value);

  /** Number of components; 0 for a primitive value. */
  public int countComponents() {
    return 0;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(asnType + " has no components");
  }

  public void addComponent(ASN1Object component) {
    throw new UnsupportedOperationException(asnType + " is not a constructed type");
  }

  /** The listener is called with the given id just before this object is encoded. */
  public void addEncodeListener(EncodeListener listener, int id) {
    if (encodeListeners == null) {
      encodeListeners = new ArrayList<>();
    }
    encodeListeners.add(new Object[] {listener, id});
  }

  void fireBeforeEncode() throws IOException {
    if (encodeListeners != null) {
      for (Object[] l : new ArrayList<>(encodeListeners)) {
        try {
          ((EncodeListener) l[0]).encodeCalled(this, (Integer) l[1]);
        } catch (CodingException e) {
          throw new EncodeIOException(e);
        }
      }
    }
  }

  /** Writes the content octets (no tag, no length). */
  protected abstract void encode(OutputStream os) throws IOException;

  /** Reads this object from its (primitive) content octets. */
  protected abstract void decode(byte[] content) throws CodingException;

  /** Whether the encoding is constructed; strings may choose at encoding time. */
  boolean encodesConstructed() {
    return constructed;
  }

  void writeTLV(OutputStream os) throws IOException {
    fireBeforeEncode();
    writeTLV(os, asnType.getTagClass(), asnType.getTag());
  }

  /** Writes this object's encoding under the given tag (used for implicit tagging). */
  void writeTLV(OutputStream os, int tagClass, int tagNo) throws IOException {
    boolean cons = encodesConstructed();
    if (cons && indefiniteLength && !DER.get()) {
      writeTag(os, tagClass, true, tagNo);
      os.write(0x80);
      encode(os);
      os.write(0);
      os.write(0);
    } else {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      encode(content);
      writeTag(os, tagClass, cons, tagNo);
      writeLength(os, content.size());
      content.writeTo(os);
    }
  }

  static void writeTag(OutputStream os, int tagClass, boolean cons, int tagNo) throws IOException {
    int first = tagClass | (cons ? 0x20 : 0);
    if (tagNo < 31) {
      os.write(first | tagNo);
    } else {
      os.write(first | 0x1f);
      int n = 0;
      for (int t = tagNo; t > 0; t >>>= 7) {
        n++;
      }
      for (int i = n - 1; i >= 0; i--) {
        int b = (tagNo >>> (7 * i)) & 0x7f;
        os.write(i > 0 ? b | 0x80 : b);
      }
    }
  }

  static void writeLength(OutputStream os, int len) throws IOException {
    if (len < 128) {
      os.write(len);
    } else {
      int n = 0;
      for (int l = len; l > 0; l >>>= 8) {
        n++;
      }
      os.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) {
        os.write(len >>> (8 * i));
      }
    }
  }

  public Object clone() {
    try {
      ASN1Object o = (ASN1Object) super.clone();
      if (encodeListeners != null) {
        o.encodeListeners = new ArrayList<>(encodeListeners);
      }
      return o;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String toString() {
    Object v = getValue();
    return asnType.getName() + " " + (v instanceof byte[] ? iaik.utils.Util.toString((byte[]) v) : String.valueOf(v));
  }

  /** Carries a CodingException raised by an encode listener through the stream writing code. */
  static final class EncodeIOException extends IOException {
    private static final long serialVersionUID = 1L;

    EncodeIOException(CodingException cause) {
      super(cause.getMessage(), cause);
    }
  }
}
