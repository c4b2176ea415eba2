// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.pkcs10.CertificateRequest; written from its callers in this project.
package iaik.pkcs.pkcs10;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSParsingException;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/** A PKCS#10 certification request read from its DER encoding; Bouncy Castle parses and verifies it. */
public class CertificateRequest {

  private final byte[] encoding;
  private final JcaPKCS10CertificationRequest request;

  public CertificateRequest(InputStream in) throws PKCSParsingException, IOException {
    this.encoding = Util.readStream(in);
    try {
      this.request = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(encoding));
    } catch (IOException | RuntimeException e) {
      throw new PKCSParsingException("Invalid PKCS#10 request: " + e.getMessage(), e);
    }
  }

  public Name getSubject() throws CodingException {
    try {
      return new Name(DerCoder.decode(request.getSubject().getEncoded()));
    } catch (IOException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  public PublicKey getPublicKey() throws java.security.GeneralSecurityException {
    return request.getPublicKey();
  }

  public byte[] toByteArray() {
    return encoding.clone();
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(encoding);
  }
}
