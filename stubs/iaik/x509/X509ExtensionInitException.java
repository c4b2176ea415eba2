// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

import iaik.asn1.ObjectID;

/** Thrown when an extension included in a certificate, CRL or OCSP message cannot be decoded. */
public class X509ExtensionInitException extends X509ExtensionException {

  private static final long serialVersionUID = 1L;

  private final ObjectID extensionID;

  private final boolean critical;

  public X509ExtensionInitException(ObjectID extensionID, String message, boolean critical) {
    super(message);
    this.extensionID = extensionID;
    this.critical = critical;
  }

  /** The OID of the extension that could not be decoded. */
  public ObjectID getExtensionID() {
    return extensionID;
  }

  /** Whether the extension that could not be decoded is marked critical. */
  public boolean isCriticalExtension() {
    return critical;
  }
}
