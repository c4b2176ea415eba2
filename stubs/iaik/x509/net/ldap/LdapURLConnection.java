// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.net.ldap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * Reads an attribute (certificate, CRL, ...) named by an LDAP URL (RFC 4516,
 * ldap://host:port/dn?attribute) through JNDI; the input stream gives its first value.
 */
public class LdapURLConnection extends URLConnection {

  private byte[] value;

  public LdapURLConnection(URL url) throws IOException {
    super(url);
  }

  /** Decodes the %-escapes of a URL part. */
  protected String unescape(String name) {
    try {
      return java.net.URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public void connect() throws IOException {
    if (connected) {
      return;
    }
    String path = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
    String dn = unescape(path);
    String[] query = url.getQuery() == null ? new String[0] : url.getQuery().split("\\?", -1);
    String attribute = query.length > 0 && query[0].length() > 0 ? unescape(query[0].split(",")[0]) : null;
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ":" + (url.getPort() > 0 ? url.getPort() : 389));
    if (attribute != null) {
      env.put("java.naming.ldap.attributes.binary", attribute);
    }
    env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
    env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
    try {
      InitialDirContext ctx = new InitialDirContext(env);
      try {
        Attributes attrs = attribute == null ? ctx.getAttributes(dn) : ctx.getAttributes(dn, new String[] {attribute});
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        if (!all.hasMore()) {
          throw new IOException("No attribute " + (attribute != null ? attribute : "") + " at " + dn);
        }
        Object v = all.next().get();
        value = v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
      } finally {
        ctx.close();
      }
    } catch (NamingException ex) {
      throw new IOException("LDAP lookup of " + url + " failed: " + ex.getMessage(), ex);
    }
    connected = true;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    return new ByteArrayInputStream(value);
  }
}
