package iaik.pki.store.revocation.archive;

/**
 * Archive for MySQL databases, using the default DataBaseArchive behaviour.
 */
class MySqlArchive extends DataBaseArchive {

}
