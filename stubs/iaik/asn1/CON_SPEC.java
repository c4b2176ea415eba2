// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.CON_SPEC; written from its callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A context specific tagged value [n]. Explicitly tagged it wraps the inner value's whole encoding;
 * implicitly tagged the inner value's own tag is replaced by [n]. A decoded [n] is first seen as
 * explicit; {@link #forceImplicitlyTagged(ASN)} reads its content again as the given type.
 */
public class CON_SPEC extends ConstructedType {

  private boolean implicitlyTagged;
  private ASN1Object value;
  // as decoded: the content octets of a primitive [n], or the components of a constructed one
  private byte[] rawContent;
  private List<ASN1Object> rawComponents;

  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
    asnType = new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC_CLASS);
    this.value = value;
    this.implicitlyTagged = implicitlyTagged;
    // an explicit tag around a streamed value is streamed too
    this.indefiniteLength = !implicitlyTagged && value != null && value.isIndefiniteLength();
    setContent();
  }

  /** Made by the decoder. */
  CON_SPEC(int tag, boolean constructed, byte[] rawContent, List<ASN1Object> rawComponents) {
    asnType = new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC_CLASS);
    this.constructed = constructed;
    this.rawContent = rawContent;
    this.rawComponents = rawComponents;
    if (constructed && rawComponents.size() == 1) {
      value = rawComponents.get(0);
    } else if (constructed) {
      SEQUENCE s = new SEQUENCE();
      for (ASN1Object o : rawComponents) {
        s.addComponent(o);
      }
      value = s;
      implicitlyTagged = true;
    } else {
      OCTET_STRING os = new OCTET_STRING(rawContent);
      value = os;
      implicitlyTagged = true;
    }
    setContent();
  }

  private void setContent() {
    content.clear();
    if (value != null) {
      content.add(value);
    }
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (ASN1Object) value;
    setContent();
  }

  /** Reads the content of this decoded [n] as the content of a value of the given universal type. */
  public void forceImplicitlyTagged(ASN type) throws CodingException {
    implicitlyTagged = true;
    if (rawContent == null && rawComponents == null) {
      // built here, not decoded: reinterpret the encoding of the current value
      byte[] enc = DerCoder.encode(value);
      ASN1Object inner = DerCoder.decode(enc);
      if (!inner.isA(type)) {
        ASN1Object re = DerCoder.newUniversal(type.getTag(), inner.isConstructed());
        re.decode(DerCoder.contentOctets(enc));
        inner = re;
      }
      value = inner;
      setContent();
      return;
    }
    ASN1Object v = DerCoder.newUniversal(type.getTag(), constructed);
    if (constructed) {
      if (v instanceof ConstructedType) {
        for (ASN1Object o : rawComponents) {
          v.addComponent(o);
        }
      } else {
        // constructed string: the segments' contents joined
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (ASN1Object o : rawComponents) {
          Object sv = o.getValue();
          if (sv instanceof byte[]) {
            b.write((byte[]) sv, 0, ((byte[]) sv).length);
          }
        }
        v.decode(b.toByteArray());
      }
    } else {
      v.decode(rawContent);
    }
    value = v;
    setContent();
  }

  boolean encodesConstructed() {
    return implicitlyTagged ? value.encodesConstructed() : true;
  }

  void writeTLV(OutputStream os) throws IOException {
    fireBeforeEncode();
    if (implicitlyTagged) {
      value.fireBeforeEncode();
      value.writeTLV(os, ASN.CONTEXT_SPECIFIC_CLASS, asnType.getTag());
    } else {
      writeTLV(os, ASN.CONTEXT_SPECIFIC_CLASS, asnType.getTag());
    }
  }

  protected void encode(OutputStream os) throws IOException {
    value.writeTLV(os);
  }

  public boolean isIndefiniteLength() {
    return implicitlyTagged ? value.isIndefiniteLength() : indefiniteLength;
  }

  public String toString() {
    return "[" + asnType.getTag() + "]" + (implicitlyTagged ? " IMPLICIT " : " ") + value;
  }
}
