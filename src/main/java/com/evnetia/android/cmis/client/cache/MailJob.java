/*
 * Mails a document instead of opening it. execute posts an OnFinishedJob after 10 ms, on the top
 * screen's handler when it is a UiCallback, otherwise through the session scheduler, and that job
 * calls this class's saveFile override. The override lowers the document's lock count and asks the
 * client to send the mail with the stored recipients, subject, body and attachment path.
 */
package com.evnetia.android.cmis.client.cache;

import android.os.Handler;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.evnetia.android.cmis.client.UiCallback;
import com.evnetia.android.cmis.client.dialogs.EMailNotConfiguredDialog;

import java.io.File;

public class MailJob extends FileMailJob {

    protected MailJob(Session context, CmisEntry item, String[] toAddressList, String[] ccAddressList, String[] bccAddressList, String subject, String messageBody, String attachmentPath, long tag)
    {
        super(buildMailJobName(item), context, item, toAddressList, ccAddressList, bccAddressList, subject, messageBody, attachmentPath, true, tag);
    }

    /**
     * For example, an entry whose getId2 returns "7" gives "MailJob_7".
     */
    public static String buildMailJobName(CmisEntry entry)
    {
        return "MailJob_" + entry.getId2();
    }

    /**
     * When reached from execute, file, itemFileType and tag are all null, because OnFinishedJob is
     * built with nulls. A false result from sendMail leads to a dialog saying e-mail is not
     * configured.
     */
    @Override
    protected void saveFile(File file, MimeType itemFileType, String tag, boolean saveOnDone, boolean notifyUser, boolean removeLock)
    {
        DocumentItem document = getDocument();
        if (document != null)
        {
            document.setLockCount(false);
        }

        boolean eMailSent = getClient().sendMail(getClient(), toAddresses, ccAddresses, bccAddresses, subject, body, attachmentPath, file, tag, true);
        if (!eMailSent)
        {
            getClient().showDialog(new EMailNotConfiguredDialog());
        }
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException
    {
        super.execute();
        Telemetry.ensureInitialized();
        long tag = Telemetry.logBytes(0L, encryptionKey);
        // The finally block ends the telemetry tag even if scheduling throws.
        try
        {
            Runnable onFinishedJob = new OnFinishedJob(this, null, null, null, false, false);
            ScreenBase screen = getClient().getTopActivity();
            if (screen instanceof UiCallback)
            {
                Handler viewHandler = ((UiCallback) screen).getHandler();
                viewHandler.postDelayed(onFinishedJob, 10);
            }
            else
            {
                context.schedule(onFinishedJob, 10, tag);
            }
        }
        finally
        {
            Telemetry.ensureInitialized();
            Telemetry.end(tag);
        }
        return true;
    }
}
