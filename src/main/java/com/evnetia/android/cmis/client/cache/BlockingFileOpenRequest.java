/*
 * Wraps a BlockingFileOpenJob in a LoadFuture so that a caller can wait for a file open to finish.
 * The job calls back onFileReady or onError. Each records the file and completes the future with
 * the job's document, after which getFile yields that file. Cancellation state is read from the
 * job, not from the future.
 */
package com.evnetia.android.cmis.client.cache;

import android.net.Uri;
import android.os.CancellationSignal;

import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.image.MimeType;
import com.evnetia.android.cmis.client.cache.TempDirManager.TempFileCallback;

import java.io.File;

public class BlockingFileOpenRequest  extends LoadFuture
    implements TempFileCallback
{
    final BlockingFileOpenJob job;
    private File pendingFile;

    protected BlockingFileOpenRequest(final Uri path,
                                      final CancellationSignal signal,
                                      final Session session,
                                      final File targetFolder,
                                      final CmisEntry entry,
                                      final boolean readOnly,
                                      final boolean restoreVersion,
                                      final boolean keepCheckedOut,
                                      final boolean forceOpenInBuiltinApp,
                                      final boolean forceDiscardOnDone,
                                      final boolean checkOpenCameraApp,
                                      final long timestamp)
    {
        super(null, path, signal);

        // Arguments map by position: targetFolder becomes the job's fileOnSd,
        // forceOpenInBuiltinApp its forceBypassOpenSelectorDialog and forceDiscardOnDone its
        // forceBypassSave; the request passes itself as the owner.
        this.job = new BlockingFileOpenJob(
            session, targetFolder, entry,
            readOnly, restoreVersion, keepCheckedOut, forceOpenInBuiltinApp, forceDiscardOnDone, checkOpenCameraApp,
            this, timestamp);
    }

    @Override
    public boolean isCancelled()
    {
        return job.isCancelled();
    }

    @Override
    public void onNotCached() {
    }
    
    @Override
    public void onFileReady(final File fileOnSd, final MimeType mimeType, final String extension,
                            final boolean readOnly, final boolean restoreVersion, final long timestamp)
    {
        // The file is stored before complete() is called, so once isFinished reports true, getFile
        // already sees it.
        this.pendingFile = fileOnSd;
        complete(job.getDocument(), null, true);
    }

    @Override
    public void onError(final File fileOnSd, final Throwable e)
    {
        this.pendingFile = fileOnSd;
        // An error also completes the future, carrying the throwable, and the file given with it
        // is still kept for getFile.
        complete(job.getDocument(), e, true);
    }

    @Override
    public void onDiscard()
    {
    }

    public BlockingFileOpenJob getJob()
    {
        return job;
    }

    public File getFile()
    {
        // Returns null until the future has finished, whether it finished with success or with an
        // error.
        return isFinished() ? pendingFile : null;
    }

}
