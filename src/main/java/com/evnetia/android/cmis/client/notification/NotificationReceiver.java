/*
 * Handles broadcasts carrying the intents its static factories build, for the active session only.
 * An int download id cancels that job in the document cache, and a file id looks up the document
 * and opens it. getNotificationFilter supplies the filter that NotificationController registers
 * the receiver with.
 */
package com.evnetia.android.cmis.client.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.Task;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.Session;

import java.io.File;
import java.io.Serializable;

public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * These extra keys are shared by the factories and onReceive; renaming one on only one side
	 * breaks the hand-off.
	 */
	private static final String NOTIFICATION_DOWNLOAD_ID = "NotificationDownloadId"; //$NON-NLS-1$
	private static final String NOTIFICATION_FILE_ID = "NotificationFileId"; //$NON-NLS-1$
	private static final String NOTIFICATION_FILE = "NotificationFile"; //$NON-NLS-1$
	private static final String NOTIFICATION_DELETE = "com.evnetia.android.cmis.client.intent.action.NOTIFICATION_DELETE"; //$NON-NLS-1$
	private static final String NOTIFICATION = "com.evnetia.android.cmis.client.intent.action.NOTIFICATION"; //$NON-NLS-1$

	public static Intent createDeleteIntent(SyncRequest cancelDownload) {
		Intent intent = new Intent(NotificationReceiver.NOTIFICATION_DELETE);
		// Carries only the id, so onReceive cancels the job and opens nothing.
		intent.putExtra(NotificationReceiver.NOTIFICATION_DOWNLOAD_ID, cancelDownload.getId());
		return intent;
	}

	public static Intent createDeleteIntent(Task task) {
		Intent intent = new Intent(NotificationReceiver.NOTIFICATION_DELETE);
		intent.putExtra(NotificationReceiver.NOTIFICATION_DOWNLOAD_ID, task.getId());
		return intent;
	}

	public static Intent createNotificationIntent(Task task, DocumentItem tag, File file) {
		Intent intent = new Intent(NotificationReceiver.NOTIFICATION);
		if (task != null)
			intent.putExtra(NotificationReceiver.NOTIFICATION_DOWNLOAD_ID, task.getId());
		// tag must not be null; the task id and the file are optional, and onReceive handles each
		// extra on its own.
		intent.putExtra(NotificationReceiver.NOTIFICATION_FILE_ID, tag.getId2());
		if (file != null)
			intent.putExtra(NotificationReceiver.NOTIFICATION_FILE, file);
		return intent;
	}

	public static IntentFilter getNotificationFilter() {
		return new IntentFilter(NotificationReceiver.NOTIFICATION);
	}

	public static Intent createNotificationIntent(Task task) {
		// The task's filter must be a DocumentItem or the cast throws; no file is attached, so the
		// open call receives a null File.
		DocumentItem tag = (DocumentItem) task.getFilter();
		return NotificationReceiver.createNotificationIntent(task, tag, null);
	}
	
	protected CmisClientApp getApp() {
		return CmisClientApp.getInstance();
	}

	protected ServiceRegistry getStorage() {
		return getApp().getStatsManager();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Session session = getApp().getConfig();
		// Broadcasts that arrive with no active session are dropped.
		if (session != null && session.isActive()) {
			// When both extras are present, the job is cancelled first and the file is opened
			// afterwards.
			if (intent.hasExtra(NotificationReceiver.NOTIFICATION_DOWNLOAD_ID)) {
				// cancel the download
				if (session.getStorage().getDocumentCache() != null)
					session.getStorage().getDocumentCache().cancelById(intent.getIntExtra(
							NotificationReceiver.NOTIFICATION_DOWNLOAD_ID, -1));
			}
			if (intent.hasExtra(NotificationReceiver.NOTIFICATION_FILE_ID)) {
				CmisEntry entry = session.getStorage().findById(
						intent.getStringExtra(NotificationReceiver.NOTIFICATION_FILE_ID));
				// The instanceof test also rejects null; entries of other kinds are not opened.
				if (entry != null && entry instanceof DocumentItem) {
					Serializable serial = intent.getSerializableExtra(NotificationReceiver.NOTIFICATION_FILE);
					EventLogger notify = getStorage().getNotificationAdapter();
					// The token frames the open call between a start and an end event; finally
					// logs the end and releases the token even when openFile throws.
					long token = Telemetry.logText(0, getStorage().getCurrentUser());
					try {
						notify.logWithArgs(token, 1001L, (byte) 50, (byte) 1, entry.getId2());
						// open the file as requested by the user
						session.openFile((File) serial, (DocumentItem) entry, false, false, token);
					} finally {
						notify.log(token, 1001L, (byte) 50, (byte) 2);
						Telemetry.end(token);
					}
				}
			}
		}
	}
}
