/*
 * Sign operation: after the token step in AuthorizedRequest, it posts a hash to rest/json for
 * signing by a key handle given as id and subId. The reply becomes a SignatureResult, reported
 * under the SecSignRequest event kind, and the job runs only when a request config was given.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignRequest extends AuthorizedRequest {
    private final String keyId;
    private final String subId;
    private final byte[] hash;

    /**
     * The fields are kept as given and read only when getPostBody builds the body; the job name is
     * the class name, an underscore and the current millisecond time.
     */
    protected SignRequest(FscRequestDispatcher client, CertificateSource store, TelemetryHttpClient requestConfig, Map<String, String> headers, List<String> urlList, CmisEntry entry, String keyId, String subId, byte[] hash, long timeout, ResultListener listener) {
        super(SignRequest.class.getSimpleName() + "_" + System.currentTimeMillis(), client, store, requestConfig, headers, urlList, entry, timeout, listener);
        this.keyId = keyId;
        this.subId = subId;
        this.hash = hash;
    }

    @Override
    protected RequestType getOpType() {
        return RequestType.OpSign;
    }

    @Override
    protected Object parseJson(JSONObject data) throws FscRequestException {
        // SignatureResult.fromResponse returns null when the response envelope does not parse, so
        // the job result can be null.
        return SignatureResult.fromResponse(data, getOpType());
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
        // Without a request config the job does not run; the token request in sendRequest is also
        // passed this config.
        return requestConfig != null;
    }

    @Override
    protected RequestEvent.RequestKind getEventType() {
        return RequestEvent.RequestType.SecSignRequest;
    }

    @Override
    protected Object getCachedResult() {
        return null;
    }

    @Override
    protected long getEventCode() {
        return 1017L;
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    /**
     * Body shape: {header, payload: {type, signatureKey: {type: "handle", id, subId}, algorithm,
     * hashesToBeSigned: [hash]}}. The hash is Base64-encoded and sent as the only element.
     */
    @Override
    protected String getPostBody() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", getOpName());
        JSONObject key = new JSONObject();
        key.put("type", "handle");
        key.put("id", keyId);
        key.put("subId", subId);
        payload.put("signatureKey", key);
        payload.put("algorithm", "RSASSA-PKCS1-v1_5-SHA-512");
        JSONArray hashes = new JSONArray();
        // hash must not be null, since it is Base64-encoded here when the body is built.
        hashes.put(0, Base64.encode(hash, 0).toString());
        payload.put("hashesToBeSigned", hashes);
        JSONObject request = new JSONObject();
        request.put("header", buildHeader());
        request.put("payload", payload);
        return request.toString();
    }

    @Override
    protected boolean supportsGet() {
        // GET is not offered, so this job always posts the body built above.
        return false;
    }
}
