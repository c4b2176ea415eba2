/*
 * Downloads issuer certificates named in the AuthorityInfoAccess extension of a certificate or
 * CRL. The certificate and CRL overloads read the extension, turn it into a set of URLs with the
 * inherited getAIAUrls, and pass that set to the protected loop. The loop tries each URL in turn
 * with the inherited timeouts and returns the certificates parsed from the first URL that
 * succeeds. Failures are logged and give an empty set, except that a null certificate or CRL
 * throws NullPointerException.
 */
package iaik.pki.certretriever.j15;

import iaik.logging.TransactionId;
import iaik.pki.certretriever.BaseAIARetriever;
import iaik.pki.utils.CertStreamParser;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Specialized subclass of BaseAIARetriever supporting
 * synchronous downloads with connect and read timeouts.
 */
public class AIARetriever extends BaseAIARetriever {

  public AIARetriever() {
    super();
  }

  public synchronized Set getCertificates(X509CRL crl, TransactionId tId) {
    if (crl == null) {
      throw new NullPointerException("\"crl\" parameter must not be null.");
    }

    AuthorityInfoAccess aia;
    try {
      // A malformed extension is logged and gives an empty set instead of an exception.
      aia = (AuthorityInfoAccess) crl.getExtension(AuthorityInfoAccess.oid);
    } catch (X509ExtensionInitException e) {
      log_.error(tId, "Error getting AuthorityInfoAccess extension.", e);
      return Collections.EMPTY_SET;
    }
    return getCertificates(getAIAUrls(aia, tId), tId);
  }

  public synchronized Set getCertificates(X509Certificate cert,
                                          TransactionId tId) {
    if (cert == null) {
      throw new NullPointerException("\"cert\" parameter must not be null.");
    }

    AuthorityInfoAccess aia;
    try {
      aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
    } catch (X509ExtensionInitException e) {
      log_.error(tId, "Error getting AuthorityInfoAccess extension.", e);
      return Collections.EMPTY_SET;
    }
    return getCertificates(getAIAUrls(aia, tId), tId);
  }

  /**
   * A null extension only logs a warning, since a certificate without AIA is a normal case.
   */
  public Set getCertificates(AuthorityInfoAccess aia, TransactionId tId) {
    if (aia == null) {
      log_.warn(tId, "No AuthorityInfoAccess extension to get certificates from."
          , null);
      return Collections.EMPTY_SET;
    } else {
      return getCertificates(getAIAUrls(aia, tId), tId);
    }
  }

  protected synchronized Set getCertificates(Set aiaUrls,
                                             TransactionId tId) {
    // Example: with URLs A and B, a timeout on A is logged at info level and B is tried; if B
    // parses, its certificates are returned.
    Iterator iter = aiaUrls.iterator();
    while (iter.hasNext()) {

      URL aiaUrl = (URL) iter.next();
      log_.debug(tId, "Trying to download issuer certificate(s) from \""
                 + aiaUrl +"\".", null);
      try {
        URLConnection connection = aiaUrl.openConnection();
        // The timeouts are in milliseconds, and per URLConnection zero means no limit.
        connection.setConnectTimeout(connectTimeout_);
        connection.setReadTimeout(readTimeout_);

        InputStream in = connection.getInputStream();
        // Returning here stops the search, so later URLs are not tried once one stream parses.
        return CertStreamParser.parseCertStream(in, tId);

      } catch (SocketTimeoutException e) {
        log_.info(tId, "Connection timeout when trying to download certificate from \""
                 + aiaUrl + "\": " + e.getMessage(), null);
        continue;
      } catch(IOException e) {
        log_.warn(tId, "Can't open connection to \"" + aiaUrl + "\": "
                 + e.getMessage(), null);
      } catch (CertificateException e) {
        log_.warn(tId, "Error reading certificate from \"" + aiaUrl + "\": "
                 + e.getMessage(), null);
      }
    }
    // Reached when the URL set is empty or every URL failed.
    return Collections.EMPTY_SET;
  }

}
