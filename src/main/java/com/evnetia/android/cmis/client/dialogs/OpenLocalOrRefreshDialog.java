/*
 * Asks whether to open the locally stored copy of a document or refresh it from the server. Both
 * buttons call the session's openOrRefresh on the same item with the first two flags set to true.
 * No passes true as the third flag and Yes passes false. Each click is wrapped in a telemetry
 * record: a log id is made for the current user, a start event carrying the item is logged, and
 * then a finish event is logged and the record ended.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.evnetia.android.cmis.client.ResourceIds;

import java.text.MessageFormat;

/**
 * show dialog: open local or refresh
 */
public class OpenLocalOrRefreshDialog extends BaseDialog {
  private final DocumentItem item;

  /**
   * itm must be non-null, since buildDialog reads its name for both title and message.
   */
  public OpenLocalOrRefreshDialog(DocumentItem itm) {
    this.item = itm;
  }

  @Override
  protected Dialog buildDialog(Context context) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setTitle(item.getName());
    dialog.setMessage(MessageFormat.format(context.getString(ResourceIds.StringResources.StrOpenLocalOrRefresh), item.getName()));
    dialog.setNegativeButton(ResourceIds.StringResources.StrNo, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface iface, int which) {
        // The log id from logText ties the start event, the finish event and Telemetry.end to this
        // single click; it is also handed to openOrRefresh.
        EventLogger logger = getSettings().getFunction();
        long logId = Telemetry.logText(0, getSettings().getCurrentUser());
        try {
          // start / finish events around the open call
          logger.logWithArgs(logId, 1009L, (byte) 50, (byte) 1, item);
          getSession().openOrRefresh(item, true, true, logId);
        } finally {
          logger.log(logId, 1009L, (byte) 50, (byte) 2);
          Telemetry.end(logId);
        }
      }
    });
    dialog.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface iface, int which) {
        EventLogger logger = getSettings().getFunction();
        long logId = Telemetry.logText(0, getSettings().getCurrentUser());
        try {
          // Same event codes as the No button; the only difference is the false third flag passed
          // to openOrRefresh below.
          logger.logWithArgs(logId, 1009L, (byte) 50, (byte) 1, item);
          getSession().openOrRefresh(item, true, false, logId);
        } finally {
          logger.log(logId, 1009L, (byte) 50, (byte) 2);
          Telemetry.end(logId);
        }
      }
    });
    return dialog.create();
  }
}
