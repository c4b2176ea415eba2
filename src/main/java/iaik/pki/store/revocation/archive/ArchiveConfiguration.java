package iaik.pki.store.revocation.archive;

/**
 * Interface for Archive configurations. Implementing classes provide the configuration parameters required to setup an
 * Archive.
 * 
 */
public interface ArchiveConfiguration
{
	/**
	 * Get the type string for the archive.
	 * 
	 * e.g. 'database' for a Database Archive
	 * 
	 * @return java.lang.String the type
	 */
	public String getType();

	/**
	 * Get the Configuration for the Archive.
	 * 
	 * @return this archive's configuration parameters.
	 */
	public ArchiveParameters getArchiveParameters();

}
