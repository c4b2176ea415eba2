/*
 * Asks whether to restart an upload or download task. The task's isLocal flag picks the wording: a
 * non-local task gets the download strings and a local one the upload strings. A restart is
 * offered only when the session is not busy and allows retries. Otherwise a single OK button
 * explains that the action is not possible offline or without an internet connection. After a
 * restore, reattach looks the task up again in the document cache by its id.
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
import com.evnetia.android.cmis.client.ResourceIds;

import java.text.MessageFormat;

/**
 * restart upload / download?
 */
public class RestartTransferDialog extends BaseDialog {
  /**
   * The task is transient; transferId is kept so reattach can find it again in the document cache.
   */
  private final int transferId;
  private transient Task transfer = null;

  /**
   * transfer must be non-null, because its id is read at once.
   */
  public RestartTransferDialog(Task transfer) {
    this.transfer = transfer;
    this.transferId = transfer.getId();
  }

  @Override
  protected Dialog buildDialog(Context context) {
    AlertDialog dlg = null;
    // When reattach found no task, no dialog is built and null is returned.
    if (transfer == null) {
      // ignore
    } else {
      boolean fromServer = !transfer.isLocal();
      AlertDialog.Builder dialog = new AlertDialog.Builder(context);

      int caption = (fromServer) ? ResourceIds.StringResources.StrDownloadRestartTitle : ResourceIds.StringResources.StrUploadRestartTitle;
      dialog.setTitle(caption);

      // Both conditions must hold. If the session is busy, or if it does not allow retries, the
      // user gets the error message with only an OK button.
      if (!getSession().isBusy() && getSession().isRetryAllowed()) {
        int restartMsg = (fromServer) ? ResourceIds.StringResources.StrDownloadRestartForMessage : ResourceIds.StringResources.StrUploadRestartForMessage;
        // The task's toString supplies the text that goes into the message.
        String msg = MessageFormat.format(context.getString(restartMsg), transfer.toString());
        dialog.setMessage(msg);
        dialog.setNegativeButton(ResourceIds.StringResources.StrNo, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface iface, int which) {
            transfer.requestStop();
          }
        });
        dialog.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface iface, int which) {
            // Any exception from execute is caught, and the task is asked to stop instead.
            try {
              transfer.execute();
            } catch (Exception e) {
              transfer.requestStop();
            }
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
        dialog.setPositiveButton(ResourceIds.StringResources.StrOK, null);
      }
      dlg = dialog.create();
    }
    return dlg;
  }

  @Override
  public void reattach(DialogManager manager) {
    super.reattach(manager);
    // Without storage or a document cache, transfer keeps its current value and the task is not
    // looked up.
    if (((CmisClientApp) manager.getApplication()).getConfig().getStorage() != null) {
      CmisStorage storage = ((CmisClientApp)manager.getApplication()).getConfig().getStorage();
      if (storage.getDocumentCache() != null) {
        transfer = storage.getDocumentCache().findTaskById(transferId);
      }
    }
  }
}
