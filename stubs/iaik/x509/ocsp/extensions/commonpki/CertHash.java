// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp.extensions.commonpki;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;

/** Common PKI CertHash single-response extension: hash of the certificate the response is about. */
public class CertHash extends BCExtension {

  public static final ObjectID oid = new ObjectID("1.3.36.8.3.13", "CertHash");

  private org.bouncycastle.asn1.isismtt.ocsp.CertHash certHash;

  /** Whether the hash is the one of the given certificate's encoding. */
  public boolean identifiesCert(java.security.cert.X509Certificate cert)
      throws NoSuchAlgorithmException, CertificateEncodingException {
    String alg = certHash.getHashAlgorithm().getAlgorithm().getId();
    return Arrays.equals(certHash.getCertificateHash(), MessageDigest.getInstance(alg).digest(cert.getEncoded()));
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    certHash = org.bouncycastle.asn1.isismtt.ocsp.CertHash.getInstance(value);
  }
}
