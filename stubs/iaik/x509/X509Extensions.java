// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

import iaik.asn1.ObjectID;

import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/** The extensions of a certificate, CRL, CRL entry or OCSP message, decoded on demand. */
public class X509Extensions {

  private final Extensions extensions;

  /** Wraps parsed extensions (may be null: no extensions). */
  public X509Extensions(Extensions extensions) {
    this.extensions = extensions;
  }

  /** The extension with the given OID, or null if not included. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    if (extensions == null) {
      return null;
    }
    Extension ext = extensions.getExtension(new ASN1ObjectIdentifier(oid.getID()));
    if (ext == null) {
      return null;
    }
    return V3Extension.create(oid.getID(), ext.isCritical(), ext.getExtnValue().getOctets());
  }

  /** Whether any critical extension is one without an implementation here. */
  public boolean hasUnsupportedCriticalExtension() {
    if (extensions != null) {
      for (ASN1ObjectIdentifier oid : extensions.getCriticalExtensionOIDs()) {
        if (!V3Extension.isSupported(oid.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasExtensions() {
    return extensions != null && extensions.getExtensionOIDs().length > 0;
  }

  public int countExtensions() {
    return extensions == null ? 0 : extensions.getExtensionOIDs().length;
  }

  Set<String> getCriticalExtensionOIDs() {
    return Bridge.oids(extensions, true);
  }

  Set<String> getNonCriticalExtensionOIDs() {
    return Bridge.oids(extensions, false);
  }

  byte[] getExtensionValue(String oid) {
    return Bridge.extensionValue(extensions, oid);
  }

  Extensions getBC() {
    return extensions;
  }
}
