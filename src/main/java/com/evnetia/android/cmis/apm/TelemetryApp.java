/*
 * Connects the app telemetry client to a server URL derived from the current session and the
 * application properties. initFeedback returns a lazily created singleton. initHttpClient connects
 * with the URL from initWebClient, and reInitApm later replaces the URL through setServerUrl.
 */
package com.evnetia.android.cmis.apm;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;

public class TelemetryApp extends ServiceRegistry {
	protected final static Log2 log3 = Log2.getLogger(TelemetryApp.class);
	private static boolean initialized = false;

	private static TelemetryApp instance2 = null;
	
	protected TelemetryApp() {
		super();
	}
	
	public static TelemetryApp initFeedback() {
		if (instance2 == null) {
			instance2 = new TelemetryApp();
		}
		return instance2;
	}
	
	private Session initLoad() {
		return initWebService().getConfig();
	}

	public void initHttpClient() {
		if (!initialized) {
			String serverUrl = initWebClient();
			
			try {
				super.connect(serverUrl, initWebService().getErrorReporter().getPrivateKey(0L));
				// The flag is set only after connect succeeds, so a failed attempt is retried on
				// the next call.
				initialized = true;
			} catch (Throwable t) {
				log3.warn("CmisClientApp::initAPM: failed to initialize app.telemetry...", t);
			}
		}
	}
	
	/**
	 * Determines the url of the app.telemetry server.
	 * 
	 * @return the url, or null if the current configuration needs no reload
	 */
	protected String initWebClient() {
		String serverUrl = null;
		// A URL is computed only when there is no session config or the config needs a reload;
		// otherwise null is returned.
		if (initLoad() == null || initLoad().isReloadNeeded()) {
			// first attempt: the endpoint of the current storage
			String endpoint = initLoad() != null && initLoad().getStorage() != null ? initLoad().getEndpoint() : null;
			if (StringUtils.isNullOrEmpty(endpoint)) {
				// second attempt: the cloud service specific url
				String spec = initWebService().getProperties().getString("service.cmis.apmurl.cloud_service");
				if (null != spec) {
					serverUrl = CloudServiceFragment.getLoginUrl(initWebService());
				}
				if (!StringUtils.isNullOrEmpty(serverUrl)) {
					// The login URL is substituted into the spec, and the result is URL-decoded
					// before use.
					String tmpUrl = UrlTemplate.formatUrl(spec, new Object[]{serverUrl});
					tmpUrl = StringUtils.urlDecode(tmpUrl);
					endpoint = tmpUrl;
				}
			}
			if (StringUtils.isNullOrEmpty(endpoint)) {
				// third attempt: the apmurl spec expanded against the base url
				String spec = initWebService().getProperties().getString("service.cmis.apmurl");
				if (spec != null) {
					if (initLoad() != null) {
						serverUrl = initLoad().getCurrentServer();
					}
					if (StringUtils.isNullOrEmpty(serverUrl)) {
						serverUrl = initWebService().getSession().getCloudServiceUrl();
					}
					if (!StringUtils.isNullOrEmpty(serverUrl)) {
						serverUrl = UrlTemplate.expandUrl(serverUrl, spec);
					} else {
						// no complete url, no serverUrl for App Telemetry
						serverUrl = "";
					}
				} else {
					// no spec, no serverUrl
					serverUrl = "";
				}
			} else {
				serverUrl = endpoint;
			}
		}
		
		return serverUrl;
	}
	

	/**
	 * @return {@link CmisClientApp}
	 */
	protected CmisClientApp initWebService() {
		return CmisClientApp.getInstance();
	}
	
	public void reInitApm(long rid) {
		String serverUrl = initWebClient();
		try{
			setServerUrl(serverUrl);
		} catch (Throwable t) {
			log3.warn("CmisClientApp::reInitAPM: failed to initialize app.telemetry...", t);
		}
	
	}


	@Override
	protected BaseApplication getConfig() {
		return initWebService();
	}
}
