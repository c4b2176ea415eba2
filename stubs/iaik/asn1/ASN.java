// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.ASN; written from its callers in this project.
package iaik.asn1;

import java.util.Vector;

/** An ASN.1 type: tag class and tag number, plus helpers that build and parse SET OF / SEQUENCE OF. */
public class ASN {

  public static final int UNIVERSAL_CLASS = 0x00;
  public static final int APPLICATION_CLASS = 0x40;
  public static final int CONTEXT_SPECIFIC_CLASS = 0x80;
  public static final int PRIVATE_CLASS = 0xC0;

  public static final ASN UNKNOWN = new ASN(-1, "UNKNOWN");
  public static final ASN EOC = new ASN(0, "EOC");
  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN NumericString = new ASN(18, "NumericString");
  public static final ASN PrintableString = new ASN(19, "PrintableString");
  public static final ASN T61String = new ASN(20, "T61String");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  public static final ASN VisibleString = new ASN(26, "VisibleString");
  public static final ASN GeneralString = new ASN(27, "GeneralString");
  public static final ASN UniversalString = new ASN(28, "UniversalString");
  public static final ASN BMPString = new ASN(30, "BMPString");
  /** Any context specific tag; {@link ASN1Object#isA} matches it against every [n]. */
  public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC_CLASS);

  private final int tag;
  private final String name;
  private final int tagClass;

  public ASN(int tag, String name) {
    this(tag, name, UNIVERSAL_CLASS);
  }

  public ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  public int getTag() {
    return tag;
  }

  public String getName() {
    return name;
  }

  public int getTagClass() {
    return tagClass;
  }

  public boolean equals(Object o) {
    return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }

  public int hashCode() {
    return tag ^ (tagClass << 8);
  }

  public String toString() {
    return tagClass == CONTEXT_SPECIFIC_CLASS ? "[" + tag + "]" : name;
  }

  /** Creates a universal object of the given type holding the given value. */
  public static ASN1Object create(ASN type, Object value) throws InstantiationException {
    ASN1Object o = DerCoder.newUniversal(type.getTag(), false);
    if (o == null || o instanceof UNKNOWN) {
      throw new InstantiationException("Cannot create ASN.1 object of type " + type);
    }
    o.setValue(value);
    return o;
  }

  public static SET createSetOf(ASN1Type[] array) throws CodingException {
    return createSetOf(array, false);
  }

  /** SET OF the given elements; with sort the encodings are put in DER order. */
  public static SET createSetOf(ASN1Type[] array, boolean sort) throws CodingException {
    SET set = new SET();
    set.setSorted(sort);
    if (array != null) {
      for (ASN1Type t : array) {
        set.addComponent(t.toASN1Object());
      }
    }
    return set;
  }

  public static SET createSetOf(Vector vector) throws CodingException {
    return createSetOf(toTypeArray(vector), false);
  }

  /** SEQUENCE OF the given elements; an element that cannot be encoded gives an IllegalArgumentException. */
  public static SEQUENCE createSequenceOf(ASN1Type[] array) {
    SEQUENCE seq = new SEQUENCE();
    if (array != null) {
      for (ASN1Type t : array) {
        try {
          seq.addComponent(t.toASN1Object());
        } catch (CodingException e) {
          throw new IllegalArgumentException("Cannot encode " + t.getClass().getName() + ": " + e.getMessage(), e);
        }
      }
    }
    return seq;
  }

  private static ASN1Type[] toTypeArray(Vector vector) {
    ASN1Type[] a = new ASN1Type[vector.size()];
    vector.copyInto(a);
    return a;
  }

  /**
   * Parses every component of a SEQUENCE OF / SET OF into an instance of the given class, which must
   * have a no-argument constructor and implement ASN1Type. The array has the component type of that class.
   */
  public static Object[] parseSequenceOf(ASN1Object sequence, Class cls) throws CodingException {
    int n = sequence.countComponents();
    Object[] out = (Object[]) java.lang.reflect.Array.newInstance(cls, n);
    for (int i = 0; i < n; i++) {
      try {
        java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        ASN1Type t = (ASN1Type) c.newInstance();
        t.decode(sequence.getComponentAt(i));
        out[i] = t;
      } catch (CodingException e) {
        throw e;
      } catch (ReflectiveOperationException | ClassCastException e) {
        Throwable c = e.getCause();
        if (c instanceof CodingException) {
          throw (CodingException) c;
        }
        throw new CodingException("Cannot parse " + cls.getName() + ": " + (c != null ? c : e));
      }
    }
    return out;
  }
}
