package iaik.pki.store.revocation.archive;

/**
 * The parameters of a revocation archive kept in a database.
 */
public interface DataBaseArchiveParameters extends ArchiveParameters {

  /**
   * Returns the JDBC URL of the archive database.
   */
  public String getJDBCUrl();
}
