/*
 * Builds a POST job that asks the device bindings service for the binding status of the current
 * device and turns the JSON reply into a DeviceBindingStatus. The handler's sendGet creates one
 * per workspace entry, or a single one with a null entry for a standalone storage. The job runs
 * only when the handler reports a non-empty device id, that same id is the body, and the URL comes
 * from the handler's template 1.
 */
package com.talrania.android.utils.devicebinding;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class retrieves the current status of the binding of 
 * the current device.
 * 
 *
 */
public class DeviceBindingGet extends DeviceBindingRequest {
	
	/**
	 * The tag joins the class name, the handler tag, the entry's id (empty for a null entry) and
	 * the current time in milliseconds, so jobs for the same entry built in different milliseconds
	 * get different tags.
	 */
	protected DeviceBindingGet(
			DeviceBindingHandler binding, 
			CmisStorage storage, 
			CmisEntry e,
			Downloader protocol,
			Map<String, String> headers,	
			long context,
			ResultListener listener
	) {
		this(
				DeviceBindingGet.class.getSimpleName()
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
	
	protected DeviceBindingGet(
			String tag, 
			DeviceBindingHandler binding,	
			CmisStorage r,
			CmisEntry s,
			Downloader protocol,
			Map<String, String> headers,
			long context,
			ResultListener listener
	) {
		super(
				tag, 
				binding,
				r,
				s,
				protocol,
				headers,
				context,
				listener
		);
	}

	@Override
	protected Object parseJson(JSONObject json) {
		// Pairs the handler's device id with whatever state the reply's action object carries.
		return DeviceBindingStatus.fromJson(
				getBinding().getDeviceId(), 
				json
		);
	}

	@Override
	protected Object parseResult(String result) {
		return null;
	}

	@Override
	protected boolean shouldRun() {
		// A null or empty device id skips the job, because the body would carry no device to
		// query.
		return 
			request != null
			&& ! StringUtils.isNullOrEmpty(getBinding().getDeviceId())
		;
	}

	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.DeviceBindingGet;
	}

	@Override
	protected Object getCachedResult() {
		return null;
	}

	@Override
	protected long getEventCode() {
		return 1021L;
	}

	@Override
	protected String getDefaultUrl() {
		String result;
		try {
			// First tries template 1 with cache key 1 and URL-decodes it; if formatting or
			// decoding throws, falls back to cache key 0 without decoding.
			result = StringUtils.urlDecode(
				getBinding().formatTemplate(
					1,
					1,
					request,
					requestConfig != null ? requestConfig : request
				)
			);
		} catch ( Exception exception ) {
			result = getBinding().formatTemplate(
				0,
				1, 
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
		json.put("device", getBinding().getDeviceId());
		return json.toString();
	}

	@Override
	protected boolean supportsGet() {
		return false;
	}
}
