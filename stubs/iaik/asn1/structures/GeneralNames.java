// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.GeneralNames; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** GeneralNames ::= SEQUENCE OF GeneralName. */
public class GeneralNames implements ASN1Type, Cloneable {

  private List<GeneralName> names = new ArrayList<>();

  public GeneralNames() {
  }

  public GeneralNames(GeneralName name) {
    names.add(name);
  }

  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("GeneralNames must be a SEQUENCE");
    }
    names = new ArrayList<>();
    for (int i = 0; i < obj.countComponents(); i++) {
      names.add(new GeneralName(obj.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    for (GeneralName n : names) {
      s.addComponent(n.toASN1Object());
    }
    return s;
  }

  public Enumeration getNames() {
    return Collections.enumeration(new ArrayList<>(names));
  }

  /** The names of the given kind, or null if there is none. */
  public GeneralName[] getNames(int type) {
    List<GeneralName> l = new ArrayList<>();
    for (GeneralName n : names) {
      if (n.getType() == type) {
        l.add(n);
      }
    }
    return l.isEmpty() ? null : l.toArray(new GeneralName[0]);
  }

  public boolean contains(GeneralName name) {
    return names.contains(name);
  }

  public int size() {
    return names.size();
  }

  public boolean isEmpty() {
    return names.isEmpty();
  }

  public boolean equals(Object o) {
    return o instanceof GeneralNames && names.equals(((GeneralNames) o).names);
  }

  public int hashCode() {
    return names.hashCode();
  }

  public Object clone() {
    GeneralNames g = new GeneralNames();
    for (GeneralName n : names) {
      g.names.add((GeneralName) n.clone());
    }
    return g;
  }

  public String toString() {
    return names.toString();
  }
}
