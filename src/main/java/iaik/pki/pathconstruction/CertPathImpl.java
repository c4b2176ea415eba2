package iaik.pki.pathconstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the {@link CertPath}-interface.
 *
 */
public class CertPathImpl implements CertPath {

	/**
	 * The chain */
	protected CertChain certChain_;

	/**
	 * Additional information */
	protected List additionalInfoList_;

	/**
	 * Creates a new cert path from the given certification chain */
	public CertPathImpl(CertChain certChain) {
		// Holds the given chain itself, not a copy, so later changes to it show through getChain.
		certChain_ = certChain;
	}

	/**
	 * Adds a single element to the list with additional info */
	public void addAdditionalInfo(Object additionalInfo) {
		// Null is ignored. The list is created on first use.
		if (additionalInfo != null) {
			if (additionalInfoList_ == null) {
				additionalInfoList_ = new ArrayList();
			}
			additionalInfoList_.add(additionalInfo);
		}
	}

	/**
	 * Adds additional infos ..*/
	public void addAdditionalInfoList(List additionalInfoList) {
		// A null or empty list leaves additionalInfoList_ unchanged, possibly still null.
		if ((additionalInfoList != null)
				&& (!additionalInfoList.isEmpty())) {
			if (additionalInfoList_ == null) {
				additionalInfoList_ = new ArrayList();
			}
			additionalInfoList_.addAll(additionalInfoList);
		}
	}

	/**
	 * Returns an optional list of additional information corresponding
	 * to this certification path.
	 *
	 * @return an optional list of additional information corresponding
	 * to this certification path.
	 */
	public List getAdditionalInfoList() {
		// Null until at least one info has been added.
		return additionalInfoList_;
	}

	/**
	 * The certification path. This list has a size of at least 1 (end-entity
	 * certificate). Each element of the list is a {@link CertInfo}-object
	 * and might be casted to that type.
	 *
	 * @return the certification path.
	 */
	public List getChain() {
		return certChain_;
	}

}
