/*
 * Builds a configuration fetch job from the application properties and records each configuration
 * it receives in the client session. create reads the definition URL, the configuration text, the
 * platform and the definition type. It passes one URL template rooted at the storage path, plus
 * the configuration text as the raw text at index 0, to AbstractConfigFetchJob.
 */
package com.evnetia.android.binding;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.UrlTemplate.RawText;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.appconfig.AbstractConfigFetchJob;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.evnetia.android.cmis.client.CmisClientApp;

public class FolioConfigProvider extends AbstractConfigFetchJob {
	public static FolioConfigProvider create(CmisClientApp app, CmisStorage storage) {
		TypedProperties props = app.getProperties();
		String whUrl = props.getProperty("service.folio.mobileapp.webservice.definition.url", "");
		String whData = props.getProperty("service.folio.mobileapp.webservice.configuration", "");

		SparseMap<RawText> rawTexts = new SparseMap<RawText>(10);
		rawTexts.putValue(0, new RawText(whData));

		// If these properties are absent, platform falls back to 2 and definition type falls back
		// to 1.
		int platform = props.getInt("service.folio.mobileapp.configuration.platform", 2);
		int definitionType = props.getInt("service.folio.mobileapp.configuration.type", 1);
		
		// The definition URL is kept only when the configuration text is non-empty; otherwise the
		// template gets an empty URL.
		String json = StringUtils.isNullOrEmpty(whData) ? "" : whUrl;
		SparseMap<UrlTemplate> map = new SparseMap<UrlTemplate>();
		map.putValue(0, new UrlTemplate(0, storage.getPath(), json, false));

		return new FolioConfigProvider(map, platform, definitionType, rawTexts);
	}

	protected FolioConfigProvider(final SparseMap<UrlTemplate> urlTemplates, int platform, int definitionType,
			SparseMap<RawText> rawTexts) {
		super(urlTemplates, platform, definitionType, rawTexts);
	}

	protected CmisClientApp getCmisClient() {
		return CmisClientApp.getInstance();
	}

	@Override
	public void setConfig(MobileAppConfig config) {
		// The base class stores the config first. The same object is then saved as a mobile app
		// config entry in the current session, so getSession must not return null at this point.
		super.setConfig(config);
		getCmisClient().getSession().saveMobileAppConfigEntry(config);
	}

	@Override
	protected BaseApplication getApp() {
		return getCmisClient();
	}

}
