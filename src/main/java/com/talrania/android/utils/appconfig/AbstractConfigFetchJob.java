/*
 * Holds one fetched mobile app configuration and starts its download when none is held yet.
 * fetchConfig either returns the stored MobileAppConfig or hands a new MobileAppConfigJob to
 * dispatchJob and returns null. The job later stores its result through setConfig and reports it
 * through fireEvent. reset drops the stored configuration and the registered listeners, so the
 * next fetchConfig call downloads again, and the flags given at construction are passed unchanged
 * to every job it creates.
 */
package com.talrania.android.utils.appconfig;

import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.WebServiceManager;

public abstract class AbstractConfigFetchJob extends WebServiceManager {
	final int primaryFlags;
	final int secondaryFlags;

	private MobileAppConfig config;

	protected AbstractConfigFetchJob(SparseMap<UrlTemplate> templates,
			int primaryFlags, int secondaryFlags,
			SparseMap<UrlTemplate.RawText> unauthTemplates) {
		super(templates, unauthTemplates);

		this.primaryFlags = primaryFlags;
		this.secondaryFlags = secondaryFlags;
	}

	/**
	 * Returns the stored configuration at once, or null while a fetch is dispatched, in which case
	 * the result arrives through the event or the listener. The searchNow value becomes the job's
	 * notifyOwner flag: when it is true the job only stores the new configuration, firing no event
	 * and calling no listener.
	 */
	public MobileAppConfig fetchConfig(CertificateSource repo,
			boolean searchNow, String tag, long logId, ResultListener listener) {

		MobileAppConfig cfg = null;
		if (config != null) {
			cfg = config;
		} else {
			dispatchJob(
					repo,
					searchNow,
					logId,
					new MobileAppConfigJob(this, repo.getStore(), primaryFlags,
							secondaryFlags, searchNow, tag, logId, listener));

		}
		return cfg;
	}

	@Override
	protected String getTag() {
		return "";
	}

	@Override
	protected String formatTemplate(int id, int defSlot, CmisStorage store,
			CmisEntry entry, Object... extraArgs) {
		return super.formatTemplate(id, defSlot, store, entry, extraArgs);
	}

	public void setConfig(MobileAppConfig config) {
		this.config = config;
	}

	@Override
	protected void fireEvent(final RequestEvent evt, long logId) {
		super.fireEvent(evt, logId);
	}

	@Override
	protected ServiceRegistry getStatsManager() {
		return getApp().getStatsManager();
	}

	/**
	 * Without clearing config, fetchConfig would keep returning the old result and never dispatch
	 * a new job.
	 */
	public void reset() {
		super.clearListeners();
		this.config = null;
	}

	public MobileAppConfig getConfig() {
		return config;
	}
}
