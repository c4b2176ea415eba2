/*
 * POSTs a key server and an operation to the service and parses the JSON reply into an AuthZToken.
 * The request runs only with a non-null requestConfig, has no GET form and never offers a cached
 * result.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

public class FscGetAuthZTokenRequest extends BaseAuthRequest {

	private final String keyServer;
	private final String operation;
	
	protected FscGetAuthZTokenRequest(FscRequestDispatcher client, CertificateSource certSource, Map<String, String> headers, CmisEntry request, String keyServer, String operation, long since, ResultListener listener) {
		super(FscGetAuthZTokenRequest.class.getSimpleName()+ "_" + System.currentTimeMillis(), client, certSource, request, headers, since, listener);
		this.keyServer  = keyServer;
		this.operation = operation;
	}
	
	@Override
	protected Object parseJson(JSONObject json) {
		return AuthZToken.fromJson(json);
	}
	
	@Override
	protected Object parseResult(String raw) {
		return null;
	}
	
	@Override
	protected boolean shouldRun() {
		return requestConfig != null;
	}
	
	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.FscGetAuthZToken;
	}
	
	@Override
	protected Object getCachedResult() {
		return null;
	}
	
	@Override
	protected long getEventCode() {
		return 1008L;
	}
	
	@Override
	protected String getDefaultUrl() {
		// Fills template entry 5 of type 0, with requestConfig.getId2() as the parameter.
		return getClient().formatTemplate(0, 5, request, requestConfig, requestConfig.getId2());
	}
	
	@Override
	protected boolean isPost() {
		return true;
	}
	
	@Override
	protected String getPostBody() throws JSONException {
		// For keyServer "ks1" and operation "decrypt", the body is
		// {"keyserver":"ks1","operation":"decrypt"}, in no guaranteed key order. JSONObject.put
		// with a null value removes the key, so a null argument is left out of the body rather
		// than written as null.
		JSONObject keyServerWrapper = new JSONObject();
		keyServerWrapper.put("keyserver", keyServer);
		keyServerWrapper.put("operation", operation);
		return keyServerWrapper.toString();
	}
	
	@Override
	protected boolean supportsGet() {
		return false;
	}
}
