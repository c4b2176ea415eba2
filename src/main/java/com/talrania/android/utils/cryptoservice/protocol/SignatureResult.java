/*
 * Holds the signature bytes decoded from a sign response, together with the raw JSON. fromResponse
 * unwraps the envelope via ResponseEnvelope.parse and then reads signedHashes. toString shows the
 * signature only when Log2.initConfig reports true.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureResult {
    private byte[] signature;
    private JSONObject response;

    public SignatureResult(byte[] signature) {
        setSignature(signature);
    }

    public static SignatureResult fromResponse(JSONObject data, RequestType opType) throws FscRequestException {
        ResponseEnvelope resp = ResponseEnvelope.parse(data, opType);
        // A response that the envelope parser rejects gives null rather than an empty result.
        if (resp != null) {
            JSONObject payload = resp.getPayload();
            byte[] signature = null;
            JSONArray sigList = payload.optJSONArray("signedHashes");
            String strSig = null;
            // signedHashes may be an array, of which only the first entry is used, or a plain
            // string.
            if (sigList != null && sigList.length() > 0) {
                strSig = sigList.optString(0);
            }
            else {
                strSig = payload.optString("signedHashes", null);
            }
            // A missing or empty value leaves signature null, yet a result is still returned, so
            // callers must check getSignature().
            if (!StringUtils.isNullOrEmpty(strSig)) {
                signature = Base64.decode(strSig);
            }
            SignatureResult result = new SignatureResult(signature);
            result.setResponse(data);
            return result;
        }

        return null;
    }

    private void setResponse(JSONObject response) {
        this.response = response;
    }

    private void setSignature(byte[] value) {
        this.signature = value;
    }

    public byte[] getSignature() {
        return signature;
    }

    protected BaseApplication getProvider() {
        return BaseApplication.getInstance();
    }

    @Override
    public String toString() {
        if (Log2.initConfig(getProvider())) {
            return "SecSignRequest has signature: " + getSignature();
        }
        return "SecSignRequest must not be logged in non-debug build.";
    }
}
