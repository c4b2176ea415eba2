/*
 * Shows a non-cancelable spinner while the session is clearing its cache. It closes when either
 * kind of clear job finishes, when the delayed-open callback fires, or when a failure is reported;
 * the other job callbacks do nothing. buildDialog returns null when there is no session or no
 * clear is running, so callers must cope with having no dialog. CacheClearDialogKey matches any
 * instance through equals, so code can test whether one is open without holding a reference to it.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClearCacheJob.ClearCacheListener;
import com.evnetia.android.cmis.client.cache.ClearEncryptedDecryptedCacheJob;
import com.evnetia.android.cmis.client.cache.ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;

public class CacheClearDialog extends BaseDialog implements ClearCacheListener, ClearEncryptedCacheListener, JobListener {

    @Override
    public void onOpened(Session session, CmisStorage storage) {

    }

    @Override
    public void onOpenedDelayed(Session session, CmisStorage storage, long delayMillis) {
        this.close();
    }

    @Override
    public void onSaved(Session session, CmisStorage storage, String path, long delayMillis) {

    }

    @Override
    public void onClosed(Session session, CmisStorage storage, boolean writePending, boolean hadChanges, long delayBeforeClose) {

    }

    @Override
    public void onMailed(Session session, CloudService cloud, long delayMillis) {

    }

    @Override
    public void onStarted(Session session, boolean isRetry) {

    }

    /**
     * Returns true for any clear-cache job.
     */
    @Override
    public boolean setDrawerListener2(ClearCacheJob job) {
        return true;
    }

    /**
     * Returns true for every encrypted-cache job, whatever its state.
     */
    @Override
    public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job) {
        return true;
    }

    @Override
    protected Dialog buildDialog(Context context) {
        ProgressDialog progressDialog = null;
        // A spinner is built only while a clear is actually in progress, so none appears after the
        // job has ended.
        if ((this.getSession() != null) && (this.getSession().isClearingCache())) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(StringResources.StrClearCacheMessage));
        }
        return progressDialog;
    }

    @Override
    public void onFinished(ClearCacheJob job) {
        this.close();
    }

    @Override
    public void onFinished(ClearEncryptedDecryptedCacheJob job) {
        this.close();
    }

    @Override
    public void onFailed(Session session, CmisStorage storage) {
        this.close();
    }

    @Override
    public void onSent(Session session, CloudService cloud, long delayMillis) {

    }

    @Override
    public void onCancelled(Session session, boolean hasWrite) {

    }

    /**
     * Reports the dialog as not cancelable; the close calls in the job callbacks are what end it.
     */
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
        // Stops the running clear through the session before the base cancel handling runs.
        this.getSession().cancelClearCache();
        super.onCancel(dialog);
    }

    /**
     * Key whose equals is true for any CacheClearDialog instance, used to look the dialog up by
     * type.
     */
    public static class CacheClearDialogKey {
        @Override
        public boolean equals(Object o) {
            return o instanceof CacheClearDialog;
        }
    }

}
