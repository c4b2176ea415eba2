/*
 * Shows the progress of one download task and lets the user cancel it or send it to the
 * background. The dialog observes the document cache from buildDialog on; each change to its task
 * posts this Runnable to the manager's handler so updateViews runs on the UI thread, while a
 * stopped or completed task detaches the dialog instead. One ReentrantLock guards the task
 * reference across observer callbacks, button handlers and view updates. The task and views are
 * transient, so after restoration reattach finds the task again by its stored id.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.task.TransferObserver;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.ColorResources;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.adapter.ActivityListAdapter;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadProgressDialog extends BaseDialog implements TransferObserver, Runnable {
    /**
     * Kept alongside the transient task, so reattach can look the task up again by id.
     */
    private int downloadId;
	private transient Task download = null;
    /**
     * Must be reentrant: onTaskChanged and onShow call detachDownload, which locks again, while
     * already holding it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private transient TextView messageView = null, percentView = null, infoView = null, rateView = null;
    private transient ProgressBar progressBar = null;
    private transient Button okButton = null, cancelButton = null;
    /**
     * Set in onShow; until then updateViews does nothing, because the buttons it uses are only
     * looked up once the dialog is showing.
     */
    private transient boolean shown = false;
    
    /**
     * Shared by all instances and resolved once, in the first buildDialog; 0 means not resolved
     * yet.
     */
    private static int textColor = 0;
    
    /**
     * Lookup key for DialogManager.containsDialog: it equals any DownloadProgressDialog whose task
     * equals the key's task, so one download does not get a second dialog.
     */
    public static class DownloadKey {
        private final Task download;
        
        public DownloadKey(Task download) {
            this.download = download;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DownloadProgressDialog && 
                ((DownloadProgressDialog) o).download != null &&
                ((DownloadProgressDialog) o).download.equals(download);
        }
    }
    
	/**
	 * The id is copied so the task can be found again once the transient reference is lost.
	 */
	public DownloadProgressDialog(Task download) {
		lock.lock();
		try {
	        this.download = download;
	        this.downloadId = download.getId();
		} finally {
			lock.unlock();
		}
    }
    
    /**
     * Stops observing the cache before dropping the task, so no further change events reach this
     * dialog, then closes it.
     */
    private void detachDownload() {
        /* detach from download */
        CmisStorage cmisStorage = getSession().getCmisStorage();
        if (cmisStorage != null) {
            if (cmisStorage.getDocumentCache() != null) {
                cmisStorage.getDocumentCache().removeObserver(this);
            }
        }
        lock.lock();
        
        try {
        	/* unlink download from this */
        	this.download = null;
		} finally {
			lock.unlock();
		}
        
        close();
    }

    private void updateViews() {
    	lock.lock();
    	try {
            // Nothing is drawn before the dialog is shown or after the task has been detached.
            if (download != null && shown) {
                String message = null;
    
                // A completed task shows success, a formatted error, or the cancelling text when
                // it was stopped, and the cancel button is hidden in each case. okButton is the
                // negative button and cancelButton the neutral one, as assigned in onShow.
                if (download.isComplete()) {
                    if (!download.isStopped() && download.getError() == null) {
                        message = getApp().getString(StringResources.StrDownloadFinished);
                        okButton.setText(StringResources.StrOK);
                    } else if (!download.isStopped()) {
                        String error = new Alert(Alert.ErrorKind.File_Loading, download.getError()).getMessage(getApp());
                        message = MessageFormat.format(getApp().getString(StringResources.StrDownloadFailed), error);
                    } else {
                        message = getApp().getString(StringResources.StrCancelling);
                        okButton.setText(StringResources.StrOK);
                    }
                    
                    ViewUtils.setVisibleOrGone(cancelButton, false);
                } else if (download.isStopped()) {
                    message = getApp().getString(StringResources.StrCancelling);
                    cancelButton.setEnabled(false);
                    okButton.setText(StringResources.StrOK);
                } else {
                    message = getApp().getString(StringResources.StrFileIsLoading);
                }
    
                if (messageView != null) {
                    messageView.setText(message != null ? message : "");
                }
    
                // Three cases: nothing received hides bar and percent; a known total shows a
                // determinate bar at getState, with a negative state clamped to 0; an unknown
                // total switches to an indeterminate bar.
                if (download.getDownloaded() <= 0) {
                    ViewUtils.setVisibleOrGone(percentView, false);
                    ViewUtils.setVisibleOrGone(progressBar, false);
                } else if (download.getTotal() > 0) {
                    if (progressBar != null) {
                        ViewUtils.setVisibleOrGone(progressBar, true);
                        progressBar.setProgress(download.getState() > 0 ?
                            download.getState() : 0);
                        if (progressBar.isIndeterminate()) {
                            progressBar.setIndeterminate(false);
                        }
                    }
                    if (percentView != null) {
                        ViewUtils.setVisibleOrGone(percentView, true);
                        percentView.setText(ActivityListAdapter.formatPercent(download.getState()));
                    }
                } else {
                    if (progressBar != null) {
                        ViewUtils.setVisibleOrGone(progressBar, true);
                        if (!progressBar.isIndeterminate()) {
                            progressBar.setIndeterminate(true);
                        }
                        ViewUtils.setVisibleOrGone(percentView, false);
                    }
                }
    
                if (infoView != null) {
                    if (download.getDownloaded() > 0) {
                        ViewUtils.setVisibleOrGone(infoView, true);
                        // With a known total the text is the received size, a slash and the total;
                        // otherwise only the received size.
                        if (download.getTotal() > 0) {
                            String total = FileUtils.formatSize(download.getTotal(), 2, false, true);
                            String received = FileUtils.formatSize(download.getDownloaded(), 2, false, false);
                            infoView.setText(received + " / " + total);
                        } else {
                            infoView.setText(FileUtils.formatSize(download.getDownloaded(), 2));
                        }
                    } else {
                        ViewUtils.setVisibleOrGone(infoView, false);
                    }
                }
    
                if (rateView != null) {
                    if (download.getAttempts() > 0) {
                        ViewUtils.setVisibleOrGone(rateView, true);
                        // Integer division truncates: 5000 gives a rate of 4, and anything below
                        // 1024 gives 0.
                        int bitsPerSec = download.getAttempts();
                        int rate = bitsPerSec / 1024;
                        rateView.setText(MessageFormat.format(getApp().getString(StringResources.StrTransferSpeed), "", rate));
                    } else {
                        ViewUtils.setVisibleOrGone(rateView, false);
                    }
                }
            }
    	} finally {
    		lock.unlock(); 
    	}
	}

    @Override
    public void onDirectoryChanged(TransferManager tm, SyncRequest request) {
    }

    @Override
    public void onTaskChanged(TransferManager tm, Task task) {
    	lock.lock();
    	try{
	    	// Only events for this dialog's own task are handled.
	    	if (download != null && download.equals(task)) {
	            // A finished or stopped task detaches at once while the lock is still held, which
	            // relies on the lock being reentrant.
	            if (task.isStopped() || task.isComplete()) {
	                detachDownload();
	            } else {
	            	// When no manager is set the update is simply skipped.
	            	if(getManager() != null){
		                // update views on mainUI thread
		            	getManager().getHandler().post(this);
	            	}
	            }
	        }
    	} finally {
    		lock.unlock();
    	}
    }

	@SuppressLint("InflateParams")
	@Override
	protected Dialog buildDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringResources.StrDownloads);
        View view = LayoutInflater.from(context).inflate(LayoutResources.dialog_download, null, false);
        
        messageView = (TextView) view.findViewById(ViewIdResources.tv_message);
        percentView = (TextView) view.findViewById(ViewIdResources.tv_percent);
        infoView = (TextView) view.findViewById(ViewIdResources.tv_info);
        rateView = (TextView) view.findViewById(ViewIdResources.tv_rate);
        progressBar = (ProgressBar) view.findViewById(ViewIdResources.pb_progress);
        
        // Resolves the platform's progress-percent text colour on first use only, by inflating a
        // named internal layout; if that reference cannot be found, the app's default text colour
        // is used.
        if (textColor == 0) {
        	Map<?, ?> styles = ViewUtils.inflateNamedViews(context.getApplicationContext(), 
        			"com.android.internal", "alert_dialog_progress", "progress_percent");
        	
        	ViewUtils.TextStyle style = (ViewUtils.TextStyle) styles.get("progress_percent");
        	int textColorRef = 0;
        	
        	if (style != null && style instanceof ViewUtils.TextViewState) {
        		textColorRef = ((ViewUtils.TextViewState) style).getTextColor();
        	}

        	try {
    			// A missing style, or one that is not a TextViewState, leaves the reference at 0,
    			// which getColor rejects with NotFoundException and so leads to the fallback.
    			textColor = context.getResources().getColor(textColorRef);
        	} catch (Resources.NotFoundException ex) {
    			textColor = context.getResources().getColor(ColorResources.text_default);
        	}
        }
        
        // A resolved colour of 0 leaves the layout's own colours in place.
        if (textColor != 0) {
        	if (messageView != null) messageView.setTextColor(textColor);
            if (percentView != null) percentView.setTextColor(textColor);
            if (infoView != null) infoView.setTextColor(textColor);
            if (rateView != null) rateView.setTextColor(textColor);
        }
	
        builder.setView(view);
        // Cancel goes through onCancel, which requests a stop and detaches.
        builder.setNegativeButton(StringResources.StrCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadProgressDialog.this.onCancel(dialog);
			}
		});
        // To background: a running task gets the background-download message and removeTask, then
        // the dialog detaches.
        builder.setNeutralButton(StringResources.StrToBackground, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
		    	lock.lock();
		    	try {
		    		if (download != null && !download.isStopped() && !download.isComplete()) {
		    			download.addMessage("browser.file.download");
		    			download.removeTask();
		    		}
		    	} finally {
		    		lock.unlock();
		    	}
		    	// Called after unlocking; detachDownload takes the lock itself.
		    	detachDownload();
		    }
		});
        
        AlertDialog dialog = builder.create();
        // Observation starts only once the dialog is built, so onShow calls updateViews to draw
        // the state reached before then.
        CmisStorage cmisStorage = getSession().getCmisStorage();
		if (cmisStorage != null) {
			if (cmisStorage.getDocumentCache() != null) {
				/* this should get the notifications */
                cmisStorage.getDocumentCache().addObserver(this);
			}
		}
		return dialog;
	}
	
	@Override
	public void reattach(DialogManager dialogManager) {
		super.reattach(dialogManager);
		lock.lock();
		try{
			// After restoration the transient task is null; it is looked up in the cache by
			// downloadId and stays null when there is no storage or cache.
			if (((CmisClientApp) dialogManager.getApplication()).getConfig().getCmisStorage() != null) {
				CmisStorage cmisStorage = ((CmisClientApp) dialogManager.getApplication()).getConfig().getCmisStorage();
				if (cmisStorage.getDocumentCache() != null){
					download = cmisStorage.getDocumentCache().findTaskById(downloadId);
				}
			}
		}finally{
			lock.unlock();
		}
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public boolean isRetainable() {
		return false;
	}
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	lock.lock();
    	try{
	        // Only a task still running is asked to stop; the dialog detaches in every case.
	        if (download != null && !download.isStopped() && !download.isComplete()) {
	            download.requestStop();
	        }
    	} finally{
    		lock.unlock();
    	}
        detachDownload();
    }

    @Override
	public void onShow(DialogInterface dialog) {
        if (dialog != null) {
        	// The buttons exist only once the AlertDialog is shown, which is why they are fetched
        	// here and not in buildDialog.
        	cancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        	okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        	
        	shown = true;
        	
        	updateViews();
        	
	    	lock.lock();
	    	try {
	    		// A task that stopped or completed before the dialog appeared is drawn once, then
	    		// detached.
	    		if (download != null && (download.isStopped() || download.isComplete()) ) {
            		detachDownload();
	    		}
	    	} finally {
	    		lock.unlock();
	    	}
        }
        super.onShow(dialog);
    }
    
	@Override
	public void run() {
		// Posted to the manager's handler from onTaskChanged, so views are touched on the UI
		// thread.
		updateViews();
	}
}
