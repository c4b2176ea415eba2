package iaik.pki.utils;

/**
 * Reads the database type from a JDBC URL.
 */
public class DBTypeParser {

  private DBTypeParser() {
  }

  /**
   * Returns the database type named by the given JDBC URL in lower case: the
   * sub protocol after "jdbc:", e.g. "postgresql" for
   * <code>jdbc:postgresql://host/db</code>. MariaDB speaks the MySQL dialect, so
   * <code>jdbc:mariadb:</code> URLs give "mysql".
   *
   * @return the type, or <code>null</code> if the string is no JDBC URL
   */
  public static String parseJDBCUrl(String jdbcUrl) {
    if (jdbcUrl == null || !jdbcUrl.toLowerCase().startsWith("jdbc:")) {
      return null;
    }
    int end = jdbcUrl.indexOf(':', 5);
    if (end <= 5) {
      return null;
    }
    String type = jdbcUrl.substring(5, end).toLowerCase();
    return type.equals("mariadb") ? "mysql" : type;
  }
}
