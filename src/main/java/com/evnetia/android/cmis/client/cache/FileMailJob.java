package com.evnetia.android.cmis.client.cache;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.image.MimeType;
import com.evnetia.android.cmis.client.dialogs.EMailNotConfiguredDialog;

import java.io.File;

/**
 * File open job that sends the file by mail instead of opening it.
 */
public class FileMailJob extends FileOpenJob
{
    protected final String[] toAddresses;
    protected final String[] ccAddresses;
    protected final String[] bccAddresses;
    protected final String subject;
    protected final String body;
    protected final String attachmentPath;


    /**
     * Constructor
     *
     *
     * @param session session
     * @param entry entry that represents the file
     */
    protected FileMailJob(final Session session, final CmisEntry entry,
                          final String[] toAddresses, final String[] ccAddresses, final String[] bccAddresses,
                          final String subject, final String body, final String attachmentPath, boolean checkOpenCameraApp, final long timestamp)
    {
        this(FileMailJob.jobName(entry), session, entry, toAddresses, ccAddresses, bccAddresses,
                subject, body, attachmentPath, checkOpenCameraApp, timestamp);
    }

    /**
     * Constructor
     *
     *
     * @param mailJobName - job name
     * @param session - session
     * @param entry - entry that represents the file
     */
    protected FileMailJob(final String mailJobName, final Session session, final CmisEntry entry,
                          final String[] toAddresses, final String[] ccAddresses, final String[] bccAddresses,
                          final String subject, final String body, final String attachmentPath, boolean checkOpenCameraApp, long timestamp)
    {
        // All five flags are fixed to true and the file location is null, so a mail job never
        // takes these settings from the caller.
        super(mailJobName, session, null,
              entry, true/*readOnly*/, true/*versionAsNew*/, true/*keepCheckedOut*/,
              true/*forceBypassOpenSelectorDialog*/, true/*forceDiscardOnDone*/,
              checkOpenCameraApp, timestamp);
        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.bccAddresses = bccAddresses;
        this.subject = subject;
        this.body = body;
        this.attachmentPath = attachmentPath;
    }

    /**
     * Get standard job name
     *
     * @param entry CMIS entry that represents the file(s)
     *
     * @return unique job name
     */
    public static String jobName(final CmisEntry entry)
    {
        // Built from the entry id alone, so two mail jobs for the same entry get the same name.
        return "FileMailJob_" + entry.getId2();
    }

    /**
     * Instead of saving, the downloaded file is attached to a mail. ignoreVersion, forceOverwrite
     * and navigateToFolder are not used.
     */
    @Override
    protected void saveFile(final File fileOnSd, final MimeType mimeType,
                            final String extension, final boolean ignoreVersion, final boolean forceOverwrite,
                            final boolean navigateToFolder /*ignored*/)
    {
        final DocumentItem doc = getDocument();
        if (null != doc)
        {
            // setLockCount(false) runs before the mail is sent, whether or not sending succeeds.
            doc.setLockCount(false);
        }

        boolean result = getClient().sendMail(getClient(), toAddresses, ccAddresses, bccAddresses,
                subject, body, attachmentPath, fileOnSd, extension, true);



        // When sending fails, the local copy is deleted and an EMailNotConfiguredDialog is shown.
        if (result != true)
        {
            context.deleteFile(fileOnSd, mimeType);
            (getClient()).showDialog(new EMailNotConfiguredDialog());
        }
    }
}
