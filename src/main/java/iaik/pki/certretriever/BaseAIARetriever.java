package iaik.pki.certretriever;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for CertRetrievers that get the certificates or CRLs from the <br>
 * value of the id-ad-caIssuers access description in the AuthorityInfoAccess
 * Extension<br>
 * of the X509Certificate or X509CRL object, respectively.
 */
public abstract class BaseAIARetriever implements CertRetriever {

  /** log object. */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * the timeout for the connection with the cert store to download
   * certificates from.
   */
  protected int connectTimeout_ = 1000 * 60;

  /**
   * the timeout for reading issuer certificates from the stream after
   * successfuly creating a connection with the cert store.
   */
  protected int readTimeout_ = 1000 * 60;

  /**
   * Retrieves information from AuthorityInfoAccess Extension and returns a set
   * of URL objects to retrieve the issuer certs or CRLs from.
   * 
   * @param aia
   *            the extension
   * @param tid
   *            Transaction Id to associate with any log info.
   * @return a Set of URL objecs to retrieve the certs or CRLs from. Could be
   *         empty, but never null.
   */
  protected Set getAIAUrls(AuthorityInfoAccess aia, TransactionId tid) {
    log_.debug(tid, "Checking Authority Information Access extension.", null);
    Set result;
    // A null extension gives the immutable empty set; otherwise the result is a new HashSet, so a
    // repeated URL is kept once.
    if (aia != null) {
      result = new HashSet();
      Enumeration enumer = aia.getAccessDescriptions();
      while (enumer.hasMoreElements()) {
        AccessDescription ad = (AccessDescription) enumer.nextElement();
        // Only id-ad-caIssuers entries are used. Other access methods are skipped silently, while
        // non-URI locations are logged.
        if (ad.getAccessMethod().equals(ObjectID.caIssuers)) {
          GeneralName accessLocation = ad.getAccessLocation();
          if (accessLocation.getType() == GeneralName.uniformResourceIdentifier) {
            String uriName = (String) accessLocation.getName();
            log_.debug(tid, "Found url: " + uriName + ".", null);
            URL url = null;
            try {
              url = new URL(uriName);
            } catch (MalformedURLException ex) {
              // no handler registered for the protocol;
              // try to use IAIK handler for ldap urls
              log_.info(tid,
                      "No ldap handler registered, trying IAIK version explicitely.", null);
              if (uriName.toLowerCase().startsWith("ldap://")) {
                try {
                  url = new URL(null, uriName, new Handler());
                } catch (MalformedURLException ex2) {
                  log_.warn(tid, "Invalid URL: " + uriName + ".", ex2);
                }
              }
            }
            if (url != null) {
              result.add(url);
            } else {
              log_.warn(tid, "Error handling url "
                      + "\"" + uriName + "\".", null);
            }
          } else {
            log_.info(tid, "Can't handle GeneralName :"
                    + accessLocation.toString(), null);
          }
        }
      } // while more elements
    } else { // if aia != null
      log_.debug(tid, "No Authority Information Access extension included.",
              null);
      result = Collections.EMPTY_SET;
    }
    return result;
  }

  public synchronized void setConnectTimeout(int timeout) {
    // Zero is accepted. Values are in milliseconds, and the default of 1000 * 60 is 60000 ms, one
    // minute.
    if (timeout < 0) {
      throw new IllegalArgumentException(
              "\"timeout\" parameter must not be negative.");
    }
    connectTimeout_ = timeout;
  }

  public synchronized void setReadTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException(
              "\"timeout\" parameter must not be negative.");
    }
    readTimeout_ = timeout;
  }
}
