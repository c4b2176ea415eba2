/*
 * Carries the outcome of a trust check: the trust flag and public key fixed at construction, plus
 * an optional revocation list.
 */
package iaik.pki.pathvalidation;

import iaik.pki.revocation.TrustResult;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;

public class TrustResultImpl implements TrustResult {

	protected boolean isTrusted_;
	protected Collection revocationInfoList_;
	protected PublicKey pk_;
	
	public TrustResultImpl(boolean isTrusted, PublicKey pk) {
		isTrusted_ = isTrusted;
		pk_ = pk;
	}
	
	@Override
	public PublicKey getPublicKey() {
		return pk_;
	}
	
	@Override
	public Collection getRevocationInfoList() {
		return revocationInfoList_;
	}

	@Override
	public boolean isCertificateTrusted() {
		return isTrusted_;
	}

	public void setRevocationInfoList(Collection revocationInfoList) {
		// Null or empty input leaves the previous list, initially null, in place; otherwise the
		// entries are copied into a fresh list that the getter hands out directly.
		if (revocationInfoList != null && !revocationInfoList.isEmpty()) {
			revocationInfoList_ = new ArrayList();
			revocationInfoList_.addAll(revocationInfoList);
		}
	}

}
