// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.util.HashMap;
import java.util.Map;

/**
 * An X.509 v3 extension: its OID, criticality and value. Subclasses read the value from the
 * decoded extnValue (init) and write it back (toASN1Object).
 */
public abstract class V3Extension {

  private static final Map<String, Class<? extends V3Extension>> REGISTRY =
      new HashMap<String, Class<? extends V3Extension>>();

  static {
    String p = "iaik.x509.extensions.";
    String[] names = {
        "2.5.29.19", "BasicConstraints", "2.5.29.15", "KeyUsage", "2.5.29.37", "ExtendedKeyUsage",
        "2.5.29.14", "SubjectKeyIdentifier", "2.5.29.35", "AuthorityKeyIdentifier",
        "2.5.29.31", "CRLDistributionPoints", "2.5.29.46", "FreshestCRL",
        "1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess", "1.3.6.1.5.5.7.1.11", "SubjectInfoAccess",
        "2.5.29.32", "CertificatePolicies", "2.5.29.33", "PolicyMappings", "2.5.29.36", "PolicyConstraints",
        "2.5.29.30", "NameConstraints", "2.5.29.54", "InhibitAnyPolicy", "2.5.29.17", "SubjectAltName",
        "2.5.29.18", "IssuerAltName", "2.5.29.16", "PrivateKeyUsagePeriod", "2.5.29.9", "SubjectDirectoryAttributes",
        "2.5.29.20", "CRLNumber", "2.5.29.28", "IssuingDistributionPoint", "2.5.29.21", "ReasonCode",
        "1.3.6.1.5.5.7.1.3", "qualified.QCStatements", "1.3.6.1.5.5.7.1.2", "qualified.BiometricInfo",
        "2.16.840.1.113730.1.1", "netscape.NetscapeCertType", "2.16.840.1.113730.1.2", "netscape.NetscapeBaseUrl",
        "2.16.840.1.113730.1.3", "netscape.NetscapeRevocationUrl", "2.16.840.1.113730.1.4", "netscape.NetscapeCaRevocationUrl",
        "2.16.840.1.113730.1.7", "netscape.NetscapeCertRenewalUrl", "2.16.840.1.113730.1.8", "netscape.NetscapeCaPolicyUrl",
        "2.16.840.1.113730.1.12", "netscape.NetscapeSSLServerName", "2.16.840.1.113730.1.13", "netscape.NetscapeComment",
        "1.3.6.1.5.5.7.48.1.5", "ocsp.NoCheck",
    };
    for (int i = 0; i < names.length; i += 2) {
      register(names[i], p + names[i + 1]);
    }
    register("1.3.6.1.5.5.7.48.1.6", "iaik.x509.ocsp.extensions.ArchiveCutoff");
    register("1.3.36.8.3.13", "iaik.x509.ocsp.extensions.commonpki.CertHash");
  }

  @SuppressWarnings("unchecked")
  private static void register(String oid, String className) {
    try {
      REGISTRY.put(oid, (Class<? extends V3Extension>) Class.forName(className));
    } catch (ClassNotFoundException ex) {
      // implementation not present: such extensions are handled as unknown ones
    }
  }

  /**
   * Whether the extension with the given OID is handled here: it has an implementation, or it is
   * the certificateIssuer of CRL entries, which RevokedCertificate reads itself.
   */
  static boolean isSupported(String oid) {
    return REGISTRY.containsKey(oid) || "2.5.29.29".equals(oid);
  }

  /**
   * Creates the extension object for an extension read from an encoding: the registered
   * implementation, or an UnknownExtension.
   */
  static V3Extension create(String oid, boolean critical, byte[] extnValue) throws X509ExtensionInitException {
    ObjectID id = ObjectID.getObjectID(oid);
    try {
      Class<? extends V3Extension> cls = REGISTRY.get(oid);
      V3Extension ext = cls == null ? new UnknownExtension(id) : cls.getDeclaredConstructor().newInstance();
      ext.setCritical(critical);
      ext.init(DerCoder.decode(extnValue));
      return ext;
    } catch (X509ExtensionException | CodingException | RuntimeException ex) {
      throw new X509ExtensionInitException(id, "Cannot decode extension " + oid + ": " + ex.getMessage(), critical);
    } catch (ReflectiveOperationException ex) {
      throw new X509ExtensionInitException(id, "Cannot create extension " + oid + ": " + ex, critical);
    }
  }

  protected boolean critical;

  /** The OID of this extension. */
  public abstract ObjectID getObjectID();

  /** Reads the extension's value from the decoded extnValue. */
  public abstract void init(ASN1Object obj) throws X509ExtensionException;

  /** The extension's value (the content of extnValue). */
  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public boolean isCritical() {
    return critical;
  }

  public void setCritical(boolean critical) {
    this.critical = critical;
  }

  @Override
  public String toString() {
    return getObjectID().getID() + (critical ? " (critical)" : "");
  }
}
