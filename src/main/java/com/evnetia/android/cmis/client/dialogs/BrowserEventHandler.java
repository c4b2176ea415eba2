/*
 * Opens progress dialogs in response to transfer, download and cache-clearing events, acting as
 * one listener for several sources. Sync requests and download tasks are matched by their path
 * strings, and a dialog opens only when the item is still running and DialogManager holds no
 * dialog with a matching key. Observation of the document cache starts in onOpenedDelayed and ends
 * in onFailed, which also clears every registered dialog. Each dialog is registered with
 * DialogManager before it is opened through the application instance from getClient.
 */
package com.evnetia.android.cmis.client.dialogs;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.task.TransferObserver;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClearEncryptedDecryptedCacheJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;

public class BrowserEventHandler implements TransferObserver, ClearCacheJob.ClearCacheListener,
		ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener, JobListener {
	/*
	 * 
	 * TransferObserver
	 * 
	 */
	
	protected CmisClientApp getClient() {
		return CmisClientApp.getInstance();
	}

	@Override
	public void onDirectoryChanged(TransferManager tm, SyncRequest request) {
        // Only a request that is still running gets a dialog, so an interrupted, paused, finished
        // or cancelled request cannot reopen one from a late event.
        if (!request.isInterrupted() && !request.isPaused() && !request.isDone() && !request.isCancelled()) {
        	String message = request.getPath();
        	
            // A null path fails the first check. The containsDialog lookup with a fresh
            // SummarizeDialogKey keeps repeated notifications for the same request from stacking
            // dialogs.
            if (message != null && message.equals("browser.sync.summarize") &&
            		!DialogManager.containsDialog(new SyncDialog.SummarizeDialogKey(request)) && request.isActive()) {
                
            	SyncDialog dialog = new SyncDialog(request);
                // Registered before opening, so the next event for this request finds it in
                // containsDialog.
                DialogManager.addDialog(dialog);
                getClient().openDialog(dialog, true);
            }
        }	
	}
	
	@Override
	public void onTaskChanged(TransferManager tm, Task download) {
		// Same gating as for sync requests: a stopped, retryable, complete or cancelled task gets
		// no dialog.
		if (!download.isStopped() && !download.isRetryable() && !download.isComplete() && !download.isCancelled()) {
			String action = download.getPath();
			
			// Only the open, edit and send actions show progress; any other path is ignored.
			// DownloadKey matches an existing DownloadProgressDialog whose task equals this one.
			if (action != null && (action.equals("browser.file.open") || 
					action.equals("browser.file.edit") || action.equals("browser.file.send")) &&
					!DialogManager.containsDialog(new DownloadProgressDialog.DownloadKey(download))) {
				
				DownloadProgressDialog dialog = new DownloadProgressDialog(download);
				DialogManager.addDialog(dialog);
				getClient().openDialog(dialog, true);
			}
		}
	}

	/*
	 * 
	 * JobListener
	 * 
	 */

	@Override
	public void onOpened(Session session, CmisStorage cmisStorage) {
	}
	
	@Override
	public void onOpenedDelayed(Session session, CmisStorage cmisStorage, long timeToOpen) {
		// Starts cache notifications to this handler, which drive onTaskChanged and
		// onDirectoryChanged; with no cache nothing is registered.
		if (cmisStorage.getDocumentCache() != null) cmisStorage.getDocumentCache().addObserver(this);
	}

	@Override
	public void onSaved(Session session, CmisStorage cmisStorage, String id, long timeToOpen) {
	}

	@Override
	public void onClosed(Session session, CmisStorage cmisStorage, boolean wipe, boolean teamHub, long timeToOpen) {
	}

	@Override
	public void onMailed(Session session, CloudServices.CloudService cloudService, long timeToOpen) {
	}

	@Override
	public void onSent(Session session, CloudServices.CloudService cloudService, long timeToOpen) {
	}

	@Override
	public void onStarted(Session session, boolean wipe) {
	}

	@Override
	public void onCancelled(Session session, boolean wipe) {
	}

	/*
	 * 
	 * ClearCacheListener
	 * 
	 */
	
	@Override
	public boolean setDrawerListener2(ClearCacheJob job) {
        // At most one CacheClearDialog is opened, and only for a detached job.
        if (job.isDetached() && !DialogManager.containsDialog(new CacheClearDialog.CacheClearDialogKey())) {
        	CacheClearDialog dialog = new CacheClearDialog();
    		Session session = getClient().getConfig();
    		// With a session that is not valid, the dialog is handed to the session; otherwise,
    		// including when there is no session, it listens to the job directly.
    		if (session != null && !session.isValid()) {
    			session.setDialog(dialog);
    		} else {
    			job.addListener(dialog);
    		}
    		DialogManager.addDialog(dialog);
            getClient().openDialog(dialog, true);
        }
        // True whether or not a dialog was opened.
        return true;
	}

	@Override
	public void onFinished(ClearCacheJob job) {
	}

	@Override
	public void onFailed(Session session, CmisStorage cmisStorage) {
		// Dismisses every registered dialog, then stops observing the cache so no new progress
		// dialogs open after the failure.
		DialogManager.clearDialogs();
		if (cmisStorage != null) {
			if (cmisStorage.getDocumentCache() != null) {
				cmisStorage.getDocumentCache().removeObserver(this);
			}
		}
	}
	
    @Override
    public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job) {
        // Only a clear that is not cache-only shows the shared CacheClearDialog, again at most one
        // at a time; the result is true in both cases.
        if (!job.isCacheOnly() && !DialogManager.containsDialog(new CacheClearDialog.CacheClearDialogKey())) {
        	CacheClearDialog dialog = new CacheClearDialog();
            job.addListener(dialog);
            DialogManager.addDialog(dialog);
            getClient().openDialog(dialog, true);
        }
        return true;
    }

	@Override
	public void onFinished(ClearEncryptedDecryptedCacheJob clearEncryptedDecryptedCache) {
	}
}
