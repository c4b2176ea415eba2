// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
// Helper of this stand-in (not a library member): an extension whose value Bouncy Castle parses.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.ASN1Primitive;

public abstract class BCExtension extends V3Extension {

  /** The extension's value as read (or as set by a subclass). */
  protected ASN1Primitive value;

  /** Reads the subclass's fields from the value; throws IllegalArgumentException on a bad value. */
  protected abstract void parse(ASN1Primitive value) throws CodingException;

  @Override
  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      ASN1Primitive v = Bridge.toBC(obj);
      parse(v);
      value = v;
    } catch (CodingException | IllegalArgumentException | ClassCastException | IllegalStateException ex) {
      throw new X509ExtensionException("Invalid " + getClass().getSimpleName() + " value: " + ex.getMessage());
    }
  }

  @Override
  public ASN1Object toASN1Object() throws X509ExtensionException {
    if (value == null) {
      throw new X509ExtensionException(getClass().getSimpleName() + " has no value");
    }
    try {
      return Bridge.iaik(value);
    } catch (CodingException ex) {
      throw new X509ExtensionException(ex.getMessage());
    }
  }
}
