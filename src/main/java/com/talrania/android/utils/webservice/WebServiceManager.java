/*
 * Base for web-service managers. It passes RequestEvents to the listeners registered through
 * EventNotifier, builds request URLs from two template registries, and runs jobs either inline or
 * through a CertificateSource.
 */
package com.talrania.android.utils.webservice;

import com.app.telemetry.EventLogger;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.logging.Log2;

public abstract class WebServiceManager extends EventNotifier {

	protected static final Log2 logger = Log2.getLogger(WebServiceManager.class);

	protected final SparseMap<UrlTemplate> cacheRegistry;
	protected final SparseMap<UrlTemplate.RawText> templateRegistry;

	protected WebServiceManager(SparseMap<UrlTemplate> cacheRegistry, SparseMap<UrlTemplate.RawText> templateRegistry) {
		super();
		this.cacheRegistry = cacheRegistry;
		this.templateRegistry = templateRegistry;
	}

	protected abstract String getTag();

	/**
	 * Looks up the raw template by templateKey and the URL template by cacheKey. It renders the
	 * URL template with the raw template as its only argument, then fills in args with formatUrl.
	 * It returns null when either lookup fails, cacheRegistry is null, args is null or rendering
	 * yields null.
	 */
	protected String formatTemplate(int cacheKey, int templateKey, CmisStorage requestConfig, CmisEntry entry,
			Object... args) {
		String url = null;
		UrlTemplate.RawText template = templateRegistry.valueAt(templateKey);
		if (template != null && cacheRegistry != null) {
			UrlTemplate urlTemplate = cacheRegistry.valueAt(cacheKey);
			if (urlTemplate != null) {
				CharSequence urlPath = urlTemplate.renderEntry(0, requestConfig, entry, new Object[] { template });
				if (args != null && urlPath != null) {
					url = UrlTemplate.formatUrl(urlPath.toString(), args);
				}

			}
		}
		return url;
	}

	/**
	 * Runs a job. If the job should run synchronously and the current thread is not the main thread it is run
	 * directly, otherwise the job is handed to the certificate source
	 * 
	 * @param certificateSource
	 * @param isSynchron
	 * @param logId
	 * @param job
	 */
	protected void dispatchJob(CertificateSource certificateSource, boolean isSynchron, long logId, Job job) {
		if (job != null) {
			// A synchronous job on the main thread is not run inline but handed to
			// certificateSource like an asynchronous one; when the source is null, such a job is
			// not run at all. Exceptions from an inline run are logged and swallowed.
			if (isSynchron && !FileUtils.isMainThread()) {
				try {
					job.execute();
				} catch (Exception e) {
					logger.warn("AWebServiceManager::runJob:: failed to run synchronous", e);
				}
			} else if (certificateSource != null) {
				certificateSource.checkAccess(job, logId);
			}
		}
	}

	protected void fireEvent(RequestEvent event, long logId) {
		EventLogger logger = getStatsManager().getFunction();
		try {
			// Start and end entries bracket notifyListeners, and the end entry is written even
			// when a listener throws.
			logger.logWithArgs(logId, 1052L, (byte) 50, (byte) 01);
			notifyListeners(event);
		} finally {
			logger.log(logId, 1052L, (byte) 50, (byte) 02);
		}
	}

	protected ServiceRegistry getStatsManager() {
		return getApp().getStatsManager();
	}

	protected BaseApplication getApp() {
		return BaseApplication.getInstance();
	}
}
