/*
 * Builds a crypto-service request dispatcher from the application properties. create reads the
 * service URL and six header texts, and wraps the header texts as raw-text templates keyed 0 to 5.
 * It pairs them with a single URL template rooted at the storage path and passes both maps to the
 * FscRequestDispatcher constructor. getApp hands the base class the CmisClientApp singleton.
 */
package com.evnetia.android.binding;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.UrlTemplate.RawText;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestDispatcher;
import com.evnetia.android.cmis.client.CmisClientApp;

public class CryptConfigProvider extends FscRequestDispatcher {

	/**
	 * Creates a provider for the crypto web service configuration of the given storage.
	 */
	public static CryptConfigProvider create(CmisClientApp app, CmisStorage storage) {
		TypedProperties props = app.getProperties();

		String jsonUrl = props.getProperty("service.folio.mobileapp.webservice.crypt.url", "");
		String whLocHeader = props.getProperty("service.folio.mobileapp.webservice.crypt.configuration", "");

		// Unlike the two lookups above, this lookup, the next one and the two after it pass no
		// default. A missing property becomes whatever TypedProperties returns for an absent key,
		// and that value is wrapped unchanged.
		String certListLocHeader = props.getProperty("service.folio.mobileapp.webservice.crypt.certlist");
		String certListQueryLocHeader = props.getProperty("service.folio.mobileapp.webservice.crypt.certlist.integrity");

		String keyLocHeader = props.getProperty("service.folio.mobileapp.webservice.crypt.key");
		String putKeyLocHeader = props.getProperty("service.folio.mobileapp.webservice.crypt.putkey");

		String authzTokenLocHeader = props.getProperty("service.folio.mobileapp.webservice.crypt.authztoken");

		SparseMap<RawText> rawTexts = new SparseMap<RawText>(10);
		rawTexts.putValue(0, new RawText(whLocHeader));
		rawTexts.putValue(1, new RawText(certListLocHeader));
		rawTexts.putValue(2, new RawText(certListQueryLocHeader));
		rawTexts.putValue(3, new RawText(keyLocHeader));
		rawTexts.putValue(4, new RawText(putKeyLocHeader));
		rawTexts.putValue(5, new RawText(authzTokenLocHeader));

		// The service URL is used only when the configuration header text is set. For example, an
		// empty crypt.configuration property gives the template an empty URL even when crypt.url
		// is filled.
		String json = StringUtils.isNullOrEmpty(whLocHeader) ? "" : jsonUrl;
		SparseMap<UrlTemplate> map = new SparseMap<UrlTemplate>();
		// The dispatcher gets exactly one URL template, at index 0, built with the storage path
		// and the chosen URL.
		map.putValue(0, new UrlTemplate(0, storage.getPath(), json, false));

		return new CryptConfigProvider(map, rawTexts);
	}

	protected CryptConfigProvider(final SparseMap<UrlTemplate> solePartnerUrlTemplates, SparseMap<RawText> rawTextTemplates) {
		super(solePartnerUrlTemplates, rawTextTemplates);
	}

	protected CmisClientApp getCmisClient() {
		return CmisClientApp.getInstance();
	}

	@Override
	protected BaseApplication getApp() {
		return getCmisClient();
	}
}
