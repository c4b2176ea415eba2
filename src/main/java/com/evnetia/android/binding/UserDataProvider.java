/*
 * Fetches user data as JSON from a configured endpoint and caches it in the inherited response
 * field. getInstance2 creates the shared instance lazily, and resetInstance clears it.
 * fetchUserData decides whether a request is needed and runs sendRequest on a worker thread.
 * sendRequest builds the URL, downloads the document and extracts its "userdata" member.
 */
package com.evnetia.android.binding;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.evnetia.android.cmis.client.CmisClientApp;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataProvider extends com.talrania.android.utils.webservice.userdata.NullRequest {
	protected CmisClientApp getCmisClient() {
		return CmisClientApp.getInstance();
	}
	
	protected UserDataProvider() {
		super();
	}
	
	public static UserDataProvider getInstance2() {
		if (instance == null) {
			instance = new UserDataProvider();
		}
		
		return (UserDataProvider) instance;
	}
	
	public static void resetInstance() {
		instance = null;
	}
	
	@Override
	public JSONObject fetchUserData(final long timeout) {
		// A non-null response is returned as is, so the request runs only until a result is
		// cached. The request is also skipped when there is no config or the client is
		// disconnected.
		if (response == null
				&& getCmisClient().getConfig() != null
				&& !getCmisClient().getConfig().isDisconnected()) {
			final CmisStorage storage = getCmisClient().getConfig().getStorage();
			// A request is made only when the storage exists and is not active; otherwise the
			// cache is cleared and null is returned.
			if (storage != null && !storage.isActive()) {
				// the request runs in its own thread; the caller waits until it has finished
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							sendRequest(storage.getConfig(), timeout);
						} catch (HttpException e) {
							// can be discarded
							response = null;
						}
					}
				};
	
				// join blocks the caller until the worker finishes, so the call is synchronous
				// despite the separate thread. An interrupt while waiting drops the result.
				final Thread t = new Thread(r);
				t.start();
	
				try {
					t.join();
				} catch (InterruptedException e) {
					response = null;
				}
			} else {
				response = null;
			}
		}
		return response;
	}
	
	@Override
	public JSONObject sendRequest(final CmisConnection connection, long timeout) throws HttpException {
		// A missing or empty service.userdata_url makes the call a no-op that clears the response.
		String endpoint = getCmisClient().getProperties().getString("service.userdata_url");
		if (StringUtils.isNullOrEmpty(endpoint)) {
			response = null;
		} else {
			Map<String, String> extraHeaders = new HashMap<String, String>(10);
			if (connection.getExtraHeaders() != null) {
				extraHeaders.putAll(connection.getExtraHeaders());
			}
	
			// The connection's headers are copied first, so adding the no-cache directive leaves
			// the connection's own map untouched.
			extraHeaders.put("Cache-Control", "no-store,no-cache");
	
			String baseUrl = getCmisClient().getConfig().getCurrentServer();
			CmisStorage storage = getCmisClient().getConfig().getStorage();
			if (storage == null) {
				try {
					storage = new CmisStorage(null, getCmisClient().getConfig().getServerUrl().toString(), null, null);
				} catch (MalformedURLException e) {
					// storage stays null
				}
			}
			UrlTemplate urlTemplate = new UrlTemplate(0, baseUrl, endpoint, false);
			String url = urlTemplate.renderEntry(0, storage, storage, new Object[]{new Object()}).toString();
			try {
				DownloadResponse r = connection.getTransport().fetchUrlString(url, extraHeaders, timeout);
				
				// Only a non-null result whose isCached() is true gets parsed. The getEncoding()
				// string must be a JSON object whose "userdata" member is itself a JSON string,
				// for example {"userdata":"{\"id\":1}"}. A parse failure clears the response.
				if (r != null && r.isCached()) {
					String s = r.getEncoding();
					
					try {
						JSONObject json = new JSONObject(s);
						response = new JSONObject(json.getString("userdata"));
						
					} catch (JSONException e) {
						response = null;
					}
				}
			} catch (HttpException e) {
				// The cache is cleared before the exception is rethrown.
				response = null;
				throw e;
			}
		}
		return response;
	}
	
	@Override
	protected ServiceRegistry getStatsManager() {
		return getCmisClient().getStatsManager();
	}


	@Override
	protected BaseApplication getApp() {
		return getCmisClient();
	}

}
