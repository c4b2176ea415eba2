/*
 * Common base for the get, set and update jobs of a DeviceBindingHandler. It passes the handler to
 * WebServiceJob as the manager, with null for the other arguments it does not use. The generic
 * response path is stubbed here: parseResponse, buildUrl and getRequestPath return null and
 * sendRequest just returns true, while subclasses override getDefaultUrl, getPostBody, parseJson
 * and parseResult.
 */
package com.talrania.android.utils.devicebinding;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.WebServiceJob;
import com.talrania.android.utils.webservice.WebServiceManager;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * Base class of the web service jobs which are sent 
 * by a DeviceBindingHandler.
 */
public abstract class DeviceBindingRequest extends WebServiceJob {

	protected DeviceBindingRequest(
			String tag, 
			WebServiceManager binding,	
			CmisStorage connection,
			CmisEntry entry,
			Downloader protocol,
			Map<String, String> headers,
			long context,
			ResultListener listener
	) {
		super(
				tag, 
				binding,
				null,
				connection,
				entry,
				null,
				protocol,
				headers,
				null,
				context,
				listener
		);
	}
	
	@Override
	protected Object parseResponse(DownloadResponse response, String url)
			throws HttpException, MalformedURLException {
		return null;
	}

	@Override
	protected String buildUrl(String url) {
		return null;
	}

	@Override
	protected void prepare(long context) {
		// Runs the handler's onStart hook with the job's logging context before the request.
		getBinding().onStart(context);
	}

	@Override
	protected boolean sendRequest(
			String url, 
			Map<String, String> headers, 
			long context
	) {
		return true;
	}


	@Override
	protected boolean requiresCheck() {
		return false;
	}

	@Override
	protected String getRequestPath() {
		return null;
	}
	
	@Override
	protected WebServiceManager getManager() {
		return getBinding();
	}
	
	@Override
	protected boolean isRetryable() {
		return true;
	}
	
	protected DeviceBindingHandler getBinding() {
		// The cast holds for every subclass shown, since each constructor takes a
		// DeviceBindingHandler even though this constructor accepts any WebServiceManager.
		return (DeviceBindingHandler) manager;
	}

}
