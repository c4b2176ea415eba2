/*
 * Keeps the app's status-bar notifications in step with transfers, web-service replies and session
 * lifecycle events. Each callback recounts what is still pending and either cancels a fixed id (10
 * downloads, 11 uploads, 12 sync requests, 13 invitations) or posts a NotificationSource: a
 * detailed notification when exactly one item is left, a summary with the count otherwise. All
 * posting goes through postNotification and the one NotificationManager fetched at construction,
 * so a newer notification replaces an older one with the same id. Transfer callbacks arrive only
 * after onOpenedDelayed registers the controller with the document cache; onFailed removes it
 * again.
 */
package com.evnetia.android.cmis.client.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.task.TransferObserver;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.messages.InvitationList;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.teamroom.TeamRoom;

import java.util.Map;

public class NotificationController implements TransferObserver, ResultListener, JobListener {
	private final NotificationManager notificationManager;
	private final Map<String, ViewUtils.TextStyle> statusBarFields;
	private static final Log2 logger = Log2.getLogger(NotificationController.class);

	/**
	 * Each new controller registers its own NotificationReceiver on the application, so creating a
	 * second instance registers a second receiver.
	 */
	public NotificationController() {
		notificationManager = (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);

		statusBarFields = ViewUtils.inflateNamedViews(getApp(),
				"com.android.internal", //$NON-NLS-1$
				"status_bar_latest_event_content",
				"title", "text"); //$NON-NLS-1$

		// register for the notification receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getApp().registerReceiver(new NotificationReceiver(), NotificationReceiver.getNotificationFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		else
			getApp().registerReceiver(new NotificationReceiver(), NotificationReceiver.getNotificationFilter());
	}

	/**
	 * onClosed passes (canceled, upload) and onStarted passes (!resumed, false), so a start never
	 * cancels and a fresh start with pending invitations reposts them. One invitation gets the
	 * entry form and more get the summary. None leaves any existing notification in place.
	 */
	private void refreshNotification(Session session, boolean finished, boolean success) {
		TeamRoom teamRoom = session.getTeamRoom();
		if (teamRoom != null) {
			if (finished && success) {
				notificationManager.cancel(13);
			} else
			if (!teamRoom.hasNoInvitations()) {
				if (teamRoom.getListenerCount() == 1)
					postNotification(new InvitationNotification(this, teamRoom.getFirst()));
				else
					postNotification(new InvitationNotification(this, teamRoom));
			}
		}
	}
	
	/**
	 * Static so notification classes can color themselves without a controller reference; the
	 * color comes from the app singleton's resources.
	 */
	protected static int getNotificationColor() {
		return CmisClientApp.getInstance().getResources().getColor(ResourceIds.ColorResources.Blue1);
	}

	/**
	 * Notifications receive the application context, so their intents and pending intents hold no
	 * activity.
	 */
	protected Context getContext() {
		return getApp().getApplicationContext();
	}

	public void cancelNotification(int notificationId) {
		notificationManager.cancel(notificationId);
	}

	// --- from TransferObserver ---

	@Override
	public void onDirectoryChanged(TransferManager directory, SyncRequest request) {
		Session session = getApp().getConfig();
		// Without a session or a request nothing changes, and an existing sync notification stays
		// as it was.
		if (request != null && session != null) {
			int count = directory.countDirectory(false);
			// A cancelled request is replaced by what remains: 0 cancels id 12, 1 shows the first
			// remaining directory, more show a summary. A live request is shown alone when it is
			// the only one or paused; otherwise, with three requests, a summary with count 3
			// updates id 12.
			if (request.isCancelled()) {
				if (count == 0)
					notificationManager.cancel(12);
				else
				if (count == 1)
					postNotification(new SyncNotification(this, directory.findFirstDirectory(),
							session.getOptions()));
				else
					// this updates the current notification
					postNotification(new SyncNotification(this, directory, count));
			} else
			// a request that just finished is announced by its own notification, though a finished one is still listed
			if (count == 1 || request.isPaused())
				postNotification(new SyncNotification(this, request, session.getOptions()));
			else
				postNotification(new SyncNotification(this, directory, count));
		}
	}

	@Override
	public void onTaskChanged(TransferManager directory, Task task) {
		// Local tasks are uploads, counted with countIdle and shown under id 11; other tasks are
		// downloads, counted with countQueued under id 10. The cancelled branch and the update
		// branch both use this split.
		if (task != null) {
			// After a cancel the counts cover only the tasks left, so the notification falls back
			// to the next task or to the summary.
			if (task.isCancelled()) {
				if (task.isLocal()) {
					// update upload count
					int count = directory.countIdle(false);
					if (count == 0) // no upload anymore
						notificationManager.cancel(11);
					else
					if (count == 1) // only one upload left
						postNotification(
								new UploadNotification(this, directory.findNextRunnable()));
					else
						// this updates the current notification
						postNotification(new UploadNotification(this, directory, count));
				} else {
					// update download count
					int count = directory.countQueued(false);
					if (count == 0) // no download anymore
						notificationManager.cancel(10);
					else
					if (count == 1) // only one download left
						postNotification(
								new TransferNotification(this, directory.findNextQueued()));
					else
						// this updates the current notification
						postNotification(new TransferNotification(this, directory, count));
				}
			} else
			if (task.isRetryable() || task.getState() < 0) {
				// Tasks that are retryable or in a negative state leave the notification
				// untouched, so the last shown text stays until a later change.
				return;
			} else {
				if (task.isLocal()) {
					// update upload count
					int count = directory.countIdle(false);
					if (count == 1)
						postNotification(
								new UploadNotification(this, task));
					else
						// this updates the current notification
						postNotification(new UploadNotification(this, directory, count));
				} else {
					// update download count
					int count = directory.countQueued(false);
					if (count == 1)
						postNotification(
								new TransferNotification(this, task));
					else
						// this updates the current notification
						postNotification(new TransferNotification(this, directory, count));
				}
			}
		}
	}

	// --- from ResultListener ---

	@Override
	public void onResult(RequestEvent event) {
		// The exact-class test guards the cast below; a null event or any other kind of request is
		// ignored.
		if (event != null && event.getRequestKind() != null &&
			event.getRequestKind().getClass() == RequestEvent.RequestType.class) {
			switch ((RequestEvent.RequestType) event.getRequestKind()) {
			case RequestInvitation:
				// Invitation fetches notify only when a session exists, is not suspended and the
				// result is cached. An empty list posts nothing and does not cancel id 13.
				if (getApp().getConfig() != null && !getApp().getConfig().isSuspended() &&
					event.isCached()) { // event must be cached
					if (event.getSource() instanceof InvitationList) {
						InvitationList list = ((InvitationList) event.getSource());
						// only display notification if invitations are pending
						if (!list.hasNoInvitations()) {
							if (list.getListenerCount() == 1)
								postNotification(new InvitationNotification(this, list.getFirst()));
							else
								postNotification(new InvitationNotification(this, list));
						}
					}
				}
				break;
			case AnswerInvitation:
				// An answered invitation clears id 13 when the list is empty, or otherwise reposts
				// with the remaining count, whether or not the result was cached.
				if (event.getSource() instanceof InvitationList) {
					InvitationList list = ((InvitationList) event.getSource());
					// no invitations left
					if (list.hasNoInvitations()) {
						notificationManager.cancel(13);
					} else
					if (list.getListenerCount() == 1)
						postNotification(new InvitationNotification(this, list.getFirst()));
					else
						postNotification(new InvitationNotification(this, list));
				}
				// reload the storage with a delay when offline
				Session session = getApp().getConfig();
				if (event.isCached() && session != null && session.getStorage() != null) {
					EventLogger notify = getStorage().getNotificationAdapter();
					// The token must stay open until the job is built, because ReloadStorageJob
					// copies its bytes in the constructor. The finally block then logs the closing
					// event and ends the token, even if scheduling throws.
					long token = Telemetry.logText(0, getStorage().getCurrentUser());
					try {
						notify.logWithArgs(token, 1000L, (byte) 50, (byte) 1);
						// reload storage in 3 seconds
						session.schedule(new ReloadStorageJob(session.getStorage(), token), 3000L, token);
					} finally {
						notify.log(token, 1000L, (byte) 50, (byte) 2);
						Telemetry.end(token);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	// --- from JobListener ---

	@Override
	public void onOpened(Session config, CmisStorage storage) {
		// nothing to do
	}

	@Override
	public void onOpenedDelayed(Session config, CmisStorage storage, long token) {
		// Registering here is what makes onDirectoryChanged and onTaskChanged fire for this
		// session's cache; without a cache the controller stays unregistered.
		if (storage.getDocumentCache() != null) {
			storage.getDocumentCache().addObserver(this);
		}
	}

	@Override
	public void onSaved(Session config, CmisStorage storage, String path, long token) {
		// nothing to do
	}

	@Override
	public void onClosed(Session config, CmisStorage storage, boolean canceled, boolean upload, long token) {
		// A close that was both cancelled and an upload clears the invitation notification; any
		// other close refreshes it.
		refreshNotification(config, canceled, upload);
	}
	
	@Override
	public void onMailed(Session config, CloudServices.CloudService server, long token) {
		// nothing to do
	}

	@Override
	public void onStarted(Session config, boolean resumed) {
		refreshNotification(config, !resumed, false);
	}

	@Override
	public void onSent(Session config, CloudServices.CloudService server, long token) {
		// nothing to do
	}

	@Override
	public void onCancelled(Session config, boolean active) {
		// nothing to do
	}

	/**
	 * The source's id decides which existing notification is replaced; the Notification is built
	 * afresh on each post.
	 */
	public void postNotification(NotificationSource source) {
		// post notification
		notificationManager.notify(source.getId(), source.getNotification());
	}

	public void cancelAll() {
		notificationManager.cancelAll();
	}

	@Override
	public void onFailed(Session config, CmisStorage storage) {
		// Clears every notification of the app, including the permission notification under id 14,
		// then stops observing the cache until a later onOpenedDelayed.
		cancelAll();
		if (storage != null && storage.getDocumentCache() != null) {
			storage.getDocumentCache().removeObserver(this);
		}
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	protected CmisClientApp getApp() {
		return CmisClientApp.getInstance();
	}

	protected ServiceRegistry getStorage() {
		return getApp().getStatsManager();
	}

	/**
	 * Scheduled after an invitation answer to refresh the storage. It keeps the telemetry token as
	 * bytes because the caller ends the original token right after scheduling.
	 */
	private static class ReloadStorageJob extends ClientJob {

		private final CmisStorage storage;
		protected final byte[] token;

		protected ReloadStorageJob(CmisStorage storage, long token) {
			super("ReloadStorageJob");
			this.storage = storage;
			this.token = Telemetry.getInstance().readBytes(token);
		}

		@Override
		public boolean execute() {
			// A failure in the base job is swallowed so the refresh below still runs.
			try {
				// execute the base class
				super.execute();
			} catch (Exception bex) {
				// ignored
			}
			// Only a storage that is not destroyed and is ready is refreshed; otherwise the job
			// ends without work.
			if (!storage.isDestroyed() && storage.isReady()) {
				long ltoken = Telemetry.getInstance().logBytes(0, token);
				// refresh storage if it is open and not closing
				try {
					storage.refreshIfActive(storage, null, true, ltoken, null);
				} catch (Exception ex) {
					// Refresh errors are dropped and the job still reports true, the same as
					// success; the finally block ends the derived token either way.
					return true;
				} finally {
					Telemetry.getInstance().end(ltoken);
				}
			}
			return true;
		}
	}
}
