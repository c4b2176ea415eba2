/*
 * Reports a given device id and DeviceState to the device bindings service by POSTing both as JSON
 * to the URL of template 2. sendUpdate creates one per workspace entry, or a single one with a
 * null entry for a standalone storage, and passes the id to send as otp. Unlike the get and set
 * jobs, this one does not check the handler's id or token, and the id sent comes from the caller
 * rather than the handler.
 */
package com.talrania.android.utils.devicebinding;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.devicebinding.DeviceBindingHandler.DeviceState;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends messages over HTTP to the server in order 
 * to report the state of the current device.
 *
 */
public class DeviceBindingUpdate extends DeviceBindingRequest {
	
	/**
	 * Set from the otp argument, not from the handler's getDeviceId.
	 */
	private final String deviceId;
	private final DeviceState state;
	
	protected DeviceBindingUpdate(
			DeviceBindingHandler binding,
			CmisStorage storage, 
			CmisEntry e,
			Downloader protocol,
			Map<String, String> headers,
			String otp,
			DeviceState status,
			long context,
			ResultListener listener
	) {
		super(
				DeviceBindingUpdate.class.getSimpleName()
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
		deviceId = otp;
		state = status;
	}
	
	@Override
	protected Object parseResponse(DownloadResponse response, String url) 
			throws HttpException, MalformedURLException {
		// A response not served from cache becomes an HttpException with its status code and URL;
		// a cached or null response yields null.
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
		return true;
	}

	@Override
	protected boolean shouldRun() {
		// Needs only a built request, so the job runs with whatever otp and state it was given.
		return request != null;
	}

	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.DeviceBindingUpdate;
	}

	@Override
	protected Object getCachedResult() {
		return false;
	}

	@Override
	protected long getEventCode() {
		return 1022L;
	}

	@Override
	protected String getDefaultUrl() {
		String result;
		try {
			// Same two-step URL as the get job: template 2 with cache key 1, decoded, falling back
			// to cache key 0 undecoded if that throws.
			result = StringUtils.urlDecode(
				getBinding().formatTemplate(
					1,
					2,
					request,
					requestConfig != null ? requestConfig : request
				)
			);
		} catch ( Exception exception ) {
			result = getBinding().formatTemplate(
				0,
				2,
				request,
				requestConfig != null ? requestConfig : request
			);
		}
		return result;
	}
	
	@Override
	protected boolean isPost() {
		return true;
	}
	
	@Override
	protected String getPostBody() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("device", deviceId);
		// The state goes in as the enum object, not as its numeric code.
		json.put("state", state);
		return json.toString();
	}

	@Override
	protected boolean supportsGet() {
		return false;
	}
}
