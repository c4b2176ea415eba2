/*
 * Shows an alert with a title, a message and one OK button, taking text either as strings or as
 * string resource ids. The int constructor passes null strings and then stores the ids, so
 * buildDialog falls back to the ids whenever a string is null. OK cancels the dialog, which runs
 * onCancel: the bundle closes, and if finishOnCancel is set and a manager is attached, the
 * manager's activity finishes.
 */
package com.talrania.android.utils.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.ResourceIds;

public class MessageDialog
    extends DialogBundle
{
    private final boolean finishOnCancel;

    private final String message;
    private final String title;

    private int messageRes;
    private int titleRes;


    public MessageDialog(int message, int title, int fscContext, boolean finishOnCancel)
    {
        this(null, null, fscContext, finishOnCancel);
        this.messageRes = message;
        this.titleRes = title;
    }


    public MessageDialog(String message, String title, int fscContext, boolean finishOnCancel)
    {
        this.message = message;
        this.title = title;
        this.finishOnCancel = finishOnCancel;
    }


    @Override
    protected Dialog buildDialog(Context ctx)
    {
        //
        // init dialog view
        //
        AlertDialog.Builder memberDialogBuilder = new AlertDialog.Builder(ctx);
        {
            // title
            if (this.title != null)
                memberDialogBuilder.setTitle(this.title);
            else
                memberDialogBuilder.setTitle(this.titleRes);

            // options
            memberDialogBuilder.setCancelable(true);

            // content view
            if (this.message != null)
                memberDialogBuilder.setMessage(this.message);
            else
                memberDialogBuilder.setMessage(this.messageRes);

            memberDialogBuilder.setPositiveButton(
                ResourceIds.StringRes.StrOK,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel rather than dismiss, so onCancel runs and can finish the
                        // activity.
                        dialog.cancel();
                    }
                });
        }

        return memberDialogBuilder.create();
    }


    @Override
    public void onCancel(DialogInterface dlgIf)
    {
        super.onCancel(dlgIf);
        // manager is transient, so after deserialization without reattach it is null and the
        // activity is not finished.
        if (this.finishOnCancel && getManager() != null)
        {
            getManager().getActivity().finish();
        }
    }
}
