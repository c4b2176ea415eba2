// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.asn1.structures.Name;
import iaik.x509.Bridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** ResponderID of a basic OCSP response (RFC 6960, 4.2.1): the responder's name or key hash. */
public class ResponderID {

  private final Name name;

  private final byte[] keyHash;

  ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) {
    this.name = id.getName() == null ? null : Bridge.name(id.getName());
    this.keyHash = id.getKeyHash();
  }

  /** Whether the responder is given by name (else by key hash). */
  public boolean byName() {
    return name != null;
  }

  /** The responder's name, or null. */
  public Name getName() {
    return name;
  }

  /** SHA-1 hash of the responder's public key (BIT STRING value), or null. */
  public byte[] getKeyHash() {
    return keyHash;
  }

  /** Whether the given certificate is the one of the responder this ID names. */
  public boolean isResponderIdFor(java.security.cert.X509Certificate cert) throws NoSuchAlgorithmException {
    if (name != null) {
      try {
        return name.equals(Bridge.name(Certificate.getInstance(cert.getEncoded()).getSubject()));
      } catch (java.security.cert.CertificateEncodingException ex) {
        return false;
      }
    }
    byte[] key = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
    return Arrays.equals(keyHash, MessageDigest.getInstance("SHA-1").digest(key));
  }

  @Override
  public String toString() {
    return name != null ? name.getName() : "key hash " + iaik.x509.Bridge.hex(keyHash);
  }
}
