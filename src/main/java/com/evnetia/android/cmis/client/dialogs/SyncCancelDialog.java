/*
 * Asks whether to stop a running synchronization and calls cancel on its request when Yes is
 * pressed. The request is transient and only its id is final, so reattach looks it up again by
 * that id in the document cache of the app's storage. If storage or cache is missing, the old
 * reference is kept. buildDialog returns null when no request is held.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;

import java.text.MessageFormat;

public class SyncCancelDialog extends BaseDialog {

    private final int syncId;
    private transient SyncRequest syncTask;

    /**
     * The request must not be null, since its id is read for the reattach lookup.
     */
    public SyncCancelDialog(SyncRequest syncTask) {
        this.syncTask = null;
        this.syncTask = syncTask;
        this.syncId = syncTask.getId();
    }

    @Override
    protected Dialog buildDialog(Context context) {
        AlertDialog dialog = null;
        if (this.syncTask != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringResources.StrSynchronizationCancel);
            // The request info's name fills the placeholder in the localized message.
            final String stopMessage = MessageFormat.format(context.getString(StringResources.StrSynchronizationCancelOf), this.syncTask.getInfo().getName());
            builder.setMessage(stopMessage);
            builder.setNegativeButton(StringResources.StrNo, null);
            builder.setPositiveButton(StringResources.StrYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The field is read when Yes is pressed, so a request found again by reattach
                    // is the one cancelled.
                    SyncCancelDialog.this.syncTask.cancel();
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
            CmisStorage context = ((CmisClientApp) handler.getApplication()).getConfig()
                    .getStorage();
            if (context.getDocumentCache() != null) {
                // Directory tasks are searched by the saved id, and whatever the lookup returns
                // replaces the field.
                this.syncTask = context.getDocumentCache().findDirectoryTaskById(
                        this.syncId);
            }
        }
    }

}
