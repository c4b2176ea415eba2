/*
 * Registers the current device with the device bindings service by POSTing its device id to the
 * URL of template 0. trySet dispatches one per workspace entry, and the job runs only if the
 * handler has a device token. Its DeviceBindingSet event makes the handler's fireEvent call
 * onBindSuccess or onBindFailure while online, and onUnbind whenever there is no error.
 */
package com.talrania.android.utils.devicebinding;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device id of the current device to the 
 * device bindings service.
 *
 */
public class DeviceBindingSet extends DeviceBindingRequest {
	
	public DeviceBindingSet(
			DeviceBindingHandler binding, 
			CmisStorage storage, 
			CmisEntry e,
			Downloader protocol,
			Map<String, String> headers,
			long context,
			ResultListener listener
	) {
		super(
				DeviceBindingSet.class.getSimpleName()
				+ "_" 
				+ binding.getTag()
				+ "_"
				+ (e != null ? e.getId2() : "")
				+ "_" 
				+ System.currentTimeMillis(), 
				binding,
				storage,
				e,
				protocol,
				headers,
				context,
				listener
		);
	}
	
	@Override
	protected Object parseResponse(DownloadResponse response, String url) 
			throws HttpException, MalformedURLException {
		// A response not served from cache becomes an HttpException carrying its status code and
		// URL; a cached or null response yields null.
		if (response != null) {
			if ( ! response.isCached() ) {
				int statusCode = response.getStatusCode();
				throw new HttpException(statusCode, new URL(url));
			}
		}
		return null;
	}
	
	@Override
	protected Object parseJson(JSONObject json) {
		return null;
	}

	@Override
	protected Object parseResult(String result) {
		// A result string always counts as success, while a cached result reports false.
		return true;
	}

	@Override
	protected boolean shouldRun() {
		// Checks for a device token, not for the device id that the body sends.
		return 
			request != null 
			&& getBinding() != null 
			&& getBinding().hasDeviceToken()
		;
	}

	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.DeviceBindingSet;
	}

	@Override
	protected Object getCachedResult() {
		return false;
	}

	@Override
	protected long getEventCode() {
		return 1020L;
	}

	@Override
	protected String getDefaultUrl() {
		// Unlike get and update, uses cache key 0 and template 0 directly, with no decoding and no
		// fallback.
		return 
				getBinding().formatTemplate(
						0,
						0,
						request,
						requestConfig != null ? requestConfig : request
				);
	}
	
	@Override
	protected boolean isPost() {
		return true;
	}

	@Override
	protected String getPostBody() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("device", getBinding().getDeviceId());
		return json.toString();
	}

	@Override
	protected boolean supportsGet() {
		return false;
	}
}
