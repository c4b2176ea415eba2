/*
 * Presents one SyncRequest, shows its progress and lets the user start it. buildDialog inflates
 * the views and registers the dialog as an observer of the storage's document cache.
 * onDirectoryChanged then reacts only to its own request: it closes the dialog once the request is
 * interrupted or paused, and otherwise posts the dialog to the manager's handler so run refreshes
 * the views. The transient fields are rebuilt in stages: views in buildDialog, buttons in onShow
 * and the request in reattach by entryId, while dialogShown limits refreshes to the time between
 * onShow and a dismiss or hide.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.task.TransferObserver;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.notification.SyncNotification;

import java.text.MessageFormat;

public class SyncDialog extends BaseDialog implements TransferObserver, Runnable {
	private transient SyncRequest syncEntry = null;
	private transient TextView subtitleView = null;
	private transient TextView actionView = null;
	private transient TextView directoriesView = null;
	private transient TextView filesView = null;
	private transient TextView sizeView = null;
	private transient ProgressBar progressBar = null;
	private transient Button okButton = null;
	private transient Button cancelButton = null;
	private boolean dialogShown = false;
	/**
	 * Set by the Cancel button before cancel(), so onCancel can tell that button apart from other
	 * ways of cancelling.
	 */
	private boolean cancelRequested = false;

	/**
	 * Kept because syncEntry is transient; reattach looks the request up again by this id.
	 */
	private final int entryId;

	/**
	 * Matches a SyncDialog by the request it currently holds: equals is true only when the
	 * dialog's syncEntry is non-null and equals the key's request, so a restored dialog whose
	 * reattach found no request never matches.
	 */
	public static class SummarizeDialogKey {
		private final SyncRequest request;

		public SummarizeDialogKey(SyncRequest request) {
			this.request = request;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof SyncDialog && (((SyncDialog) obj).syncEntry != null) && (((SyncDialog) obj).syncEntry.equals(request));
		}
	}

	/**
	 * getId is read straight away, so request must be non-null.
	 */
	public SyncDialog(SyncRequest request) {
		super();
		syncEntry = request;
		entryId = request.getId();
	}

	/**
	 * Starts nothing itself: it detaches this dialog from the cache's observers when a storage and
	 * cache exist, then closes it.
	 */
	private void startSyncOrFinish() {
		CmisStorage storage = getSession().getStorage();
		if ((storage != null) && (storage.getDocumentCache() != null)) {
			storage.getDocumentCache().removeObserver(SyncDialog.this);
		}
		this.close();
	}

	private void refreshViews() {
		// Does nothing without a request or while the dialog is not shown, since the views and
		// buttons may not exist yet.
		if ((syncEntry != null) && (dialogShown == true)) {
			boolean enableProgress;
			String action;
			ViewUtils.setTextSafe(subtitleView, SyncNotification.describeSync(getApp(), syncEntry).toString());
			if (syncEntry != null) {
				CacheDirectory cacheDir = getSession().getCacheDirectory();
				action = SyncNotification.describeSyncState(getApp(), syncEntry, cacheDir, false).toString();
				enableProgress = false;
				// The branches are checked in order, so an interrupted request with an exception
				// takes only the first. Example: an auto-retry request that is neither retrying
				// nor done, with a cache maximum of 100 MB and a total of 150 MB, disables
				// cancelButton and leaves the progress bar hidden.
				if (syncEntry.isInterrupted()) {
					ViewUtils.setEnabledIfChanged(cancelButton, false);
					ViewUtils.setTextSafe(okButton, getApp().getString(StringResources.StrOK));
				} else if (syncEntry.getException() != null) {
					ViewUtils.setVisibleOrGone(cancelButton, false);
					// With an exception, okButton's text changes only for a silent request.
					if (syncEntry.isSilent()) {
						ViewUtils.setTextSafe(okButton, getApp().getString(StringResources.StrOK));
					}
				} else if (syncEntry.isPaused()) {
					ViewUtils.setVisibleOrGone(cancelButton, false);
					ViewUtils.setTextSafe(okButton, getApp().getString(StringResources.StrOK));
				} else if (syncEntry.isAutoRetry()) {
					if (syncEntry.isRetrying()) {
						enableProgress = true;
					} else {
						// A done request with status 0 or below hides cancelButton and relabels
						// okButton.
						if (syncEntry.isDone() && syncEntry.getStatus() <= 0) {
							ViewUtils.setVisibleOrGone(cancelButton, false);
							ViewUtils.setTextSafe(okButton, getApp().getString(StringResources.StrOK));
						} else if (cacheDir != null && cacheDir.getMaxSize() < syncEntry.getTotalSize()) {
							// not enough free space for the synchronization
							ViewUtils.setEnabledIfChanged(cancelButton, false);
						}
					}
				} else {
					enableProgress = true;
				}
				ViewUtils.setTextSafe(actionView, action);
				ViewUtils.setVisibleOrGone(progressBar, enableProgress);
				// The directories line shows getQueuedCount and the files line
				// getActiveConnections, each turned into a string and passed through
				// MessageFormat.
				ViewUtils.setTextSafe(directoriesView,
						MessageFormat.format(getApp().getString(StringResources.StrCountDirectories), String.valueOf(syncEntry.getQueuedCount())));
				ViewUtils.setTextSafe(filesView, MessageFormat.format(getApp().getString(StringResources.StrCountFiles), String.valueOf(syncEntry.getActiveConnections())));
				// The size line appears only for a positive total, formatted by
				// FileUtils.formatSize with the argument 1.
				if (syncEntry.getTotalSize() > 0) {
					ViewUtils.setVisibleOrGone(sizeView, true);
					ViewUtils.setTextSafe(sizeView, MessageFormat.format(getApp().getString(StringResources.StrCountSize),
							String.valueOf(FileUtils.formatSize(syncEntry.getTotalSize(), 1))));
				} else {
					ViewUtils.setVisibleOrGone(sizeView, false);
				}
			}
		}
	}

	@Override
	public void onDirectoryChanged(TransferManager manager, SyncRequest request) {
		// Callbacks for other requests are ignored.
		if (syncEntry != null && syncEntry.equals(request)) {
			if (request.isInterrupted() || request.isPaused()) {
				startSyncOrFinish();
			} else {
				// Posting to the manager's handler runs refreshViews through run() on that
				// handler's thread; with no manager the update is dropped.
				if (getManager() != null) {
					getManager().getHandler().post(SyncDialog.this);
				}
			}
		}
	}

	@Override
	public void onTaskChanged(TransferManager manager, Task task) {
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog buildDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(LayoutResources.dialog_sync, null, false);
		subtitleView = (TextView) layout.findViewById(ViewIdResources.tv_subtitle);
		actionView = (TextView) layout.findViewById(ViewIdResources.tv_action);
		directoriesView = (TextView) layout.findViewById(ViewIdResources.tv_directories);
		filesView = (TextView) layout.findViewById(ViewIdResources.tv_files);
		sizeView = (TextView) layout.findViewById(ViewIdResources.tv_size);
		progressBar = (ProgressBar) layout.findViewById(ViewIdResources.pb_loading);

		builder.setView(layout);
		builder.setTitle(StringResources.StrSynchronization);
		builder.setNegativeButton(StringResources.StrCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Setting the flag first lets onCancel, which cancel() triggers, take the path for
				// the Cancel button.
				cancelRequested = true;
				dialog.cancel();
			}
		});

		builder.setPositiveButton(StringResources.StrStart, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only an active request that is not silent is executed; otherwise the press just
				// lets the dialog dismiss.
				if (syncEntry != null && !syncEntry.isInterrupted() && !syncEntry.isSilent() && !syncEntry.isPaused()) {
					syncEntry.addMessage("SynchronizeEntry");
					try {
						// Exceptions from execute are shown to the user; the dialog closes either way.
						syncEntry.execute(true);
					} catch (Exception ex) {
						Toast.makeText(getApp(), ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString(), Toast.LENGTH_LONG).show();
					}
					// Runs after execute whether it succeeded or threw, detaching the observer and
					// closing the dialog.
					startSyncOrFinish();
				}
			}
		});

		AlertDialog dialog = builder.create();

		// The observer is added only when storage and cache exist; startSyncOrFinish removes it
		// under the same checks.
		CmisStorage storage = getSession().getStorage();
		if ((storage != null) && (storage.getDocumentCache() != null)) {
			storage.getDocumentCache().addObserver(this);
		}
		return dialog;
	}

	@Override
	public void reattach(DialogManager host) {
		super.reattach(host);
		
		// Looks the request up again by entryId through the host application's config; if storage
		// or cache is missing, syncEntry stays as it was, null after a restore, and refreshViews
		// then shows nothing.
		if (((CmisClientApp) host.getApplication()).getConfig().getStorage() != null) {
			CmisStorage storage = ((CmisClientApp) host.getApplication()).getConfig().getStorage();
			if (storage.getDocumentCache() != null) {
				syncEntry = storage.getDocumentCache().findDirectoryTaskById(entryId);
			}
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// An active request reached through any other way of cancelling only hides the dialog:
		// dialogShown becomes false, the request is marked not visible, and the method returns
		// without closing or detaching. With the Cancel button's flag set, the request's start()
		// is called and the dialog then closes.
		if (syncEntry != null && !syncEntry.isInterrupted() && !syncEntry.isPaused()) {
			if (cancelRequested == false) {
				dialogShown = false;
				syncEntry.setVisible(dialogShown);
				return;
			} else {
				syncEntry.start();
			}
		}
		startSyncOrFinish();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dialogShown = false;
		super.onDismiss(dialog);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (dialog != null) {
			// Buttons exist only once the dialog is shown, so they are read here: the positive
			// button goes to cancelButton and the negative one to okButton.
			cancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
			dialogShown = true;
			refreshViews();
			// A request that is already interrupted or paused closes the dialog right after the
			// first refresh.
			if (syncEntry != null && (syncEntry.isInterrupted() || syncEntry.isPaused())) {
				startSyncOrFinish();
			}
		}
		super.onShow(dialog);
	}
	
	/**
	 * Runnable entry that onDirectoryChanged posts to the handler.
	 */
	@Override
	public void run() {
		refreshViews();
	}
}
