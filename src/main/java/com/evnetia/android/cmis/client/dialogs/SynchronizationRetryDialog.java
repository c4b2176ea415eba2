/*
 * Asks whether to retry a directory synchronization request, naming the request's info in both the
 * title and the message. As in RestartTransferDialog, Yes and No are offered only when the session
 * is not busy and allows retries. Otherwise a single OK button explains the offline or
 * no-connection state. No cancels the request, while Yes and OK call close(). reattach finds the
 * request again with findDirectoryTaskById.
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
import com.evnetia.android.cmis.client.ResourceIds;

import java.text.MessageFormat;

/**
 * The request is transient; transferId is kept so reattach can find it again in the document
 * cache.
 */
public class SynchronizationRetryDialog extends BaseDialog {
  private final int transferId;
  private transient SyncRequest transfer = null;

  /**
   * transfer must be non-null, because its id is read at once.
   */
  public SynchronizationRetryDialog(SyncRequest transfer) {
    this.transfer = transfer;
    this.transferId = transfer.getId();
  }

  @Override
  protected Dialog buildDialog(final Context context) {
    AlertDialog dlg = null;
    // When reattach found no request, transfer is null and no dialog is built.
    if (transfer != null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(context);

      String abort = context.getString(ResourceIds.StringResources.StrSynchronizationRetry);
      String caption = MessageFormat.format(abort, transfer.getInfo().getName());
      dialog.setTitle(caption);

      if (!getSession().isBusy() && getSession().isRetryAllowed()) {
        String abortMsg = context.getString(ResourceIds.StringResources.StrSynchronizationRetryOf);
        String msg = MessageFormat.format(abortMsg, transfer.getInfo().getName());
        dialog.setMessage(msg);
        dialog.setNegativeButton(ResourceIds.StringResources.StrNo, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface iface, int which) {
            transfer.cancel();
          }
        });
        dialog.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface iface, int which) {
            // Yes calls isReady on the request. If that throws, the request is cancelled. close()
            // runs in either case.
            try {
              transfer.isReady();
            } catch (Exception e) {
              transfer.cancel();
            }
            close();
          }
        });
      } else {
        int strMsg;
        if (getSession().isOffline()) {
          strMsg = ResourceIds.StringResources.StrErrNotPossibleInOfflineMode;
        } else {
          strMsg = ResourceIds.StringResources.StrErrNoInternetConnection;
        }
        dialog.setMessage(strMsg);
        dialog.setPositiveButton(ResourceIds.StringResources.StrOK, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface iface, int which) {
            close();
          }
        });
      }
      dlg = dialog.create();
    }
    return dlg;
  }

  @Override
  public void reattach(DialogManager manager) {
    super.reattach(manager);
    if (((CmisClientApp) manager.getApplication()).getConfig().getStorage() != null) {
      CmisStorage storage = ((CmisClientApp)manager.getApplication()).getConfig().getStorage();
      if (storage.getDocumentCache() != null) {
        // This looks the request up with findDirectoryTaskById, not findTaskById. Without storage
        // or a document cache, transfer is left unchanged.
        transfer = storage.getDocumentCache().findDirectoryTaskById(transferId);
      }
    }
  }
}
