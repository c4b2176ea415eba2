// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.Attribute; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. Values read from an encoding
 * are kept as UnknownAttributeValue and parsed into the AttributeValue class registered for the type
 * (see {@link #register}) when asked for.
 */
public class Attribute implements ASN1Type, Cloneable {

  private static final Map<ObjectID, Class> REGISTRY = new ConcurrentHashMap<>();

  private ObjectID type;
  private List<AttributeValue> values = new ArrayList<>();

  public Attribute() {
  }

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    for (ASN1Object v : values) {
      this.values.add(new UnknownAttributeValue(type, v));
    }
  }

  /** An attribute of one value; the value must encode (it is encoded here). */
  public Attribute(AttributeValue value) throws CodingException {
    this.type = value.getAttributeType();
    value.toASN1Object();
    this.values.add(value);
  }

  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Registers the AttributeValue class whose instances parse values of the given attribute type. */
  public static void register(ObjectID type, Class cls) {
    REGISTRY.put(type, cls);
  }

  /** A new, empty value object of the class registered for the type. */
  public static AttributeValue create(ObjectID type) throws InstantiationException {
    Class cls = REGISTRY.get(type);
    if (cls == null) {
      throw new InstantiationException("No AttributeValue class registered for " + type.getName());
    }
    try {
      java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (AttributeValue) c.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException("Cannot create " + cls.getName() + ": " + e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("Attribute must be a SEQUENCE of type and SET of values");
    }
    type = (ObjectID) obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new ArrayList<>();
    for (int i = 0; i < set.countComponents(); i++) {
      values.add(new UnknownAttributeValue(type, set.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(type);
    s.addComponent(valueSet());
    return s;
  }

  private SET valueSet() {
    SET set = new SET();
    set.setSorted(true);
    try {
      for (AttributeValue v : values) {
        set.addComponent(v.toASN1Object());
      }
    } catch (CodingException e) {
      throw new IllegalArgumentException("Cannot encode value of attribute " + type.getName() + ": " + e.getMessage(), e);
    }
    return set;
  }

  public ObjectID getType() {
    return type;
  }

  /** The values as ASN1Objects. */
  public ASN1Object[] getValue() {
    return valueSet().getComponents();
  }

  public void addAttributeValue(AttributeValue value) {
    if (type == null) {
      type = value.getAttributeType();
    }
    values.add(value);
  }

  /** The first value, parsed into its registered class (if one is registered). */
  public AttributeValue getAttributeValue() throws CodingException {
    AttributeValue[] v = getAttributeValues();
    return v.length == 0 ? null : v[0];
  }

  /** All values, parsed into their registered class where one is registered. */
  public AttributeValue[] getAttributeValues() throws CodingException {
    AttributeValue[] a = new AttributeValue[values.size()];
    for (int i = 0; i < a.length; i++) {
      AttributeValue v = values.get(i);
      if (v instanceof UnknownAttributeValue && REGISTRY.containsKey(type)) {
        try {
          AttributeValue parsed = create(type);
          parsed.decode(((UnknownAttributeValue) v).getValue());
          v = parsed;
          values.set(i, v);
        } catch (InstantiationException e) {
          throw new CodingException(e.getMessage());
        }
      }
      a[i] = v;
    }
    return a;
  }

  public boolean equals(Object o) {
    return o instanceof Attribute && java.util.Arrays.equals(DerCoder.encode(toASN1Object()),
        DerCoder.encode(((Attribute) o).toASN1Object()));
  }

  public int hashCode() {
    return type == null ? 0 : type.hashCode();
  }

  public Object clone() {
    Attribute a = new Attribute();
    a.type = type;
    a.values = new ArrayList<>(values);
    return a;
  }

  public String toString() {
    return (type == null ? "?" : type.getName()) + ": " + values;
  }
}
