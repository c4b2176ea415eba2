/*
 * An LDAP URL connection that decodes URL escapes with the PKI URL decoder and logs to the shared
 * pki log instead of using the inherited unescaping.
 */
package iaik.pki.ldap;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.URLDecoder;
import iaik.x509.net.ldap.LdapURLConnection;

import java.io.IOException;
import java.net.URL;

public class LdapURLConn extends LdapURLConnection {
  protected static Log log_ = LogFactory.getLog("pki");
  
  public TransactionId tid_;

  public LdapURLConn(URL url) throws IOException {
    super(url);
  }

  // decodes URL escapes using the PKI URL decoder
  protected String unescape (String name) {
    return URLDecoder.decode(null, name, log_);
  }

}
