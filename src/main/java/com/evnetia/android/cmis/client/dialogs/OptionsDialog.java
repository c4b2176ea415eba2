/*
 * Builds an alert from a DialogOptions object and sends each button press back to that object's
 * click handlers. The dialog is neither retainable nor cancelable.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.ui.dialog.DialogOptions;

/**
 * a dialog with up to 3 buttons
 */
public class OptionsDialog extends BaseDialog {
  private final DialogOptions options;

  public OptionsDialog(DialogOptions options) {
    this.options = options;
  }

  @Override
  protected Dialog buildDialog(Context context) {
    // With null options no builder is made and null is returned.
    AlertDialog dlg = null;
    if (options != null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(context);
      final int titleRes = options.getTitleResId();
      final int messageRes = 0; // the options give their message as text
      // A title resource id of 0 means there is no resource, so the subtitle text is used; when
      // that is null too, the dialog gets no title.
      if (titleRes == 0) {
        final String title = options.getSubtitle();
        if (title != null) {
          dialog.setTitle(title);
        }
      } else {
        dialog.setTitle(titleRes);
      }
      if (messageRes == 0) {
        // A null message leaves the dialog without a message.
        final String message = options.getMessage();
        if (message != null) {
          dialog.setMessage(message);
        }
      } else {
        dialog.setMessage(messageRes);
      }

      // The negative and neutral buttons are added only for a non-zero resource id. The positive
      // button depends on isPositiveVisible instead, so its resource id is not checked.
      if (options.getNegativeResId() != 0) {
        dialog.setNegativeButton(options.getNegativeResId(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface iface, int which) {
            options.onNegativeClick();
          }
        });
      }

      if (options.getNeutralResId() != 0) {
        dialog.setNeutralButton(options.getNeutralResId(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface iface, int which) {
            options.onNeutralClick();
          }
        });
      }

      if (options.isPositiveVisible()) {
        dialog.setPositiveButton(options.getPositiveResId(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface iface, int which) {
            options.onPositiveClick();
          }
        });
      }

      dlg = dialog.create();
    }
    return dlg;
  }

  @Override
  public boolean isRetainable() {
    return false;
  }

  @Override
  public boolean isCancelable() {
    return false;
  }
}
