/*
 * Asks whether to stop a running upload or download and requests its stop when Yes is pressed. A
 * task that is not local counts as a download, and that choice selects both the title and the
 * message text; the task's toString fills the message. Only the task id is final, so reattach
 * looks the transient task up again by id in the document cache of the app's storage. buildDialog
 * returns null when no task is held.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;

import java.text.MessageFormat;

public class TransferCancelDialog extends BaseDialog {

    private final int transferId;
    private transient Task transferTask;

    /**
     * The task must not be null, since its id is read for the reattach lookup.
     */
    public TransferCancelDialog(Task transferTask) {
        this.transferTask = null;
        this.transferTask = transferTask;
        this.transferId = transferTask.getId();
    }

    @Override
    protected Dialog buildDialog(Context context) {
        AlertDialog dialog = null;
        if (this.transferTask != null) {
            // isLocal false means a download, and the title and message both follow this one flag.
            final boolean isDownload = !this.transferTask.isLocal();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(isDownload ? StringResources.StrDownloadCancelTitle : StringResources.StrUploadCancelTitle);
            final String stopMessage = MessageFormat.format(context.getString(isDownload ? StringResources.StrDownloadCancelForMessage : StringResources.StrUploadCancelForMessage), this.transferTask.toString());
            builder.setMessage(stopMessage);
            builder.setNegativeButton(StringResources.StrNo, null);
            builder.setPositiveButton(StringResources.StrYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // requestStop goes to the current field value, so a task found again by
                    // reattach is the one asked to stop.
                    TransferCancelDialog.this.transferTask.requestStop();
                }
            });
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public void reattach(DialogManager handler) {
        super.reattach(handler);
        if (((CmisClientApp) handler.getApplication()).getConfig().getStorage() != null) {
            final CmisStorage context = ((CmisClientApp) handler.getApplication()).getConfig().getStorage();
            if (context.getDocumentCache() != null) {
                // The general task lookup is used here, and its result replaces the field whatever
                // it returns.
                this.transferTask = context.getDocumentCache().findTaskById(this.transferId);
            }
        }
    }

}
