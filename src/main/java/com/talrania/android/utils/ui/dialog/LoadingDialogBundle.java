/*
 * Bundle whose dialog is a self-dismissing LoadingDialog; the manager uses it when no bundle data
 * arrives.
 */
package com.talrania.android.utils.ui.dialog;

import android.app.Dialog;
import android.content.Context;

public class LoadingDialogBundle
    extends DialogBundle
{
    @Override
    protected Dialog buildDialog(Context context)
    {
        return new LoadingDialog(context);
    }
}
