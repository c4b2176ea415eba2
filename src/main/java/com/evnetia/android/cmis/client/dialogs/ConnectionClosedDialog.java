package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.AbstractLoginFragment;

/**
 * The fragment reference is transient; its id is kept so that reattach can look the fragment up
 * again by that id.
 */
public class ConnectionClosedDialog extends BaseDialog {
  private final int clientId;
  private transient AbstractLoginFragment client;

  public ConnectionClosedDialog(AbstractLoginFragment client) {
    this.client = client;
    // client must be non-null, since its id is read here.
    this.clientId = client.getFragmentId();
  }

  @Override
  protected Dialog buildDialog(Context context) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

    dialog.setTitle(ResourceIds.StringResources.StrError);
    dialog.setMessage(ResourceIds.StringResources.StrErrConnectionClosedEnterOfflineMode);
    dialog.setNegativeButton(ResourceIds.StringResources.StrCancel, null);
    dialog.setPositiveButton(ResourceIds.StringResources.StrOfflineMode, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface iface, int which) {
        // client is the fragment found in reattach after a restore, or the one passed to the
        // constructor.
        client.setOnline(false);
      }
    });

    return dialog.create();
  }

  @Override
  public void reattach(DialogManager manager) {
    super.reattach(manager);
    // look the fragment up again after the dialog was restored
    client = (AbstractLoginFragment) ((android.support.v4.app.FragmentActivity) manager.getActivity()).getSupportFragmentManager().findFragmentById(clientId);
  }
}
