/*
 * Builds the authorized POST that asks for the "integrity" key in certificate form and turns the
 * reply into a GetSignCertificateAndKeyResponse. getPostBody assembles the payload under the
 * inherited header. parseJson passes the reply with type OpGetKey, so the envelope must report
 * "getKeyResponse" or the parse throws FscRequestException.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

/**
 * Request used to get the certificate of the "integrity" key.
 * 
 * <pre>{@code
 * {
 *	"header" : { ... },
 *	"payload" : {
 *		"type" : "getKeyRequest",
 *		"key": {
 *			"type" : "handle",
 *			"id" : "integrity",
 *			"subId" : ""
 *		},
 *		"representation" : "certificate"
 *	}
 * }
 * }</pre>
 */
public class GetKeyRequest extends AuthorizedRequest {
	protected GetKeyRequest(FscRequestDispatcher job, CertificateSource cred,
			TelemetryHttpClient httpClient, Map<String, String> headers,
			List<String> urls, CmisEntry keySpecDoc, long requestTimeout, ResultListener sink) {
		super(GetKeyRequest.class.getSimpleName() + "_" + System.currentTimeMillis(),
				job, cred, httpClient, headers, urls, keySpecDoc, requestTimeout, sink);
	}

	@Override
	protected RequestType getOpType() {
		return RequestType.OpGetKey;
	}

	@Override
	protected Object parseJson(JSONObject data) throws FscRequestException {
		// The certificate in the reply is checked during parsing; a missing or unreadable one
		// leaves all key fields null instead of failing the parse.
		return GetSignCertificateAndKeyResponse.parse(data, getOpType());
	}

	@Override
	protected Object parseResult(String data) {
		// Text results give null; the typed result comes only from parseJson.
		return null;
	}

	@Override
	protected String getRequestPath() {
		return "rest/json";
	}

	@Override
	protected boolean shouldRun() {
		// Runs only when the inherited HTTP client is present; unlike the generate request, there
		// is no input list to check.
		return httpClient != null;
	}

	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.SecGetSignCertificateAndKey;
	}

	@Override
	protected Object getCachedResult() {
		return null;
	}

	@Override
	protected long getEventCode() {
		return 1018L;
	}

	@Override
	protected boolean isPost() {
		return true;
	}

	@Override
	protected String getPostBody() throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("type", getOpName());

		JSONObject key = new JSONObject();
		key.put("type", "handle");
		key.put("id", "integrity");
		// subId is sent as an empty string rather than being left out.
		key.put("subId", "");

		payload.put("key", key);
		payload.put("representation", "certificate");

		JSONObject requestJson = new JSONObject();
		requestJson.put("header", super.buildHeader());
		requestJson.put("payload", payload);

		return requestJson.toString();
	}

	@Override
	protected boolean supportsGet() {
		return false;
	}
}
