/*
 * Describes an authorized GET of the "certstore" path whose answer is kept as plain text. It has
 * no operation type and no JSON parsing, always runs, sends no body and caches nothing. The raw
 * response string returned by parseResult is the result.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

/**
 * Request used to get cert store.
 * 
 * Issues a GET on "certstore" and returns the raw response text.
 */
public class GetCertStoreRequest extends AuthorizedRequest {
	protected GetCertStoreRequest(FscRequestDispatcher job, CertificateSource cred,
			TelemetryHttpClient httpClient, Map<String, String> headers,
			List<String> urls, long requestTimeout, ResultListener sink) {
		// No key spec document is passed for this request, so null goes in its place.
		super(GetCertStoreRequest.class.getSimpleName() + "_"
				+ System.currentTimeMillis(), job, cred, httpClient, headers, urls,
				null, requestTimeout, sink);
	}

	@Override
	protected RequestType getOpType() {
		// Null because the reply is not a typed envelope; nothing maps this request to a request
		// or response name.
		return null;
	}

	@Override
	protected Object parseJson(JSONObject data) {
		return null;
	}

	@Override
	protected Object parseResult(String data) {
		// The text is handed back unchanged; no parsing or validation happens here.
		return data;
	}

	@Override
	protected String getRequestPath() {
		return "certstore";
	}

	@Override
	protected boolean shouldRun() {
		return true;
	}

	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.SecGetCertStore;
	}

	@Override
	protected Object getCachedResult() {
		return null;
	}

	@Override
	protected long getEventCode() {
		return 1016L;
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
