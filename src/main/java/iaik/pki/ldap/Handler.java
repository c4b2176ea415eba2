package iaik.pki.ldap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A custom <code>URLStreamHandler</code> for LDAP URLs that opens
 * {@link LdapURLConn} connections.
 */
public class Handler extends URLStreamHandler {
  protected int getDefaultPort() {
    // LDAP URLs without an explicit port use the standard LDAP port 389.
    return 389;
  }
  
  /**
   * Each call creates a new LdapURLConn for the given URL.
   */
  protected URLConnection openConnection (URL url) throws IOException {
    return new LdapURLConn (url);
  }    
}
