package iaik.pki.store.revocation.archive;

/**
 * The parameters of a revocation archive; the class tells the kind of archive.
 */
public interface ArchiveParameters {
}
