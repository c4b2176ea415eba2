/*
 * A plain dialog that dismisses itself as soon as it is created, so showing it leaves no window on
 * screen.
 */
package com.talrania.android.utils.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class LoadingDialog
    extends Dialog
{
    public LoadingDialog(Context context)
    {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // closes itself right after creation
        dismiss();
    }
}
