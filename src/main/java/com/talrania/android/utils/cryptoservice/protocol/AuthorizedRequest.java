/*
 * Base for JSON crypto operations that are POSTed to the rest/json path of a service URL after an
 * authorization token has been obtained. A subclass names its operation through getOpType.
 * sendRequest turns that into an operation name, asks the FscRequestDispatcher for a token through
 * a private listener, and adds the token to the outgoing headers. buildHeader supplies the fixed
 * header object that subclasses place next to their payload.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.WebServiceJob;
import com.talrania.android.utils.webservice.WebServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthorizedRequest extends WebServiceJob {

    protected AuthorizedRequest(String jobHandler, FscRequestDispatcher client, CertificateSource store, TelemetryHttpClient requestConfig, Map<String, String> headers, List<String> urlList, CmisEntry entry, long timeout, ResultListener listener) {
        // store must not be null, because its getStore() result is passed on as a separate
        // argument; the response parser slot is given null.
        super(jobHandler, client, store, store.getStore(), entry, null, requestConfig, headers, urlList, timeout, listener);
    }

    /**
     * Selects the operation; getOpName maps it to the name used both in the token request and in
     * the payload's type field.
     */
    protected abstract RequestType getOpType();

    protected String getOpName() {
        return RequestType.getRequestName(getOpType());
    }

    /**
     * Builds a fresh header on each call, identical for every operation, so each request body owns
     * its own object.
     */
    protected JSONObject buildHeader() throws JSONException {
        JSONObject header = new JSONObject();
        header.put("type", "standardSkyTrustHeader");
        header.put("commandId", "");
        header.put("sessionId", "");
        JSONArray path = new JSONArray();
        path.put(0, "java-api-instance");
        header.put("path", path);
        header.put("protocolVersion", "2.0");
        return header;
    }

    @Override
    protected Object parseResponse(DownloadResponse response, String mediaType) {
        return null;
    }

    @Override
    protected String buildUrl(String url) {
        // Appends getRequestPath, so a subclass that overrides the path also changes the URL built
        // here.
        return appendPath(url, getRequestPath());
    }

    @Override
    protected void prepare(long timeout) {

    }

    @Override
    protected boolean sendRequest(String sendData, Map<String, String> headers, long timeout) {
        // With no operation name, no token is requested and false is returned.
        if (!StringUtils.isNullOrEmpty(getOpName())) {
            AuthzTokenListener authzListener = new AuthzTokenListener();
            // The token is read right after this call returns, so it is seen only if the listener
            // got its result before then; otherwise tok is null and the method returns false.
            getClient().sendGetAuthZTokenRequest(jobHandler, headers, requestConfig, sendData, getOpName(), true, timeout, authzListener);
            AuthZToken tok = authzListener.getAuthzToken();
            if (tok != null && !StringUtils.isNullOrEmpty(tok.getToken())) {
                Map<String, String> headersOut = headers;
                if (headersOut == null) {
                    headersOut = new HashMap<String, String>(2); //We just add one header anyways
                }
                // The token travels as one more header next to those the caller supplied;
                // returning true lets the job proceed.
                headersOut.put("X-SEC-AUTHZTOKEN", tok.getToken());
                return true;
            }
        }

        return false;
    }

    @Override
    protected String getRequestPath() {
        return "rest/json";
    }

    @Override
    protected WebServiceManager getManager() {
        return getClient();
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    @Override
    protected boolean requiresCheck() {
        return false;
    }

    @Override
    protected String getDefaultUrl() {
        return null;
    }

    protected FscRequestDispatcher getClient() {
        // The cast holds as long as manager is the dispatcher given to the constructor.
        return (FscRequestDispatcher)manager;
    }

    /**
     * Collects the result of the single token request made in sendRequest; a new one is created
     * per call, so tokens are not shared between requests.
     */
    private class AuthzTokenListener implements ResultListener {

        AuthZToken authzToken = null;

        private void setAuthzToken(AuthZToken value) {
            authzToken = value;
        }

        public AuthZToken getAuthzToken() {
            return authzToken;
        }

        @Override
        public void onResult(RequestEvent e) {
            if (e == null) {
                return;
            }

            if (e.hasError()) {
                // Kinds are compared by exact class, so only RequestType constants reach the
                // switch; an error on the token request clears any token.
                if (e.getRequestKind() != null && e.getRequestKind().getClass() == RequestEvent.RequestType.class) {
                    switch ((RequestEvent.RequestType) e.getRequestKind()) {
                        case FscGetAuthZToken:
                            setAuthzToken(null);
                            break;
                        default:
                            break;
                    }
                }
            }
            else {
                if (e.getRequestKind() != null && e.getRequestKind().getClass() == RequestEvent.RequestType.class) {
                    switch ((RequestEvent.RequestType) e.getRequestKind()) {
                        case FscGetAuthZToken:
                            // On success the payload is taken as the token, then Log2 is
                            // configured from getConfig().
                            setAuthzToken((AuthZToken) e.getPayload());
                            Log2.initConfig(AuthorizedRequest.getConfig());
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
}
