/*
 * Builds the application's default alert dialog and keeps it from closing on back press or an
 * outside touch.
 */
package com.talrania.android.utils.ui.dialog;

import android.app.Dialog;
import android.content.Context;

public class DefaultDialogBundle
    extends DialogBundle
{
    @Override
    protected Dialog buildDialog(Context ctx)
    {
        return getApplication().createAlertDialog(ctx).create();
    }


    @Override
    public boolean isCancelable()
    {
        return false;
    }
}
