/*
 * Identifies a certificate by the bytes of its SubjectKeyIdentifier extension and encodes them as
 * an ASN.1 OCTET STRING. The bytes come from a certificate, a byte array or a decoded ASN1Object.
 * identifiesCert reads the extension of a candidate certificate and compares the bytes. equals
 * also accepts a SubjectKeyIdentifier extension object.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

public class SubjectKeyID implements CertificateIdentifier {

  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  private byte[] keyIdentifier;

  public SubjectKeyID() {
    // empty
  }

  public SubjectKeyID(ASN1Object encoded) {
    decode(encoded);
  }

  /**
   * Throws X509ExtensionException if the certificate has no SubjectKeyIdentifier extension.
   */
  public SubjectKeyID(X509Certificate certificate) throws X509ExtensionException {
    loadKeyIdentifier(certificate);
  }

  /**
   * Keeps the given array itself, so later changes to it change this identifier.
   */
  public SubjectKeyID(byte[] subjectKeyID) {
    this.keyIdentifier = subjectKeyID;
  }

  private byte[] getSubjectKeyIdentifier(X509Certificate certificate)
      throws X509ExtensionException {
    iaik.x509.extensions.SubjectKeyIdentifier subjectKeyID = (iaik.x509.extensions.SubjectKeyIdentifier) certificate
        .getExtension(iaik.x509.extensions.SubjectKeyIdentifier.oid);
    if (subjectKeyID == null) {
      throw new X509ExtensionException(
          "No SubjectKeyIdentifier extension included in given cert!");
    }
    return subjectKeyID.get();
  }

  private void loadKeyIdentifier(X509Certificate certificate) throws X509ExtensionException {
    keyIdentifier = getSubjectKeyIdentifier(certificate);
  }

  /**
   * Expects an object whose value is a byte array, such as a decoded OCTET STRING; any other value
   * type fails the cast.
   */
  public void decode(ASN1Object encoded) {
    keyIdentifier = (byte[]) encoded.getValue();
  }

  public boolean equals(Object obj) {
    byte[] otherKeyID;

    if (this == obj) {
      return true;
    }

    if (obj instanceof SubjectKeyID) {
      otherKeyID = ((SubjectKeyID) obj).getKeyIdentifier();
    } else if (obj instanceof iaik.x509.extensions.SubjectKeyIdentifier) {
      otherKeyID = ((iaik.x509.extensions.SubjectKeyIdentifier) obj).get();
    } else {
      return false;
    }

    // Two missing identifiers count as equal; one missing and one present do not.
    if ((keyIdentifier == null) || (otherKeyID == null)) {
      return ((keyIdentifier == null) && (otherKeyID == null));
    }
    return CryptoUtils.equalsBlock(keyIdentifier, otherKeyID);
  }

  public int getKeyIdType() {
    return 1;
  }

  public String getKeyIdTypeName() {
    return "SubjectKeyIdentifier";
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  public int hashCode() {
    return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * A certificate without the extension is simply not identified: the result is false rather than
   * an exception.
   */
  public boolean identifiesCert(X509Certificate certificate) {
    try {
      byte[] certKeyID = getSubjectKeyIdentifier(certificate);
      return ((keyIdentifier != null) && (certKeyID != null))
          && CryptoUtils.equalsBlock(keyIdentifier, certKeyID);
    } catch (X509ExtensionException e) {
      return false;
    }
  }

  /**
   * Returns null if the OCTET STRING cannot be created.
   */
  public ASN1Object toASN1Object() {
    ASN1Object result = null;
    try {
      result = ASN.create(ASN.OCTET_STRING, keyIdentifier);
    } catch (InstantiationException ex) {
      // ignore, null is returned
    }
    return result;
  }

  public String toString() {
    return Util.toString(keyIdentifier);
  }

} // class SubjectKeyID
