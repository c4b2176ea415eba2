/*
 * Asks the service for the certificate list of the configured entry and parses the JSON reply into
 * an FscCertList. It is a GET-only request, runs only with a non-null requestConfig, and never
 * offers a cached result.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.Map;

import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

public class FscCertListRequest extends BaseAuthRequest {

	protected FscCertListRequest(FscRequestDispatcher client, CertificateSource certSource, Map<String, String> headers, CmisEntry request, long since, ResultListener listener) {
		super(FscCertListRequest.class.getSimpleName()+ "_" + System.currentTimeMillis(),
			client, certSource, request, headers, since, listener);
	}

	@Override
	protected Object parseJson(JSONObject json) {
		return FscCertList.fromJson(json);
	}
	
	@Override
	protected Object parseResult(String raw) {
		return null;
	}
	
	@Override
	protected boolean shouldRun() {
		// This gate matters because getDefaultUrl reads requestConfig.getId2().
		return requestConfig != null;
	}
	
	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.FscCertList;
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
		// Fills template entry 1 of type 0, with requestConfig.getId2() as the parameter.
		return getClient().formatTemplate(0, 1, request, requestConfig, requestConfig.getId2());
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
