/*
 * Runs the PKIModule on certificates issued directly by a self-signed root, taking revocation
 * status once from a CRL file and once from an OCSP responder on a local HTTP server. Each profile
 * lists just the revocation service under test as preferred, and each test expects the good
 * certificate to be valid and the revoked one invalid. Both OCSP cases go through
 * ocspResponderDecides, whose handler answers only the raw path it is given. Any other path or
 * error gets status 500, so a verdict comes only once the client requests that path.
 */
package iaik.pki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

/**
 * Revocation checks of the PKI module: by a CRL named in the CRL distribution point
 * of the certificate, and by an OCSP responder named in its authority information
 * access, each for a revoked and a good certificate.
 */
public class PkiRevocationTest {

  /**
   * Gives each test a new folder for its CRL file, removed afterward.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Both revocation paths share this DN, but each test makes its own root key pair.
   */
  private final String rootDn = "CN=Revocation Root,O=PKI Test,C=AT";

  @Test
  public void crlMarksRevokedCertificateInvalidAndLeavesGoodOneValid() throws Exception {
    KeyPair rootKeys = PkiTestCerts.keyPair();
    KeyPair eeKeys = PkiTestCerts.keyPair();
    X509Certificate root = PkiTestCerts.ca(rootDn, rootKeys.getPublic(), rootDn, rootKeys);
    File crlFile = tmp.newFile("root.crl");
    // The file URI goes into both certificates while the file is still empty, and the CRL is
    // written only once the revoked serial is known.
    String crlUrl = crlFile.toURI().toString();
    long now = System.currentTimeMillis();
    X509Certificate good = PkiTestCerts.cert("CN=Good CRL,O=PKI Test,C=AT", eeKeys.getPublic(), rootDn, rootKeys,
      new Date(now - PkiTestCerts.DAY), new Date(now + 30 * PkiTestCerts.DAY), false, crlUrl, null);
    X509Certificate revoked = PkiTestCerts.cert("CN=Revoked CRL,O=PKI Test,C=AT", eeKeys.getPublic(), rootDn,
      rootKeys, new Date(now - PkiTestCerts.DAY), new Date(now + 30 * PkiTestCerts.DAY), false, crlUrl, null);
    // Only revoked's serial is listed, and the CRL is signed with the root key because the root
    // issued both certificates.
    X509CRL crl = PkiTestCerts.crl(rootDn, rootKeys, revoked.getSerialNumber());
    OutputStream out = new FileOutputStream(crlFile);
    out.write(crl.getEncoded());
    out.close();

    DefaultPKIProfile profile = PkiTestCerts.profile("crl-test", root);
    // CRL is the only preferred service in this profile.
    profile.setPreferredServiceOrder(new String[] { "crl" });
    PKIModule pki = PKIFactory.getInstance().getPKIModule(profile);
    // No extra certificates are passed, because both end entities are issued by the root itself.
    assertTrue(pki.validateCertificate(new Date(), good, null, null, null).isCertificateValid());
    assertFalse(pki.validateCertificate(new Date(), revoked, null, null, null).isCertificateValid());
    // a supplied OCSP response whose status is "tryLater" carries no answer; the CRL still decides
    OCSPResponse tryLater = new OCSPResponse(new ByteArrayInputStream(new byte[] { 0x30, 0x03, 0x0a, 0x01, 0x03 }));
    // The good certificate stays valid with the supplied response added, so that response is not
    // read as a revocation.
    assertTrue(pki.validateCertificate(new Date(), good, null, null, new OCSPResponse[] { tryLater }, false, null, null)
      .isCertificateValid());
  }

  @Test
  public void ocspResponderMarksRevokedCertificateInvalidAndLeavesGoodOneValid() throws Exception {
    // The requested path and the answered path are the same, so the first request already gets the
    // answer.
    ocspResponderDecides("/ocsp", "/ocsp");
  }

  @Test
  public void ocspResponderReachedOnlyByTheUtf8FormOfItsIsoEncodedUriDecides() throws Exception {
    // the first request to ".../ocsp%E4" fails; the retry to ".../ocsp%C3%A4" gets the answer
    ocspResponderDecides("/ocsp%E4", "/ocsp%C3%A4");
  }

  private void ocspResponderDecides(String path, final String answeredPath) throws Exception {
    final KeyPair rootKeys = PkiTestCerts.keyPair();
    KeyPair eeKeys = PkiTestCerts.keyPair();
    final X509Certificate root = PkiTestCerts.ca(rootDn, rootKeys.getPublic(), rootDn, rootKeys);
    // Port 0 lets the system pick a free port, which is read back to build the URL before the
    // certificates that embed it are issued.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String ocspUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    long now = System.currentTimeMillis();
    X509Certificate good = PkiTestCerts.cert("CN=Good OCSP,O=PKI Test,C=AT", eeKeys.getPublic(), rootDn, rootKeys,
      new Date(now - PkiTestCerts.DAY), new Date(now + 30 * PkiTestCerts.DAY), false, null, ocspUrl);
    final X509Certificate revoked = PkiTestCerts.cert("CN=Revoked OCSP,O=PKI Test,C=AT", eeKeys.getPublic(),
      rootDn, rootKeys, new Date(now - PkiTestCerts.DAY), new Date(now + 30 * PkiTestCerts.DAY), false, null, ocspUrl);
    // HttpServer matches contexts by path prefix, so requests to /ocsp%E4 and /ocsp%C3%A4 also
    // reach this handler, and the raw path check decides which one is answered.
    server.createContext("/ocsp", exchange -> {
      try {
        // getRawPath keeps the percent escapes, so the two encodings stay distinct.
        if (!exchange.getRequestURI().getRawPath().equals(answeredPath)) {
          throw new IllegalStateException("no responder here");
        }
        InputStream in = exchange.getRequestBody();
        byte[] request = in.readAllBytes();
        // Each reply is built from the client's request bytes and signed with the root's private
        // key, and revoked's serial is the one handed to the helper.
        byte[] response = PkiTestCerts.ocspResponse(request, root, rootKeys.getPrivate(), revoked.getSerialNumber());
        exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
        // The exact body length is sent before the body is written.
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
      } catch (Exception e) {
        // A wrong path or any other failure becomes a 500 with no body, since -1 means no response
        // body.
        exchange.sendResponseHeaders(500, -1);
      } finally {
        // The exchange is closed in every case, so the client never waits on an open reply.
        exchange.close();
      }
    });
    // The handler is registered before start, so the first request already finds it.
    server.start();
    try {
      DefaultPKIProfile profile = PkiTestCerts.profile("ocsp-test", root);
      profile.setPreferredServiceOrder(new String[] { "ocsp" });
      PKIModule pki = PKIFactory.getInstance().getPKIModule(profile);
      assertTrue(pki.validateCertificate(new Date(), good, null, null, null).isCertificateValid());
      assertFalse(pki.validateCertificate(new Date(), revoked, null, null, null).isCertificateValid());
    } finally {
      // stop(0) shuts the server down at once, even when an assertion above failed.
      server.stop(0);
    }
  }
}
