/*
 * Asks whether to carry out a pending rename, delete or upload job anyway. It holds the CacheJob
 * and, when there is one, the Task that runs it; either can be passed to a constructor. Yes runs
 * the task, or, when there is no task, resets the job and enqueues it on the session. No aborts
 * the task. Only the task id, the entry id and the operation survive a restore, and reattach uses
 * them to find the task or the job again.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;

import java.text.MessageFormat;

/**
 * transfer and fileEntry are transient; transferId, the object id in name and changeType are kept
 * so reattach can rebuild them.
 */
public class ServerEntryChangedDialog extends BaseDialog {
  private transient CacheJob fileEntry = null;
  private final CacheJob.Operation changeType;
  private final String name;
  private final int transferId;
  private transient Task transfer = null;

  /**
   * The job is the task's source. name holds the entry's id, not its display name, so reattach can
   * find the entry by id.
   */
  public ServerEntryChangedDialog(Task transfer) {
    this.transfer = transfer;
    this.fileEntry = transfer.getSource();
    this.transferId = transfer.getId();
    this.name = fileEntry.getEntry().getId();
    this.changeType = fileEntry.getOperation();
  }

  /**
   * transferId is -1 when storage has no document cache or no task runs this job. That value sends
   * reattach down the file-cache path.
   */
  public ServerEntryChangedDialog(CacheJob fileEntry, CmisStorage storage) {
    this.fileEntry = fileEntry;
    if (storage.getDocumentCache() != null) {
      transfer = storage.getDocumentCache().findTaskForJob(fileEntry);
      if (transfer != null) {
        transferId = transfer.getId();
      } else {
        transferId = -1;
      }
    } else {
      transferId = -1;
      transfer = null;
    }
    this.name = fileEntry.getEntry().getId();
    this.changeType = fileEntry.getOperation();
  }

  @Override
  protected Dialog buildDialog(Context context) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    // The entry's display name is used while fileEntry is known. If reattach found no job, the
    // stored entry id is shown instead.
    dialog.setTitle(MessageFormat.format(context.getString(ResourceIds.StringResources.StrTitleServerEntryChangedFor), fileEntry != null ? fileEntry.getEntry().getName() : name));
    // rename and delete get their own messages; every other operation gets the upload message.
    switch (changeType) {
      case rename:
        dialog.setMessage(ResourceIds.StringResources.StrRenameAnyway);
        break;
      case delete:
        dialog.setMessage(ResourceIds.StringResources.StrDeleteAnyway);
        break;
      default:
        dialog.setMessage(ResourceIds.StringResources.StrUploadAnyway);
    }
    dialog.setNegativeButton(ResourceIds.StringResources.StrNo, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface iface, int which) {
        if (transfer != null) {
          transfer.abort();
        }
      }
    });
    dialog.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface iface, int which) {
        // A task takes priority over the bare job. If execute throws, the task is aborted. If both
        // task and job are null, Yes does nothing.
        if (transfer != null) {
          try {
            transfer.execute();
          } catch (Exception e) {
            transfer.abort();
          }
        } else if (fileEntry != null) {
          // The job is reset with reset2 before it is enqueued with 0L. Any failure to enqueue is
          // ignored, so the job is left reset but not queued.
          fileEntry.reset2();
          try {
            getSession().enqueue(fileEntry, 0L);
          } catch (Exception e) {
            // ignore
          }
        }
      }
    });
    return dialog.create();
  }

  @Override
  public void reattach(DialogManager manager) {
    super.reattach(manager);
    if (((CmisClientApp) manager.getApplication()).getConfig().getStorage() != null) {
      CmisStorage storage = ((CmisClientApp)manager.getApplication()).getConfig().getStorage();
      // Trace: with transferId -1, this branch is skipped even when a document cache exists. The
      // job is then rebuilt from the file cache, using the entry id and the operation. If the task
      // id is known but the task is gone, fileEntry stays null.
      if (storage.getDocumentCache() != null && transferId >= 0) {
        transfer = storage.getDocumentCache().findTaskById(transferId);
        if (transfer != null) {
          fileEntry = transfer.getSource();
        }
      } else if (storage.getFileCache() != null && name != null && changeType != null) {
        CmisEntry ce = storage.findById(name);
        if (ce != null) {
          fileEntry = storage.getFileCache().findTask(ce, changeType);
        }
      }
    }
  }
}
