/*
 * Gives dialogs a shared base whose accessors all resolve through the CmisClientApp singleton:
 * getApplication returns that app, getSession returns its getConfig(), and getSettings returns its
 * getStatsManager().
 */
package com.evnetia.android.cmis.client.dialogs;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.Session;

public abstract class BaseDialog extends DialogBundle {
	@Override
	protected BaseApplication getApplication() {
		return getApp();
	}

	protected CmisClientApp getApp() {
		return CmisClientApp.getInstance();
	}

	protected Session getSession() {
		return getApp().getConfig();
	}

	protected ServiceRegistry getSettings() {
		return getApp().getStatsManager();
	}
}
