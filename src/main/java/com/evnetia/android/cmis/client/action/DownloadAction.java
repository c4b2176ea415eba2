/*
 * Downloads a document's content through DocumentItem.loadTask inside a telemetry trace. It can
 * run as a menu action with this object as listener, or synchronously through fetchFile for a
 * caller holding a URI and a cancellation signal. Encrypted entries first get a CryptoService
 * request from the session. Failed loadFile events reach onEvent and are reported as file-loading
 * errors. isAvailable returns false for every input.
 */
package com.evnetia.android.cmis.client.action;

import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.job.cancel.CancelListener;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

public class DownloadAction extends ListItemAction implements CmisEventListener {
	public DownloadAction() {
		super(ResourceIds.StringResources.StrDownload, ResourceIds.DrawableResources.action_download,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	/**
	 * Returns the task from loadTask, or null when the entry is null or anything in the try
	 * throws; such errors are reported here and not rethrown. The entry is cast to DocumentItem,
	 * so any other entry type ends in the catch.
	 */
	private Task startDownload(final CmisStorage storage, final CmisEntry entry, final CmisEventListener listener) {
		Task task = null;
		if (entry != null) {
			EventLogger logger = getStorage().getFunction();
			final long traceId = Telemetry.logText(0L, getStorage().getCurrentUser());
			try {
               logger.logWithArgs(traceId, 1008L, (byte) 50, (byte) 1, entry.getId2());
				CryptoService service = entry.isEncryptionSet() ? storage.getSession().createRequest(entry, traceId) : null;
                // Returning from inside the try still runs finally, so the closing log entry and
                // Telemetry.end happen before the caller gets the task.
                return ((DocumentItem) entry).loadTask(storage, "browser.file.download", getController().getMediaScanQueue(), service, traceId, listener);
			} catch (Exception e2) {
				reportError(Alert.ErrorKind.File_Loading, null, e2);
			} finally {
				logger.log(traceId, 1008L, (byte) 50, (byte) 2);
				Telemetry.end(traceId);
			}
		}
		return task;
	}

	public CmisEntry fetchFile(final CmisStorage storage, final DocumentItem document, final CancellationSignal signal,
			final Uri uri) throws Throwable {
		// The future itself is the load listener, so load events are delivered to it.
		LoadFuture future = new LoadFuture(CacheJob.Operation.loadFile, uri, signal);
		final Task task = startDownload(storage, document, future);
		// When the future finishes and the document is already fresh in storage, the started task
		// is aborted.
		future.setFinishedCallback(new Runnable() {
			@Override
			public void run() {
				if (document.isFresh(storage)) {
					task.abort();
				}
			}
		});

		CacheJob job = null;
		if (task != null) {
			job = task.getSource();
			// Cancellation is wired to the task only when a signal is given and the device runs
			// Jelly Bean or later.
			if (signal != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					signal.setOnCancelListener(new CancelListener(task));
				}
			}
			// Waits on the load job; this is skipped when no task was started.
			future.awaitFinished(job);
		}
		// Runs even when no task was started, in which case job is null.
		future.tryCompleteFrom(job);
		return future.getResult();
	}

	@Override
	public void onEvent(final CmisEvent event) {
		// Only failed loadFile events are reported; every other event is ignored.
		if(event.getLoadingSource() == CacheJob.Operation.loadFile) {
			if (event.isFailed()) {
				reportError(Alert.ErrorKind.File_Loading, event, event.getCause());
			}
		}
	}

	@Override
	public void onExecute(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry, int position) {
		startDownload(storage, entry, this);
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem attachedFolder, CmisEntry entry) {
		return false;
	}
}
