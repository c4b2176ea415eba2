// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.DerCoder; written from its callers in this project.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Encodes ASN1Objects to DER (BER with indefinite lengths where asked for) and decodes BER/DER. */
public final class DerCoder {

  private DerCoder() {
  }

  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      obj.writeTLV(out);
    } catch (IOException e) {
      throw new IllegalStateException("Encoding failed: " + e.getMessage(), e.getCause() != null ? e.getCause() : e);
    }
    return out.toByteArray();
  }

  /** As {@link #encode(ASN1Object)}, but a failure of an encode listener is thrown as CodingException. */
  static byte[] encodeChecked(ASN1Object obj) throws CodingException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      obj.writeTLV(out);
    } catch (IOException e) {
      throw e.getCause() instanceof CodingException ? (CodingException) e.getCause()
          : new CodingException("Encoding failed: " + e.getMessage(), e);
    }
    return out.toByteArray();
  }

  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
    obj.writeTLV(os);
    os.flush();
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    if (encoding == null) {
      throw new CodingException("Nothing to decode");
    }
    return decode(new DerInputStream(new ByteArrayInputStream(encoding)));
  }

  /**
   * Decodes the next element of the stream (a DerInputStream is read from its current position).
   * Malformed input and errors of the stream are thrown as CodingException.
   */
  public static ASN1Object decode(DerInputStream is) throws CodingException {
    try {
      return is.readObject();
    } catch (DerInputException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  /** Decodes the next element of the stream; an error of the stream itself is thrown as IOException. */
  public static ASN1Object decode(InputStream is) throws CodingException, IOException {
    if (is instanceof DerInputStream) {
      return decode((DerInputStream) is);
    }
    try {
      return new DerInputStream(is).readObject();
    } catch (DerInputException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new CodingException(e.getMessage(), e);
    }
  }

  /** All elements in a sequence of encodings (the content octets of a constructed value). */
  static List<ASN1Object> decodeAll(byte[] content) throws CodingException {
    List<ASN1Object> list = new ArrayList<>();
    DerInputStream d = new DerInputStream(new ByteArrayInputStream(content));
    try {
      while (d.nextTag() >= 0) {
        list.add(d.readObject());
      }
    } catch (DerInputException e) {
      throw new CodingException("Decoding failed: " + e.getMessage(), e);
    }
    return list;
  }

  /** The content octets of a definite length encoding. */
  static byte[] contentOctets(byte[] tlv) throws CodingException {
    int i = 1;
    if ((tlv[0] & 0x1f) == 0x1f) {
      while ((tlv[i++] & 0x80) != 0) {
        // skip tag octets
      }
    }
    int b = tlv[i++] & 0xff;
    int len;
    if (b < 0x80) {
      len = b;
    } else if (b == 0x80) {
      throw new CodingException("Indefinite length encoding");
    } else {
      len = 0;
      for (int n = b & 0x7f; n > 0; n--) {
        len = (len << 8) | (tlv[i++] & 0xff);
      }
    }
    byte[] c = new byte[len];
    System.arraycopy(tlv, i, c, 0, len);
    return c;
  }

  /** A new empty object of a universal type, or null for a type this decoder does not know. */
  static ASN1Object newUniversal(int tag, boolean constructed) {
    switch (tag) {
      case 1: return new BOOLEAN();
      case 2: return new INTEGER();
      case 3: return new BIT_STRING();
      case 4: return new OCTET_STRING();
      case 5: return new NULL();
      case 6: return new ObjectID();
      case 10: return new ENUMERATED();
      case 12: return new UTF8String();
      case 16: return new SEQUENCE();
      case 17: return new SET();
      case 18: return new NumericString();
      case 19: return new PrintableString();
      case 20: return new T61String();
      case 22: return new IA5String();
      case 23: return new UTCTime();
      case 24: return new GeneralizedTime();
      case 26: return new VisibleString();
      case 27: return new GeneralString();
      case 28: return new UniversalString();
      case 30: return new BMPString();
      default: return new UNKNOWN(ASN.UNIVERSAL_CLASS, tag, constructed);
    }
  }

  /** Builds a decoded object from either its primitive content or its decoded components. */
  static ASN1Object build(int tagClass, boolean cons, int tag, byte[] content, List<ASN1Object> comps)
      throws CodingException {
    if (tagClass == ASN.CONTEXT_SPECIFIC_CLASS) {
      return new CON_SPEC(tag, cons, content, comps);
    }
    if (tagClass != ASN.UNIVERSAL_CLASS) {
      UNKNOWN u = new UNKNOWN(tagClass, tag, cons);
      u.decode(cons ? encodeAll(comps) : content);
      return u;
    }
    ASN1Object o = newUniversal(tag, cons);
    if (!cons) {
      if (o instanceof ConstructedType) {
        throw new CodingException(o.getAsnType().getName() + " must be constructed");
      }
      o.decode(content);
    } else if (o instanceof ConstructedType) {
      for (ASN1Object c : comps) {
        o.addComponent(c);
      }
    } else if (o instanceof UNKNOWN) {
      o.decode(encodeAll(comps));
    } else {
      // constructed string (BER): its segments' contents joined
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (ASN1Object c : comps) {
        try {
          if (c instanceof BIT_STRING) {
            b.write((byte[]) c.getValue());
          } else {
            c.encode(b);
          }
        } catch (IOException e) {
          throw new CodingException(e.getMessage(), e);
        }
      }
      byte[] joined = b.toByteArray();
      if (o instanceof BIT_STRING) {
        byte[] withUnused = new byte[joined.length + 1];
        System.arraycopy(joined, 0, withUnused, 1, joined.length);
        joined = withUnused;
      }
      o.decode(joined);
    }
    return o;
  }

  private static byte[] encodeAll(List<ASN1Object> comps) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (ASN1Object c : comps) {
      b.write(encode(c), 0, encode(c).length);
    }
    return b.toByteArray();
  }
}
