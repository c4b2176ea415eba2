/*
 * Decrypt operation: after the token step in AuthorizedRequest, it posts a wrapped key and one
 * piece of encrypted data as a JSON body to rest/json. The reply is parsed through
 * WrappedKeyResponse and reported under the SecWrappedKey event kind.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecryptRequest extends AuthorizedRequest {
    private final String encodedWrappedKey;
    private final CharSequence encryptedData;

    protected DecryptRequest(FscRequestDispatcher client, CertificateSource store, TelemetryHttpClient requestConfig, Map<String, String> headers, List<String> urlList, CmisEntry entry, String encodedWrappedKey, CharSequence encryptedData, long timeout, ResultListener listener) {
        // The job name is the class name, an underscore and the current time in milliseconds.
        super(DecryptRequest.class.getSimpleName() + "_" + System.currentTimeMillis(), client, store, requestConfig, headers, urlList, entry, timeout, listener);
        this.encodedWrappedKey = encodedWrappedKey;
        this.encryptedData = encryptedData;
    }

    @Override
    protected RequestType getOpType() {
        return RequestType.OpDecrypt;
    }

    @Override
    protected Object parseJson(JSONObject data) throws FscRequestException {
        // WrappedKeyResponse.parse gets the same operation type that named the token request.
        return WrappedKeyResponse.parse(data, getOpType());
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
        // Always runs, unlike SignRequest, which needs requestConfig.
        return true;
    }

    @Override
    protected RequestEvent.RequestKind getEventType() {
        return RequestEvent.RequestType.SecWrappedKey;
    }

    @Override
    protected Object getCachedResult() {
        return null;
    }

    @Override
    protected long getEventCode() {
        return 1010L;
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    /**
     * Body shape: {header, payload: {type: operation name, decryptionKey: {type: wrappedKey,
     * encodedWrappedKey}, algorithm, encryptedData: [data]}}.
     */
    @Override
    protected String getPostBody() throws JSONException {
        JSONObject key = new JSONObject();
        key.put("type", "wrappedKey");
        key.put("encodedWrappedKey", encodedWrappedKey);
        JSONObject payload = new JSONObject();
        payload.put("type", getOpName());
        payload.put("decryptionKey", key);
        payload.put("algorithm", "RSAES-PKCS1-v1_5");
        JSONArray encryptedData = new JSONArray();
        // encryptedData is converted to a String only here, when the body is built, so it must not
        // be null and its content at this moment is what gets sent; it is the array's only
        // element.
        encryptedData.put(0, this.encryptedData.toString());
        payload.put("encryptedData", encryptedData);
        JSONObject request = new JSONObject();
        request.put("header", buildHeader());
        request.put("payload", payload);
        return request.toString();
    }

    @Override
    protected boolean supportsGet() {
        return false;
    }
}
