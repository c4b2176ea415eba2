/*
 * Scans a directory chosen through the storage access framework and shows its running directory
 * count, file count and size before an upload is started. The scan is a PageLoader kept as a
 * pending task in the session's transfer manager. When the dialog is rebuilt or shown,
 * getOrCreateSyncTask finds that task again by cacheId instead of starting another. The loader
 * reports through onProgress and onComplete, which move to the UI thread. The positive button is
 * wired in onShow to the listener given through setPositiveClickListener, and it stays hidden
 * until the scan has finished.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.support.v4.provider.DocumentFile;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.task.PageLoader;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.ResourceIds;

import java.text.MessageFormat;

public class UploadDirectoryDialog extends BaseDialog implements PageLoader.LoadCallback {

	/**
	 * Set from the tree document's name by getOrCreateSyncTask and used in both subtitle texts.
	 */
	private String directoryName;

	/**
	 * Id of the pending PageLoader in the transfer manager. A stored id is looked up first, and a
	 * newly created task's id is written back here.
	 */
	private int cacheId;

	/**
	 * View references are transient and rebound in buildDialog; cacheId is not transient, so it
	 * outlives the views.
	 */
	private transient TextView subtitleView = null;

	private transient TextView actionView = null;

	private transient TextView directoriesView = null;

	private transient TextView filesView = null;

	private transient TextView sizeView = null;

	private transient ProgressBar progressBar = null;

	/**
	 * Installed on the positive button in onShow, so it takes effect only if it is set before the
	 * dialog is shown.
	 */
	private transient View.OnClickListener positiveClickListener;

	private transient Button okButton = null;

	/**
	 * Tree URI of the chosen directory, read each time a task is looked up or created.
	 */
	private final transient Uri uri;

	public UploadDirectoryDialog(final Uri uri) {
		super();
		this.uri = uri;
	}

	/**
	 * Returns null when the URI cannot be turned into a tree document, because failures from
	 * fromTreeUri are swallowed, or when there is no session or service. Callers treat null as
	 * nothing to show.
	 */
	private PageLoader getOrCreateSyncTask(Context ctx) {

		PageLoader newTask = null;

		Context context;
		// buildDialog passes its own context, but the app context is used when none is given.
		if (ctx == null) {
			context = getApp();
		} else {
			context = ctx;
		}

		DocumentFile directoryFile = null;

		try {
			directoryFile = DocumentFile.fromTreeUri(context, uri);
		} catch (Exception e) {
			// Ignored
		}

		if (directoryFile != null) {

			directoryName = directoryFile.getName();

			if (getSession() != null && getSession().getService() != null) {

				TransferManager manager = getSession().getService().getTransferManager();

				// A pending task with the stored id is reused, so rebuilding or reshowing the
				// dialog keeps the running scan and its counts.
				if (cacheId != -1 && manager != null) {
					newTask = getSession().getService().getTransferManager().findPendingTaskById(cacheId);
				}

				if (newTask == null) {

					// A new loader is started, registered as pending, and its id kept so that
					// later calls find it.
					newTask = new PageLoader(DocumentFile.fromTreeUri(context, uri), getSession().getService().getTransferManager());
					newTask.start2();
					getSession().getService().getTransferManager().addPendingTask(newTask);
					cacheId = newTask.getId();
				}
			}
		}

		return newTask;
	}

	@Override
	public void onComplete() {

		// Callbacks are forwarded to the activity's UI thread with runOnUiThread before any view
		// is touched.
		getManager().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// On completion the spinner and the action line are hidden, the subtitle switches
				// to the calculated text, and the OK button is revealed.
				ViewUtils.setVisibilitySafe(progressBar, View.INVISIBLE);
				ViewUtils.setVisibilitySafe(actionView, View.INVISIBLE);
				ViewUtils.setTextSafe(
						subtitleView,
						MessageFormat.format(getApp().getString(ResourceIds.StringResources.StrDirectoryUploadCalculatedSizeFor), directoryName));

				ViewUtils.setVisibilitySafe(okButton, View.VISIBLE);
			}
		});
	}

	public void setPositiveClickListener(final View.OnClickListener listener) {
		this.positiveClickListener = listener;
	}

	@Override
	public void onProgress(final String action, final int directories, final int files, final long size) {

		getManager().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Each count is turned into a String before formatting, so MessageFormat inserts
				// it as plain text without locale grouping; the size is first formatted by
				// FileUtils.formatSize with 1.
				ViewUtils.setTextSafe(directoriesView, MessageFormat.format(getApp().getString(ResourceIds.StringResources.StrCountDirectories), String.valueOf(directories)));
				ViewUtils.setTextSafe(filesView, MessageFormat.format(getApp().getString(ResourceIds.StringResources.StrCountFiles), String.valueOf(files)));
				ViewUtils.setTextSafe(sizeView, MessageFormat.format(getApp().getString(ResourceIds.StringResources.StrCountSize), String.valueOf(FileUtils.formatSize(size, 1))));
				ViewUtils.setTextSafe(actionView, action);
			}
		});
	}

	@Override
	protected Dialog buildDialog(Context context) {

		AlertDialog alertDialog = null;

		// When no task can be had, no dialog is built and null is returned.
		final PageLoader uploadTask = getOrCreateSyncTask(context);

		if (uploadTask != null) {

			/*
			 * Build the dialog
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			View content = LayoutInflater.from(context).inflate(ResourceIds.LayoutResources.dialog_sync, null, false);

			subtitleView = (TextView) content.findViewById(ResourceIds.ViewIdResources.tv_subtitle);
			actionView = (TextView) content.findViewById(ResourceIds.ViewIdResources.tv_action);
			directoriesView = (TextView) content.findViewById(ResourceIds.ViewIdResources.tv_directories);
			filesView = (TextView) content.findViewById(ResourceIds.ViewIdResources.tv_files);
			sizeView = (TextView) content.findViewById(ResourceIds.ViewIdResources.tv_size);
			progressBar = (ProgressBar) content.findViewById(ResourceIds.ViewIdResources.pb_loading);

			builder.setView(content);

			builder.setTitle(ResourceIds.StringResources.StrUploadDirectory);
			DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			};

			builder.setNegativeButton(ResourceIds.StringResources.StrCancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel stops the scan and drops it from the transfer manager, so the stored
					// cacheId no longer finds it and a later lookup starts a new scan.
					uploadTask.stop();
					getSession().getService().getTransferManager().dropPendingTask(uploadTask);
					dialog.dismiss();
				}
			});

			// A no-op for now; onShow replaces this handler with positiveClickListener.
			builder.setPositiveButton(ResourceIds.StringResources.StrStart, emptyClickListener);

			alertDialog = builder.create();

			ViewUtils.setTextSafe(subtitleView, MessageFormat.format(getApp().getString(ResourceIds.StringResources.StrSynchronizationCaculatingSizeFor), directoryName));

			// A scan that has already finished, for example when the dialog is rebuilt, has its
			// final counts and completion replayed at once. Otherwise this dialog registers as the
			// loader's callback.
			if (uploadTask.isLoaded()) {
				onProgress(uploadTask.getName(), uploadTask.getFolderCount(), uploadTask.getFileCount(), uploadTask.getTotalSize());
				onComplete();
			} else {
				uploadTask.setCallback(this);
			}
		}

		return alertDialog;
	}

	@Override
	public void reattach(DialogManager dialogManager) {
		super.reattach(dialogManager);
	}

	@Override
	public boolean isRetainable() {
		return false;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	public int getCacheId() {
		return cacheId;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {

		if (dialogInterface != null) {

			// Calls getOrCreateSyncTask again, which finds the task created in buildDialog through
			// cacheId. If no task can be had, the dialog closes itself.
			PageLoader uploadTask = getOrCreateSyncTask(getManager().getActivity());

			if (uploadTask != null) {

				// The positive button exists only once the dialog is shown, which is why it is
				// fetched here rather than in buildDialog.
				okButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setOnClickListener(positiveClickListener);

				// Only an unfinished scan hides the button, and onComplete shows it later; a
				// finished scan leaves it visible.
				if (!uploadTask.isLoaded()) {
					ViewUtils.setVisibilitySafe(okButton, View.GONE);
				}
			} else {
				close();
			}

		}

		super.onShow(dialogInterface);
	}
}
