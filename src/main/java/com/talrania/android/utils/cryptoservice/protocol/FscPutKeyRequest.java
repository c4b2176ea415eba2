/*
 * POSTs a wrapped key together with the cert list's sequence number to the service. The request
 * runs only when requestConfig, the cert list and the key are all non-null, and it has no GET
 * form. The reply body is never parsed: parseResponse checks only the response object. parseResult
 * reports true and getCachedResult reports false.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

public class FscPutKeyRequest extends BaseAuthRequest {
	
	private final FscCertList certList;
	private final GenerateWrappedKeyResponse key;
	
	protected FscPutKeyRequest(FscRequestDispatcher client, CertificateSource certSource, Map<String, String> headers, CmisEntry request, FscCertList certList, GenerateWrappedKeyResponse key, long since, ResultListener listener) {
		super(FscPutKeyRequest.class.getSimpleName() + "_" + System.currentTimeMillis(), client, certSource, request, headers, since, listener);
		this.certList = certList;
		this.key = key;
	}

	@Override
	protected Object parseResponse(DownloadResponse response, String url) throws HttpException, MalformedURLException {
		// No data to parse, only the response state is checked
		if (response != null && !response.isCached()) {
			// Any non-null response not marked as cached becomes an HttpException carrying its
			// status code and the request URL. Only a null or cached response returns null. new
			// URL can itself throw MalformedURLException for a malformed url string.
			throw new HttpException(response.getStatusCode(), new URL(url));
		}
				
		return null;
	}

	@Override
	protected Object parseJson(JSONObject json) {
		return null;
	}
	
	@Override
	protected Object parseResult(String raw) {
		return true;
	}
	
	@Override
	protected boolean shouldRun() {
		return requestConfig != null && certList != null && key != null;
	}
	
	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.FscPutKey;
	}
	
	@Override
	protected Object getCachedResult() {
		return false;
	}
	
	@Override
	protected long getEventCode() {
		return 1007L;
	}
	
	@Override
	protected String getDefaultUrl() {
		// Fills template entry 4 of type 0, with requestConfig.getId2() as the parameter.
		return getClient().formatTemplate(0, 4, request, requestConfig, requestConfig.getId2());
	}

	@Override
	protected boolean isPost() {
		return true;
	}

	@Override
	protected String getPostBody() throws JSONException{
		JSONObject bodyWrapper = new JSONObject();
		// The body is {"seqnr":...,"key":...}. A null sequence number or wrapped key drops that
		// key from the body, because JSONObject.put removes keys given null.
		bodyWrapper.put("seqnr", certList.getSeqNr());
		bodyWrapper.put("key", key.getWrappedKey());
		
		return bodyWrapper.toString();
	}

	@Override
	protected boolean supportsGet() {
		return false;
	}
}
