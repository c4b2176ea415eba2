/*
 * Confirms the removal of a cloud service and then carries it out. Once the dialog is shown,
 * onShow starts a worker thread that appends the service's cache size to the message. That thread
 * posts the new text back through the manager's handler. Remove wraps the static
 * handleRemoveCloudService in telemetry start and finish events. That method clears the service's
 * cache behind a wait dialog, deletes the service, drops its preferences, and switches to the
 * default service if the removed one was active. Cancel posts message 2005 to the host's handler.
 * Only the host id survives a restore.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.cookie.LinkUtils;

import java.io.FileNotFoundException;
import java.text.MessageFormat;

/**
 * Like ConnectionClosedDialog, only the host id survives a restore; reattach finds the host again
 * by clientId.
 */
public class RemoveCloudServiceDialog extends BaseDialog {
  private final CloudServices.CloudService entry;
  private transient FragmentHost client;
  private final int clientId;

  public RemoveCloudServiceDialog(FragmentHost client, CloudServices.CloudService entry) {
    this.entry = entry;
    this.client = client;
    this.clientId = client.getFragmentId();
  }

  private void showCacheSize() {
    new Thread(new Runnable() {

      @Override
      public void run() {
        // Runs on a new thread, so the cache size is computed away from the UI thread. Only a
        // message view that is a TextView gets updated.
        final View messageView = getDialog(getApp()).findViewById(android.R.id.message);
        if (messageView instanceof TextView) {
          final String defaultText = getApp().getString(ResourceIds.StringResources.StrRemoveCloudServiceMessage);
          final String name = entry != null ? entry.getName() : "";
          final String server = entry != null ? entry.getServer() : null;
          String cacheSize = "";
          try {
            // If the cache directory is missing, FileNotFoundException leaves cacheSize empty and
            // the text is just the formatted message. Otherwise the size string is appended
            // directly after it, with no separator.
            cacheSize = LinkUtils.getFormattedSize(Session.cacheDirectoryFor(server), false);
          } catch (FileNotFoundException e) {
            // ignore
          }
          final String text = MessageFormat.format(defaultText, name) + cacheSize;
          // The TextView is changed through the manager's handler rather than from this worker
          // thread.
          getManager().getHandler().post(new Runnable() {
            @Override
            public void run() {
              ViewUtils.setTextSafe((TextView) messageView, text);
            }
          });
        }
      }
    }).start();
  }

  /**
   * Static and synchronized, so removals run one at a time. A null entry leaves name and server
   * null; a built-in server (never stored as a row) leaves only the name null, so its settings and
   * cache are still found under its address.
   */
  public static synchronized void handleRemoveCloudService(CertificateSource certProvider, CmisClientApp app, boolean deleteLocalFiles, CloudServices.CloudService entry, long sequenceId) {
    AppSettings settings = app.getSession();
    String server;
    String name;
    // Trace: for an entry whose server isCurrentUrl reports as current, server keeps the entry's
    // address but name becomes null before it reaches deleteService.
    if (entry != null && !CloudServiceFragment.isCurrentUrl(app, entry.getServer())) {
      name = entry.getName();
      server = entry.getServer();
    } else {
      server = entry != null ? entry.getServer() : null;
      name = null;
    }
    boolean isActive;
    // isActive is decided before anything is removed, so the finally block knows whether the
    // removed server was the active one. When settings is null, the server counts as not active.
    if (settings != null) {
      isActive = StringUtils.equalsNullSafe(settings.getCloudServiceUrl(), server);
    } else {
      isActive = false;
    }
    // The outer try/finally makes the switch to the default service run even if cache clearing,
    // deleteService or removeWithPrefix throws an unchecked exception.
    try {
      try {
        // If the cache directory cannot be found, it throws before the wait dialog is created.
        // Then the wait dialog and the clearing are both skipped, the error is logged, and the
        // service is still deleted.
        CacheDirectory cacheDirectory = Session.cacheDirectoryFor(server);
        CacheClearDialog waitDialog = new CacheClearDialog();
        // The wait dialog is registered with DialogManager and opened before clearCache, which
        // then receives it along with the directory, the entry and the sequence id.
        DialogManager.addDialog(waitDialog);
        BaseApplication.getInstance().openDialog(waitDialog, deleteLocalFiles);
        app.getConfig().clearCache(null, waitDialog, cacheDirectory, null, null, false, entry, sequenceId);
      } catch (FileNotFoundException e) {
        log.error("RemoveCloudServiceDialog::handleRemoveCloudService:: Cache can not be cleared:", e);
      }
      CloudServices.deleteService(certProvider, deleteLocalFiles, name, server, 0L);
      if (settings != null) {
        // The removed service's preferences go; for a null server (no entry) every "preference_"
        // key except AppSettings.clearableKeys, for any other server no exceptions.
        settings.removeWithPrefix(server, server == null ? AppSettings.clearableKeys : null);
      }
    } finally {
      // the removed service was the active one: log in to the default service
      if (isActive) {
        CloudServiceFragment.switchServiceChecked(app, CloudServices.defaultService(), true, true, sequenceId);
      }
    }
  }

  @SuppressLint("InflateParams")
  @Override
  protected Dialog buildDialog(Context context) {
    // With a null entry the message shows an empty name, both here and in showCacheSize.
    String name = entry != null ? entry.getName() : "";
    final String text = MessageFormat.format(context.getString(ResourceIds.StringResources.StrRemoveCloudServiceMessage), name);

    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setTitle(ResourceIds.StringResources.StrRemoveCloudServiceTitle);
    dialog.setMessage(text);
    dialog.setNegativeButton(ResourceIds.StringResources.StrCancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface iface, int which) {
        // Message 2005 is sent only when none is already queued, so pressing Cancel again adds no
        // duplicate.
        if (!client.getHandler3().hasMessages(2005)) {
          client.getHandler3().sendEmptyMessage(2005);
        }
      }
    });
    dialog.setPositiveButton(ResourceIds.StringResources.StrRemove, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface iface, int which) {
        EventLogger logger = getSettings().getNavigation();
        long logId = Telemetry.logText(0, getSettings().getCurrentUser());
        try {
          // start / finish events around the removal
          logger.logWithArgs(logId, 1004L, (byte) 50, (byte) 1, new Object[0]);
          // Local files are kept (deleteLocalFiles is false). The session serves as the
          // certificate source. The telemetry log id also serves as the sequence id for clearing
          // the cache and for any switch to the default service.
          handleRemoveCloudService(getSession(), getApp(), false, entry, logId);
        } finally {
          logger.log(logId, 1004L, (byte) 50, (byte) 2);
          Telemetry.end(logId);
        }
      }
    });

    return dialog.create();
  }

  @Override
  public void reattach(DialogManager manager) {
    super.reattach(manager);
    // After a restore the transient host is null until this lookup by clientId runs. The Cancel
    // handler relies on it.
    this.client = (FragmentHost) ((android.support.v4.app.FragmentActivity) manager.getActivity()).getSupportFragmentManager().findFragmentById(clientId);
  }

  @Override
  public boolean isRetainable() {
    return false;
  }

  @Override
  public boolean isCancelable() {
    return false;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    super.onShow(dialog);
    // The cache size is measured only after the dialog is shown, because showCacheSize looks up
    // the dialog's message view.
    showCacheSize();
  }
}
