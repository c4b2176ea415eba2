/*
 * Asks whether to switch to offline mode while activities are pending. Yes calls the session's
 * goOffline with all three flags set to true.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.ResourceIds;

/**
 * show dialog: switch to offline mode?
 */
public class SwitchToOfflineDialog extends BaseDialog {

  @Override
  protected Dialog buildDialog(Context context) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

    dialog.setTitle(ResourceIds.StringResources.StrSwitchToOfflineMode);
    dialog.setMessage(ResourceIds.StringResources.StrPendingActivitiesOfflineMode);
    // No has a null listener, so it only dismisses the dialog and the session stays as it is.
    dialog.setNegativeButton(ResourceIds.StringResources.StrNo, null);
    dialog.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface iface, int which) {
        getSession().goOffline(true, true, true);
      }
    });

    return dialog.create();
  }
}
