/*
 * Fetches certificate list integrity data for one integrity value and parses the JSON reply into
 * an FscCertListIntegrity. The request runs only when that value is non-null, is sent as a GET,
 * and has no cached result and no raw-text parse.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.Map;

import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

public class FscCertListIntegrityRequest extends BaseAuthRequest {
	private final String integrity;
	protected FscCertListIntegrityRequest(FscRequestDispatcher client, CertificateSource certSource, Map<String, String> headers, CmisEntry request, String integrity, long since, ResultListener listener) {
		// The job name joins the class name with the current time in milliseconds, so two requests
		// created in the same millisecond share a name.
		super(FscCertListIntegrityRequest.class.getSimpleName()+ "_" + System.currentTimeMillis(), client, certSource, request, headers, since, listener);
		this.integrity = integrity;
	}
	
	@Override
	protected Object parseJson(JSONObject json) {
		return FscCertListIntegrity.fromJson(json);
	}
	
	@Override
	protected Object parseResult(String raw) {
		return null;
	}
	
	@Override
	protected boolean shouldRun() {
		// Only integrity is checked here; requestConfig is not part of this gate.
		return integrity != null;
	}
	
	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.FscCertListIntegrity;
	}
	
	@Override
	protected Object getCachedResult() {
		return null;
	}
	
	@Override
	protected long getEventCode() {
		return 1005L;
	}
	
	@Override
	protected String getDefaultUrl() {
		// Fills template entry 2 of type 0, passing the integrity value as the template parameter.
		return getClient().formatTemplate(0, 2, request, requestConfig, integrity);
	}
	
	@Override
	protected boolean isPost() {
		return false;
	}
	
	@Override
	protected String getPostBody() {
		return null;
	}

	@Override
	protected boolean supportsGet() {
		return true;
	}
}
