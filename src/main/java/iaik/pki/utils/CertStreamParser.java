/*
 * Reads the whole certificate stream into memory, then tries three decoders in turn over the same
 * buffer, rewinding with mark and reset between attempts: a certificate or chain, a PKCS #7
 * certificate list, then a PKI path. The first decoder that succeeds supplies the certificates,
 * which toSet gathers into a set. If all three fail, one CertificateException is thrown, carrying
 * the text of the last IOException from the first two attempts. throwUnchecked lets that checked
 * exception leave without being wrapped.
 */
package iaik.pki.utils;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pkcs.PKCS7CertList;
import iaik.utils.ASN1InputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses certificate streams. Heuristically decides between single X509 certificates, X509
 * certificate chains, PKCS #7 certificate lists and PKI paths and returns them as a common java
 * set.
 */
public class CertStreamParser {

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * A null array yields an empty set.
   */
  private static Set toSet(X509Certificate[] pCertList) {
    // Certificates that are equal by their equals method are kept once, so the set can be smaller
    // than the array.
    Set retVal = new HashSet();
    if (pCertList != null) {
      for (int i = 0; i < pCertList.length; i++) {
        retVal.add(pCertList[i]);
      }
    }

    return retVal;
  }

  public static Set parseCertStream(InputStream pCertStream, TransactionId pTransactionId)
    throws CertificateException {
    if (pCertStream == null) {
      throw new NullPointerException("Argument \"certStream\" must not be null");
    }
    X509Certificate[] certList = null;

    ASN1InputStream asn1Decoder;
    // A stream that is already an ASN1InputStream is used as is rather than being wrapped a second
    // time.
    if (pCertStream instanceof ASN1InputStream) {
      asn1Decoder = (ASN1InputStream) pCertStream;
    } else {
      try {
        asn1Decoder = new ASN1InputStream(pCertStream);
      } catch (IOException e) {
        throw throwUnchecked(new CertificateException("Error reading certificates: " + e.toString()));
      }
    }

    boolean parsingDone = false;
    ByteArrayInputStream ain = null;
    // Holds the last IOException from the chain or PKCS #7 attempt for the final error text; other
    // exception types from those attempts are dropped.
    IOException previousException = null;
    try {
      byte[] pemOrCert = Util.readStream(asn1Decoder);

      // try X509 certificate or certificate chain...
      ain = new ByteArrayInputStream(pemOrCert);
      // Marks position 0 so that each later attempt can reset to the start of the buffered bytes.
      ain.mark(ain.available());

      try {
        certList = Util.readCertificateChain(ain);
        parsingDone = true;

        if (log_.isDebugEnabled()) {
          int certificateCount = certList.length;
          if (certificateCount == 1) {
            log_.debug(pTransactionId, "Got single X509 certificate.", null);
          } else {
            log_.debug(pTransactionId, "Got X509 certificate chain (" + certificateCount + " certificates).", null);
          }
        }
      } catch (IOException e) {
        // The failure is only recorded, so the next format is tried.
        previousException = e;
      } catch (Exception e) {}

      if (!parsingDone) {
        // try PKCS #7 (.p7b )...
        ain.reset();
        // Marks position 0 again so that the PKI path attempt can also start from the beginning.
        ain.mark(ain.available());

        try {
          PKCS7CertList certificateList = new PKCS7CertList(ain);
          certList = certificateList.getCertificateList();
          parsingDone = true;

          if (log_.isDebugEnabled()) {
            log_.debug(pTransactionId, "Got PKCS7 certificate list (" + certList.length + " certificates).", null);
          }
        } catch (IOException e) {
          previousException = e;
        } catch (Exception e) {}
      }

      // If this last attempt also fails, a CertificateException is thrown.
      if (!parsingDone) {
        // try PKI path...
        ain.reset();
        ain.mark(ain.available());
        try {
          byte[] bpemOrCert = Util.readStream(ain);

          certList = iaik.utils.Util.decodePkiPath(bpemOrCert);
          if (log_.isDebugEnabled()) {
            log_.debug(pTransactionId, "Got X509 PKI path (" + certList.length + " certificates).", null);
          }
        } catch (Exception e) {
          // Rethrown to the outer catch, which replaces it with a CertificateException that holds
          // only the earlier IOException text.
          throw e;
        }
      }

      // A null list from the successful decoder becomes an empty set.
      return toSet(certList);
    } catch (Exception e) {
      // Parse failures end as CertificateException, which the throws clause declares to callers.
      throw throwUnchecked(new CertificateException("Error parsing certificates! " + (previousException == null ? "" : previousException.toString())));
    } finally {
      // Only the in-memory buffer is closed here; the caller's stream stays open.
      if (ain != null) {
        try {
          ain.close();
        } catch (IOException e) {}
      }
    }
  }

  /** Throws the given (possibly checked) exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable propagates unchanged; the
    // RuntimeException return type lets callers write "throw throwUnchecked(...)" so the compiler
    // treats that branch as ending.
    throw (T) thrown;
  }
}
