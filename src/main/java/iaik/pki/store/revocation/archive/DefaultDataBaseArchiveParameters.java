package iaik.pki.store.revocation.archive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A default implementation of {@link DataBaseArchiveParameters}. 
 * Offers two possibilities to construct the jdbc url. 
 * One is to pass the complete JDBC url to the objects constructor.
 * Other way is to give the pieces, username, password, etc. seperately
 * Which then get "Compiled" together to the complete URL.
 */
public class DefaultDataBaseArchiveParameters implements DataBaseArchiveParameters {
  
  /**
   * Create a parameter object.
   * @param jdbcURL the complete jdbc url.
   */
  public DefaultDataBaseArchiveParameters(String jdbcURL) {
    if (jdbcURL == null) {
      throw new NullPointerException("\"jdbcURL\" must not be null.");
    }
    this.jdbcUrl = jdbcURL;
  }
  
  /**
   * Create a parameters object.
   * 
   * @param dataBaseIdentifier the identifier, e.g. mysql, postgres, odbc
   * @param host the hostname
   * @param port the port number
   * @param dataBase name of the db
   * @param user name of the user
   * @param password password of the user.
   */
  public DefaultDataBaseArchiveParameters(String dataBaseIdentifier, String host, int port,
      String dataBase, String user, String password) {
    
    if (dataBaseIdentifier == null) {
      throw new NullPointerException("Argument \"dataBaseIdentifier\" must not be null.");
    }
    if (dataBase == null) {
      throw new NullPointerException("Argument \"dataBase\" must not be null.");
    }
    StringBuffer url = new StringBuffer("jdbc:");
    url.append(dataBaseIdentifier)
    .append(":");
    if (host == null) {
      // skip port
    } else {
      // The port must be positive whenever a host is given.
      if (port<=0) {
        throw new NullPointerException("Argument \"port\" must be greater 0.");
      } else {
        url.append("//")
        .append(host)
        .append(":")
        .append(port)
        .append("/");
      }      
    }
    url.append(dataBase);
    // Without a user, the password is ignored. With a user, the password is required.
    if (user == null) {
      // skip password
    } else {
      if (password == null) {
        throw new NullPointerException("Password cannot be null when user is given.");          
      } else {
        // Only the PostgreSQL driver decodes the values it reads from the URL; the MariaDB
        // driver and McKoiArchive take them as written.
        boolean encode = "postgresql".equalsIgnoreCase(dataBaseIdentifier);
        url.append("?user=")
        .append(encode ? encode(user) : user)
        .append("&password=")
        .append(encode ? encode(password) : password);
      }
    }
    jdbcUrl = url.toString();
  }
  
  /**
   * The jdbc url.
   */
  private String jdbcUrl;

  /**
   * get the jdbc url.
   * @return the jdbc url.
   */
  public String getJDBCUrl() {
    return jdbcUrl;
  }

  /**
   * Encodes a value for use as a URL query parameter.
   * @param value the value to encode.
   * @return the encoded value.
   */
  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }


}
