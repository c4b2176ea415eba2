/*
 * Builds a one-button alert that says no e-mail app is configured; the OK button has a null
 * listener, so pressing it only dismisses the dialog.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.evnetia.android.cmis.client.ResourceIds;

/**
 * show dialog: email app not configured error
 */
public class EMailNotConfiguredDialog extends BaseDialog {

  @Override
  protected Dialog buildDialog(Context context) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setTitle(ResourceIds.StringResources.StrEMail);
    dialog.setMessage(ResourceIds.StringResources.StrErrEMailNotConfigured);
    dialog.setPositiveButton(ResourceIds.StringResources.StrOK, null);
    return dialog.create();
  }
}
