/*
 * Gives workspace entries readable names and icons based on their alternate URL's host. The
 * constructor registers the listener on the session, and only onOpenedDelayed does any work. For
 * each entry in the opened storage it builds keys from the first host label, such as
 * "StrCountryfr" and "flag_fr" for host "fr.example.org". It renames the entry to the matching
 * string resource, stores the matching drawable id in its comment, and passes a map from URL to
 * display name to the app.
 */
package com.evnetia.android.cmis.client.cache;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WorkspaceFileListener implements JobListener {
	private static final int defaultIconResId = ResourceIds.DrawableResources.ic_file_workspace;

	public WorkspaceFileListener(Session session) {
		session.addListener(this);
	}

	// Builds a resource key from the prefix and the lower-cased first label of the entry's host
	private String buildKeyPrefix(CmisEntry entry, String prefix) {
		String key = null;
		if (entry != null) {
			URL url = entry.getAlternateUrl();
			if (url != null) {
				String host = url.getHost();
				int endIndex = host.indexOf('.');
				if (endIndex > 0) {
					key = prefix+StringUtils.toLower(host.substring(0, endIndex), false);
				}
			}
		}
		return key;

	}

	/**
	 * A result of 0 means no string resource was found, so getDisplayName keeps the entry's own
	 * name.
	 */
	private int getStringResourceId(CmisEntry entry) {

		int resId = 0;
		String key = getCountryKey(entry);
		if (!StringUtils.isNullOrEmpty(key)) {
			resId = ViewUtils.getStringId(getApp(), key);
		}
		return resId;
	}

	private String getCountryKey(CmisEntry entry) {
		return buildKeyPrefix(entry, "StrCountry");
	}

	protected CmisClientApp getApp() {
		return CmisClientApp.getInstance();
	}

	public String getDisplayName(CmisEntry entry) {
		String displayName = entry.getName();
		int resId = getStringResourceId(entry);
		if (resId != 0) {
			displayName = getApp().getString(resId);
		}
		return displayName;
	}

	@Override
	public void onCancelled(Session session, boolean external) {
	}

	@Override
	public void onClosed(Session session, CmisStorage cmisStorage, boolean success, boolean first, long elapsed) {
	}

	@Override
	public void onFailed(Session session, CmisStorage cmisStorage) {
	}

	@Override
	public void onMailed(Session session, CloudService cmisService, long elapsed) {
	}

	@Override
	public void onOpened(Session session, CmisStorage cmisStorage) {
	}

	@Override
	public void onOpenedDelayed(Session session, CmisStorage cmisStorage, long time) {
		// Rebuilt on every delayed open, so the parameters handed to the app reflect only this
		// storage's entries.
		Map<String, String> sessionParams = new HashMap<String, String>();
		for (CmisEntry entry : cmisStorage) {
			// The name is replaced before it goes into the map below, so the map holds display
			// names rather than raw entry names.
			entry.setName(getDisplayName(entry));

			// The comment field carries the drawable id as decimal text, which is always non-zero
			// because of the default icon.
			entry.setComment(""+getFlagResourceId(entry));
			URL alternateUrl = entry.getAlternateUrl();
			if (alternateUrl != null) {
				// Entries that share an alternate URL overwrite each other here, and the last one
				// wins.
				sessionParams.put(alternateUrl.toString(), entry.getName());
			}
		}
		getApp().setParameters(sessionParams);
	}

	@Override
	public void onSaved(Session session, CmisStorage cmisStorage, String docId, long elapsed) {
	}

	@Override
	public void onSent(Session session, CloudService cmisService, long elapsed) {
	}

	@Override
	public void onStarted(Session session, boolean external) {
	}

	public int getFlagResourceId(CmisEntry cmisEntry) {
		int iconResId = 0;
		String flagIconKey = buildKeyPrefix(cmisEntry, "flag_");
		if (!StringUtils.isNullOrEmpty(flagIconKey)) {
			iconResId = ViewUtils.getDrawableId(getApp(), flagIconKey);
		}
		// Covers both a null key and a lookup that found no drawable.
		if (iconResId == 0) {
			iconResId = defaultIconResId;
		}
		return iconResId;
	}
}
