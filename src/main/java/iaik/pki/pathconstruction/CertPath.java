package iaik.pki.pathconstruction;

import java.util.List;

/**
 * Represents a certification path.
 *
 */
public interface CertPath {

	/**
	 * The certification path. This list has a size of at least 1 (end-entity
	 * certificate). Each element of the list is a {@link CertInfo}-object
	 * and might be casted to that type.
	 *
	 * @return the certification path.
	 */
	public List getChain();

	/**
	 * Returns an optional list of additional information corresponding
	 * to this certification path.
	 *
	 * @return an optional list of additional information corresponding
	 * to this certification path.
	 */
	public List getAdditionalInfoList();

}
