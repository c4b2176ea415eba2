/*
 * Turns connectivity broadcasts into the app's offline flag. On each CONNECTIVITY_ACTION it asks
 * the ConnectivityManager for the active network and calls setOffline with the inverse of its
 * connected state. Registering and removing the receiver both run under the object's lock.
 */
package com.evnetia.android.cmis.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.Session;

/**
 * Reacts to connectivity changes: the app goes offline when no network is connected. A session
 * registers it while its screen is shown (startMonitoring) and removes it again (stopMonitoring).
 */
public class NetworkListener extends BroadcastReceiver {
	/**
	 * Null while the receiver is not registered. Checking it keeps startMonitoring from
	 * registering twice and stopMonitoring from unregistering a receiver that is not registered.
	 */
	private Context registeredWith = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		CmisClientApp cmisClientApp = CmisClientApp.getInstance();

		if (cmisClientApp != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
			// A missing manager or no active network both count as disconnected, so the app goes
			// offline.
			boolean connected = info != null && info.isConnected();
			cmisClientApp.setOffline(!connected);
		}
	}

	public synchronized void startMonitoring(Session session) {
		if (registeredWith == null && CmisClientApp.getInstance() != null) {
			registeredWith = CmisClientApp.getInstance();
			registeredWith.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public synchronized void stopMonitoring() {
		if (registeredWith != null) {
			registeredWith.unregisterReceiver(this);
			registeredWith = null;
		}
	}
}
