/*
 * Runs a file open as a job and relays its outcome to a BlockingFileOpenRequest owner. When the
 * file is ready, it schedules an OnFinishedJob on the context and then hands the file details to
 * the owner. Errors pass through the base handling before they reach the owner. Saving always
 * passes false for folder navigation.
 */
package com.evnetia.android.cmis.client.cache;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.image.MimeType;

import java.io.File;

public class BlockingFileOpenJob extends FileOpenJob{
    final BlockingFileOpenRequest owner;

    protected BlockingFileOpenJob(final Session session,
                               final File fileOnSd,
                               final CmisEntry entry,
                               final boolean readOnly,
                               final boolean restoreVersion,
                               final boolean keepCheckedOut,
                               final boolean forceBypassOpenSelectorDialog,
                               final boolean forceBypassSave,
                               final boolean checkOpenCameraApp,
                               final BlockingFileOpenRequest owner,
                               final long timestamp)
    {
        super(jobName(entry), session, fileOnSd, entry, readOnly, restoreVersion, keepCheckedOut, forceBypassOpenSelectorDialog, forceBypassSave, checkOpenCameraApp, timestamp);
        this.owner = owner;
    }

    public static String jobName(final CmisEntry entry)
    {
        // The name is built from the entry's getId2 value, so two jobs for the same entry get the
        // same name.
        return "BlockingFileOpenJob_" + entry.getId2();
    }

    @Override
    public void onFileReady(final File fileOnSd, final MimeType mimeType,
                               final String extension, final boolean readOnly, final boolean restoreVersion, final long timestamp)
    {
        // schedule the finishing job
    	final OnFinishedJob finishAs = new OnFinishedJob(this, fileOnSd, mimeType, extension, readOnly, restoreVersion);
        // The finishing job is scheduled before the owner is notified, so it is already queued
        // when a waiting caller resumes and reads the file.
        context.schedule(finishAs, timestamp);

        // notify our owner that the file is ready,
        // it can then call its getFile() method
        owner.onFileReady(fileOnSd, mimeType, extension, readOnly, restoreVersion, timestamp);
    }

    @Override
    protected void saveFile(final File fileOnSd, final MimeType mimeType,
                            final String type, final boolean ignoreVersion, final boolean mute,
                            final boolean navigateToFolder)
    {
        // The caller's navigateToFolder is dropped and false is passed instead, so a save from
        // this job never asks the base class to navigate.
        super.saveFile(fileOnSd, mimeType, type, ignoreVersion, mute, false);
    }

    @Override
    public void onError(final File fileOnSd, final Throwable e)
    {
        // Base error handling runs first, and only then is the owner told, which completes its
        // future with the error.
        super.onError(fileOnSd, e);
        owner.onError(fileOnSd, e);
    }
}
