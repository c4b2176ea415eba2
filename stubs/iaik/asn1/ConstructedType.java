// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.ConstructedType; written from its callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A constructed value (SEQUENCE, SET) holding ordered components. */
public abstract class ConstructedType extends ASN1Object {

  protected List<ASN1Object> content = new ArrayList<>();
  /** Listeners to call after the component at a position is written: {listener, id, position}. */
  private List<Object[]> positionListeners;

  protected ConstructedType() {
    constructed = true;
  }

  public int countComponents() {
    return content.size();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    return content.get(index);
  }

  public void addComponent(ASN1Object component) {
    content.add(component);
  }

  public ASN1Object[] getComponents() {
    return content.toArray(new ASN1Object[0]);
  }

  /** Returns the components as an ASN1Object[]. */
  public Object getValue() {
    return getComponents();
  }

  public void setValue(Object value) {
    content.clear();
    for (ASN1Object o : (ASN1Object[]) value) {
      content.add(o);
    }
  }

  /**
   * The listener is called with the given id right after the component at the given position has
   * been written; it may still add components, which are then written too.
   */
  public void addEncodeListener(EncodeListener listener, int id, int position) {
    if (positionListeners == null) {
      positionListeners = new ArrayList<>();
    }
    positionListeners.add(new Object[] {listener, id, position});
  }

  protected List<ASN1Object> componentsToEncode() {
    return content;
  }

  protected void encode(OutputStream os) throws IOException {
    if (positionListeners != null) {
      // written one by one, so that a listener can append components while encoding runs
      for (int i = 0; i < content.size(); i++) {
        content.get(i).writeTLV(os);
        for (Object[] l : new ArrayList<>(positionListeners)) {
          if ((Integer) l[2] == i) {
            try {
              ((EncodeListener) l[0]).encodeCalled(this, (Integer) l[1]);
            } catch (CodingException e) {
              throw new EncodeIOException(e);
            }
          }
        }
      }
      return;
    }
    for (ASN1Object o : componentsToEncode()) {
      o.writeTLV(os);
    }
  }

  protected void decode(byte[] contentOctets) throws CodingException {
    content.clear();
    content.addAll(DerCoder.decodeAll(contentOctets));
  }

  public Object clone() {
    ConstructedType c = (ConstructedType) super.clone();
    c.content = new ArrayList<>(content);
    if (positionListeners != null) {
      c.positionListeners = new ArrayList<>(positionListeners);
    }
    return c;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(asnType.getName()).append(" {");
    for (int i = 0; i < content.size(); i++) {
      sb.append(i == 0 ? "" : ", ").append(content.get(i));
    }
    return sb.append('}').toString();
  }
}
