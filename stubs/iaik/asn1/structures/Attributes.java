// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.Attributes; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Attributes ::= SET OF Attribute, in the order they were added. */
public class Attributes implements ASN1Type {

  protected Vector attributes_ = new Vector();

  public Attributes() {
  }

  public Attributes(Attribute[] attributes) {
    addAttributes(attributes);
  }

  public Attributes(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    attributes_.clear();
    for (int i = 0; i < obj.countComponents(); i++) {
      attributes_.addElement(new Attribute(obj.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    return toAsn1SET(true);
  }

  public SET toAsn1SET() throws CodingException {
    return toAsn1SET(false);
  }

  /** The attributes as a SET; sorted gives the DER order (needed for signed attributes). */
  public SET toAsn1SET(boolean sorted) throws CodingException {
    SET s = new SET();
    s.setSorted(sorted);
    for (Object a : attributes_) {
      s.addComponent(((Attribute) a).toASN1Object());
    }
    return s;
  }

  public void addAttributes(Attribute[] attributes) {
    if (attributes != null) {
      for (Attribute a : attributes) {
        attributes_.addElement(a);
      }
    }
  }

  /** Adds the attribute, replacing those of the same type. */
  public void addAttribute(Attribute attribute) {
    removeAttribute(attribute.getType());
    attributes_.addElement(attribute);
  }

  /** Adds the attribute; with replace, those of the same type are removed first. */
  public void addAttribute(Attribute attribute, boolean replace) throws CodingException {
    if (attribute.getType() == null) {
      throw new CodingException("Attribute without type");
    }
    if (replace) {
      removeAttribute(attribute.getType());
    }
    attributes_.addElement(attribute);
  }

  public void removeAttribute(ObjectID type) {
    attributes_.removeIf(a -> type.equals(((Attribute) a).getType()));
  }

  public void clearAll() {
    attributes_.clear();
  }

  public Attribute[] toArray() {
    Attribute[] a = new Attribute[attributes_.size()];
    attributes_.copyInto(a);
    return a;
  }

  public Attribute[] getAttributes() {
    return toArray();
  }

  /** The attributes of the given type (an empty array if there is none). */
  public Attribute[] getAttributes(ObjectID type) {
    List<Attribute> l = new ArrayList<>();
    for (Object a : attributes_) {
      if (type.equals(((Attribute) a).getType())) {
        l.add((Attribute) a);
      }
    }
    return l.toArray(new Attribute[0]);
  }

  /** The first attribute of the given type, or null. */
  public Attribute getAttribute(ObjectID type) {
    Attribute[] a = getAttributes(type);
    return a.length == 0 ? null : a[0];
  }

  public AttributeValue getAttributeValue(ObjectID type) throws CodingException {
    Attribute a = getAttribute(type);
    return a == null ? null : a.getAttributeValue();
  }

  public boolean isEmpty() {
    return attributes_.isEmpty();
  }

  public String toString() {
    return attributes_.toString();
  }
}
