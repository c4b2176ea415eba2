/*
 * Builds and immediately posts the status notification for one synchronization request, or builds
 * an unposted summary for several synchronizations. The request constructor first derives the
 * shared fields: a title made of a timestamp plus a state description, a body text, an icon and a
 * when value. It then picks one of six show methods by testing interruption, error, pause,
 * auto-retry and retrying in that order. Each show method sets a click intent, and some also set a
 * dismiss broadcast, before posting through the controller's NotificationManager. The public
 * static describe and timestamp helpers use no instance state. Every post and every PendingIntent
 * uses the single id from getId, so a newer notification replaces the one already shown.
 */
package com.evnetia.android.cmis.client.notification;

import android.support.v4.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.DialogActivity;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.dialogs.SyncCancelDialog;
import com.evnetia.android.cmis.client.dialogs.SyncDialog;
import com.evnetia.android.cmis.client.dialogs.SynchronizationRetryDialog;

import java.text.MessageFormat;
import java.util.Date;

public class SyncNotification implements NotificationSource {

	/**
	 * May be null; every show method checks it and then posts nothing.
	 */
	final NotificationManager manager;
	/**
	 * Shared by the constructors and the show methods: the constructor sets the common fields
	 * first, and a show method adds intents, progress and flags before getNotification builds the
	 * result.
	 */
	final NotificationCompat.Builder builder;

	/**
	 * Common fields must be set on the builder before the state-specific show method runs, because
	 * that method calls notify at once and anything set afterwards would not appear.
	 */
	@SuppressWarnings("deprecation")
	public SyncNotification(NotificationController controller, SyncRequest request, CacheDirectory cacheDirectory) {
		Context context = controller.getContext();
		manager = controller.getNotificationManager();
		builder = new NotificationCompat.Builder(context);

		CharSequence date = getTimestampText(context, request);
		// getTimestampText returns null for running or interrupted requests; without this,
		// concatenating null would put the text "null" into the title.
		if (date == null) date = "";

		CharSequence status = describeSyncState(context, request, cacheDirectory, true);
		String contentTitle = "";
		if (date != null) contentTitle += date + " ";
		if (status != null) contentTitle += status;

		CharSequence contentText = describeSync(context, request);
		// The download icon and the request's elapsed value are used only while the request is
		// retrying or interrupted and has no exception. For example, retrying with no exception
		// gives stat_sys_download and when = getElapsed(). Every other case gets the done icon
		// stamped with the current time.
		int icon = ((request.isRetrying() || request.isInterrupted()) && request.getException() == null) ? android.R.drawable.stat_sys_download
				: android.R.drawable.stat_sys_download_done;
		long when = ((request.isRetrying() || request.isInterrupted()) && request.getException() == null) ? request.getElapsed() : System.currentTimeMillis();
		builder.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(icon).setColor(NotificationController.getNotificationColor()).setWhen(when);

		// Order matters: an interrupted request shows as started even if it also carries an
		// exception, and an exception outranks both pause and auto-retry.
		if (request.isInterrupted())
			showStartedNotification(context, request);
		else if (request.getException() != null)
			showFailedNotification(context, request);
		else if (request.isPaused())
			showOngoingNotification(context, request);
		else if (request.isAutoRetry()) {
			if (request.isRetrying())
				showProgressNotification(context, request);
			else
				showFinishedNotification(context, request, cacheDirectory);
		} else
			showIndeterminateNotification(context, request);
	}

	/**
	 * A silent request with an exception gets a bare failure text. Any other request gets its info
	 * entry's name inserted into one of four messages, chosen by the auto-retry, retrying, done,
	 * status and pause flags. A non-silent failing request therefore falls through to these normal
	 * messages. Only the retrying case appends connection counts: 2 active of 4 maximum gives "
	 * (2/4)".
	 */
	public static CharSequence describeSync(Context context, SyncRequest request) {
		CharSequence contentText;
		if (request.getException() != null && request.isSilent()) {
			contentText = context.getString(ResourceIds.StringResources.StrFailed);
		} else {
			if (!request.isAutoRetry()) {
				contentText = MessageFormat.format(context.getString(ResourceIds.StringResources.StrSynchronizationCaculatingSizeFor), request.getInfo()
						.getName());
			} else if (request.isRetrying()) {
				contentText = MessageFormat.format(context.getString(ResourceIds.StringResources.StrSynchronizationOf), request.getInfo().getName())
						+ " (" + request.getActiveConnections() + "/" + request.getMaxConnections() + ")";
			} else if (!request.isDone() && request.getStatus() > 0 && !request.isPaused()) {
				contentText = MessageFormat.format(context.getString(ResourceIds.StringResources.StrSynchronizationStartFor), request.getInfo().getName());
			} else {
				contentText = MessageFormat.format(context.getString(ResourceIds.StringResources.StrSynchronizationOf), request.getInfo().getName());
			}
		}
		return contentText;
	}

	/**
	 * Fills the message's placeholders in order with the entry name, the queued count, the active
	 * connections and the total size formatted by FileUtils.formatSize. The counts are passed as
	 * strings so MessageFormat does not apply locale grouping; 1000 stays "1000" rather than
	 * "1,000".
	 */
	private static CharSequence formatWithCounts(Context context, SyncRequest request, int messageId, CmisEntry item) {
		return MessageFormat.format(context.getString(messageId), item.getName(), String.valueOf(request.getQueuedCount()), String.valueOf(request
				.getActiveConnections()), FileUtils.formatSize(request.getTotalSize(), 1));
	}

	/**
	 * Returns an empty string for a null request. Otherwise the checks run in order: interrupted
	 * gives the cancelling text, then an exception gives the alert message, then paused, then the
	 * auto-retry states, then the size-calculation states. includeName chooses between the full
	 * counted summary and a short form. For a non-auto-retry request, the short form is the filter
	 * entry's name while retrying and the calculating-files text otherwise.
	 */
	public static CharSequence describeSyncState(Context context, SyncRequest request, CacheDirectory cacheDirectory, boolean includeName) {
		CharSequence contentTitle = "";
		if (request != null) {
			if (request.isInterrupted()) {
				contentTitle = context.getString(ResourceIds.StringResources.StrCancelling);
			} else {
				if (request.getException() != null) {
					Alert alert = new Alert(Alert.ErrorKind.File_Loading, request.getException());
					// When the alert maps to the offline-mode message but the unwrapped
					// HttpException is not flagged as an offline error, reportError is called on
					// the request. Describing the state is therefore not free of side effects. The
					// alert is then rebuilt from whatever getException returns afterwards.
					if (alert.getCode() == ResourceIds.StringResources.StrErrCannotLoadInOfflineMode) {
						Throwable cause = request.getException() instanceof RepositoryException ? ((RepositoryException) request.getException())
								.getCause() : request.getException();
						if (cause instanceof HttpException && !((HttpException) cause).isOfflineError()) {
							// report the error again with code 1001 and rebuild the alert from it
							HttpException offlineEx = new HttpException(1001, ((HttpException) cause).getUrl(),
									((HttpException) cause).getResponse(), ((HttpException) cause).getMessage(), ((HttpException) cause).getElapsedMs(), null);
							request.reportError(offlineEx);
							alert = new Alert(Alert.ErrorKind.File_Loading, request.getException());
						}
					}
					contentTitle = alert.getMessage(context);
				} else if (request.isPaused()) {
					contentTitle = MessageFormat.format(context.getString(ResourceIds.StringResources.StrSynchronizationFinished), request.getInfo().getName());
				} else if (request.isAutoRetry()) {
					if (request.isRetrying()) {
						CmisEntry item = request.getFilter();
						// While an auto-retry request is retrying, a DocumentItem filter is shown
						// as "name (name2)". Any other filter, including none, leaves the title
						// empty.
						if (item != null && item instanceof DocumentItem) {
							contentTitle = item.getName() + " (" + ((DocumentItem) item).getName2() + ")";
						} else {
							contentTitle = "";
						}
					} else if (request.isDone() && request.getStatus() <= 0) {
						contentTitle = MessageFormat.format(context.getString(ResourceIds.StringResources.StrSynchronizationAlreadyFinished), request.getInfo()
								.getName());
					} else if (cacheDirectory != null && cacheDirectory.getMaxSize() < request.getTotalSize()) {
						contentTitle = MessageFormat.format(context.getString(ResourceIds.StringResources.StrErrNotEnoughDiscSpaceForSynchronization), request
								.getInfo().getName());
					} else {
						contentTitle = includeName ? formatWithCounts(context, request, ResourceIds.StringResources.StrSynchronizationSummary,
								request.getInfo()) : "";
					}
				} else {
					if (request.isRetrying()) {
						if (includeName) {
							// Uses the filter entry when one is set, otherwise the request's info
							// entry.
							contentTitle = formatWithCounts(context, request, ResourceIds.StringResources.StrSynchronizationCalculatedSizeFor,
									request.getFilter() != null ? request.getFilter() : request.getInfo());
						} else {
							CmisEntry item = request.getFilter();
							contentTitle = item == null ? "" : item instanceof DocumentItem ? item.getName() + " (" + ((DocumentItem) item).getName2() + ")" : item
									.getName();
						}
					} else {
						contentTitle = includeName ? formatWithCounts(context, request, ResourceIds.StringResources.StrSynchronizationCalculatedSizeFor,
								request.getFilter() != null ? request.getFilter() : request.getInfo()) : context
								.getString(ResourceIds.StringResources.StrCalculatingFiles);
					}
				}
			}
		}
		return contentTitle;
	}

	/**
	 * Sets the click target from completion. A done request with status 0 or below opens the entry
	 * in MainActivity and auto-cancels. So does a done request whose total size exceeds the cache
	 * maximum. Every other case opens a dialog and stays after a tap. Swiping the notification
	 * away fires the delete broadcast for this request. The small icon set here overrides the
	 * constructor's icon with the done icon.
	 */
	@SuppressWarnings("deprecation")
	private void showFinishedNotification(Context context, SyncRequest request, CacheDirectory cacheDirectory) {
		if (manager != null && builder != null) {
			PendingIntent contentIntent = null;
			boolean autoCancel = true;

			if (request.isDone()) {
				if (request.getStatus() <= 0) {
					contentIntent = createMainIntent(context, request);
					autoCancel = true;
				} else {
					if (cacheDirectory != null && cacheDirectory.getMaxSize() < request.getTotalSize()) {
						contentIntent = createMainIntent(context, request);
						autoCancel = true;
					} else {
						contentIntent = createDialogIntent(context, request);
						autoCancel = false;
					}
				}
			} else {
				contentIntent = createDialogIntent(context, request);
				autoCancel = false;
			}

			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, getId(), NotificationReceiver.createDeleteIntent(request),
					PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setAutoCancel(autoCancel).setContentIntent(contentIntent).setDeleteIntent(deleteIntent).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setColor(NotificationController.getNotificationColor());
			manager.notify(getId(), getNotification());
		}
	}

	/**
	 * Uses the current time, not a time stored in the request. It applies only to settled states:
	 * an exception, paused, or auto-retry but not retrying. Interrupted and running requests get
	 * null, which the constructor turns into an empty prefix.
	 */
	public static CharSequence getTimestampText(Context context, SyncRequest request) {
		CharSequence text = null;
		if (!request.isInterrupted() && (request.getException() != null || request.isPaused() || (request.isAutoRetry() && !request.isRetrying())))
			text = DateFormats.formatDateTimeShort(context, new Date());
		return text;
	}

	/**
	 * Handles an interrupted request. The notification is marked ongoing, has no progress bar, and
	 * a tap opens the entry in MainActivity. No delete intent is set.
	 */
	@SuppressWarnings("deprecation")
	private void showStartedNotification(Context context, SyncRequest request) {
		if (manager != null && builder != null) {
			PendingIntent contentIntent = createMainIntent(context, request);
			builder.setContentIntent(contentIntent).setOngoing(true).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download).setColor(NotificationController.getNotificationColor());
			manager.notify(getId(), getNotification());
		}
	}

	/**
	 * A tap opens the retry dialog through DialogActivity. Auto-cancel is not set here, so the
	 * builder's default applies. Dismissing the notification sends the request's delete broadcast.
	 */
	@SuppressWarnings("deprecation")
	private void showFailedNotification(Context context, SyncRequest request) {
		if (manager != null && builder != null) {
			Intent intent = DialogActivity.newDialogIntent(context, new SynchronizationRetryDialog(request));
			intent.setAction(Intent.ACTION_VIEW);
			PendingIntent contentIntent = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, getId(), NotificationReceiver.createDeleteIntent(request),
					PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(contentIntent).setDeleteIntent(deleteIntent).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setColor(NotificationController.getNotificationColor());
			manager.notify(getId(), getNotification());
		}
	}

	/**
	 * Handles a paused request. It is not marked ongoing, so it can be swiped away, which fires
	 * the delete broadcast. A tap opens the entry in MainActivity and cancels the notification.
	 */
	@SuppressWarnings("deprecation")
	private void showOngoingNotification(Context context, SyncRequest request) {
		if (manager != null && builder != null) {
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, getId(), NotificationReceiver.createDeleteIntent(request),
					PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent contentIntent = createMainIntent(context, request);
			builder.setAutoCancel(true).setContentIntent(contentIntent).setDeleteIntent(deleteIntent).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setColor(NotificationController.getNotificationColor());
			manager.notify(getId(), getNotification());
		}
	}

	/**
	 * Treats getSize as a percentage against a fixed maximum of 100: 37 shows "37%" and a bar at
	 * 37. Only the bar value is clamped, so a negative value still appears in the text while the
	 * bar stays at 0.
	 */
	@SuppressWarnings("deprecation")
	private void showProgressNotification(Context context, SyncRequest request) {
		if (manager != null && builder != null) {
			int current = request.getSize();

			CharSequence contentInfo = String.valueOf(current) + "%";
			PendingIntent contentIntent = createDialogIntent(context, request);

			builder.setContentInfo(contentInfo).setContentIntent(contentIntent).setOngoing(true).setProgress(100, current > 0 ? current : 0, false).setSmallIcon(android.R.drawable.stat_sys_download)
					.setColor(NotificationController.getNotificationColor());
			manager.notify(getId(), getNotification());
		}
	}

	@SuppressWarnings("deprecation")
	private void showIndeterminateNotification(Context context, SyncRequest request) {
		if (manager != null && builder != null) {
			PendingIntent contentIntent = createDialogIntent(context, request);
			builder.setContentIntent(contentIntent).setOngoing(true).setProgress(0, 0, true).setSmallIcon(android.R.drawable.stat_sys_download).setColor(NotificationController.getNotificationColor());
			manager.notify(getId(), getNotification());
		}
	}

	/**
	 * Uses getId as the request code with FLAG_UPDATE_CURRENT, so a later intent to the same
	 * activity replaces the extras of the existing PendingIntent instead of leaving stale ones.
	 */
	private PendingIntent createMainIntent(Context context, SyncRequest request) {
		Intent intent = MainActivity.newFileIntent(context, request.getInfo());
		intent.setAction(Intent.ACTION_VIEW);
		return PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createDialogIntent(Context context, SyncRequest request) {
		// A done request opens the cancel dialog; a request that is not done opens the sync
		// dialog.
		Intent intent = DialogActivity.newDialogIntent(context, request.isDone() ? new SyncCancelDialog(request) : new SyncDialog(request));
		intent.setAction(Intent.ACTION_VIEW);
		return PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * One fixed id for every SyncNotification, so posting any request's notification replaces the
	 * one currently shown for another request.
	 */
	@Override
	public int getId() {
		return 12;
	}

	/**
	 * Uses the deprecated getNotification call before Jelly Bean and build from Jelly Bean on.
	 * Returns null only when the builder is null.
	 */
	@Override
	public Notification getNotification() {
		Notification notification = null;
		if (builder != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				notification = builder.getNotification();
			else
				notification = builder.build();
		}
		return notification;
	}

	/**
	 * Summary for several synchronizations: count fills both the title and the text. The icon
	 * shows download while countDirectory(true) is positive, and a tap opens MainActivity's
	 * fragment intent. The notification is ongoing and is not posted by this constructor.
	 */
	public SyncNotification(NotificationController controller, TransferManager transferManager, int count) {
		Context context = controller.getContext();
		manager = controller.getNotificationManager();
		builder = new NotificationCompat.Builder(context);

		String title = MessageFormat.format(context.getString(ResourceIds.StringResources.StrCountActiveSynchronizations), String.valueOf(count));
		String description = MessageFormat.format(context.getString(ResourceIds.StringResources.StrCountSynchronizations), String.valueOf(count));
		int icon = transferManager.countDirectory(true) > 0 ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done;
		long when = System.currentTimeMillis();

		Intent oIntent = MainActivity.newFragmentIntent(context).setAction(Intent.ACTION_VIEW);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, getId(), oIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingIntent).setContentTitle(title).setContentText(description).setOngoing(true).setProgress(0, 0, false).setSmallIcon(icon).setColor(NotificationController.getNotificationColor()).setWhen(when);
	}
}
