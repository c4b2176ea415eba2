/*
 * Builds the authorized POST that asks the service to create a wrapped key for a room, encrypted
 * to a list of certificates, and parses the reply into a GenerateWrappedKeyResponse. The request
 * runs only when a key spec list was supplied. getPostBody reads the list's certificates and room
 * and wraps them with the inherited header. parseJson hands the JSON reply to
 * GenerateWrappedKeyResponse.parse with the OpGenerateWrappedKey type, so the envelope check knows
 * which response name to expect.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

/**
 * Request used to generate wrapped key.
 * 
 * Posts a "generateWrappedKeyRequest" to "rest/json" whose payload carries the
 * certificate subject and one "externalCertificate" entry per certificate as
 * encryption keys.
 */
public class GenerateWrappedKeyRequest extends AuthorizedRequest {

	private final FscCertList keySpec;

	protected GenerateWrappedKeyRequest(FscRequestDispatcher job, CertificateSource cred,
			TelemetryHttpClient httpClient, Map<String, String> headers,
			List<String> urls, CmisEntry keySpecDoc, FscCertList keySpec,
			long requestTimeout, ResultListener sink) {
		// The request name is the class name joined by an underscore to the creation time in
		// milliseconds.
		super(GenerateWrappedKeyRequest.class.getSimpleName() + "_"
				+ System.currentTimeMillis(), job, cred, httpClient, headers, urls,
				keySpecDoc, requestTimeout, sink);
		this.keySpec = keySpec;
	}

	@Override
	protected RequestType getOpType() {
		return RequestType.OpGenerateWrappedKey;
	}

	@Override
	protected Object parseJson(JSONObject data) throws FscRequestException {
		return GenerateWrappedKeyResponse.parse(data, getOpType());
	}

	@Override
	protected Object parseResult(String data) {
		return null;
	}

	@Override
	protected String getRequestPath() {
		return "rest/json";
	}

	@Override
	protected boolean shouldRun() {
		// A null key spec list stops the request; getPostBody needs it to be non-null.
		return keySpec != null;
	}

	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.SecGenerateWrappedKey;
	}

	@Override
	protected Object getCachedResult() {
		return keySpec;
	}

	@Override
	protected long getEventCode() {
		return 1013L;
	}

	@Override
	protected boolean isPost() {
		return true;
	}

	@Override
	protected String getPostBody() throws JSONException {
		JSONArray encryptionKeys = new JSONArray();

		// Each certificate gets one entry at the same index; for example, two certificates give a
		// two-element array at indices 0 and 1. An empty certificate array yields an empty
		// encryptionKeys array.
		for (int i = 0, len = keySpec.getCertificates().length; i < len; i++) {
			String cert = keySpec.getCertificates()[i];
			JSONObject encryptionKey = new JSONObject();

			encryptionKey.put("type", "externalCertificate");
			encryptionKey.put("encodedCertificate", cert);
			encryptionKeys.put(i, encryptionKey);
		}

		// The room becomes the subject's common name; for example, room "alpha" gives "CN=alpha".
		String certificateSubject = "CN=" + keySpec.getRoom();
		JSONObject payload = new JSONObject();
		payload.put("type", getOpName());
		payload.put("keyType", "");
		payload.put("certificateSubject", certificateSubject);
		payload.put("encryptionKeys", encryptionKeys);

		JSONObject requestJson = new JSONObject();
		requestJson.put("header", buildHeader());
		requestJson.put("payload", payload);
		return requestJson.toString();
	}

	@Override
	protected boolean supportsGet() {
		return false;
	}
}
