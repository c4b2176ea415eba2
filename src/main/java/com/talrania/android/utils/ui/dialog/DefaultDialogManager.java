/*
 * Shows dialog bundles as support-library dialog fragments instead of activity-managed dialogs.
 * postDialog skips the handler and calls createDialog directly, so show() builds the fragment in
 * the caller's thread. The fragment receives the bundle through its arguments and takes this
 * manager's theme, falling back to the static default.
 */
package com.talrania.android.utils.ui.dialog;

import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.dialogs.DialogBundleFragment;

public class DefaultDialogManager
    extends DialogManager
{
    @SuppressWarnings("hiding")
    protected static final Log2 log = Log2.getLogger(DefaultDialogManager.class);


    public DefaultDialogManager(FragmentActivity activity)
    {
        super(activity);
    }


    public FragmentActivity getHostActivity()
    {
        return (FragmentActivity) this.activity;
    }


    @SuppressWarnings("hiding")
    @Override
    protected void postDialog(DialogBundle bundle)
    {
        createDialog(bundle);
    }


    /**
     * The activity that opens dialog fragments.
     * 
     * @return activity
     */
    @Override
    public Activity getActivity()
    {
        return getHostActivity();
    }


    @SuppressWarnings("hiding")
    @Override
    protected Dialog createDialog(DialogBundle bundle)
    {
        Bundle arguments = DialogBundleFragment.createArguments(bundle);
        DialogBundleFragment dlgFragment = new DialogBundleFragment();
        dlgFragment.setArguments(arguments);
        // The manager's own theme wins over the static default, and -1 means unset; style 0 is
        // DialogFragment.STYLE_NORMAL.
        if (getTheme() != -1)
        {
            dlgFragment.setStyle(0, this.theme);
        }
        else if (getDefaultTheme() != -1)
        {
            dlgFragment.setStyle(0, defaultTheme);
        }
        if (getHostActivity() != null)
        {
            try
            {
                // show can throw, for instance once the activity has saved its state; the error is
                // logged so the caller carries on.
                dlgFragment.show(getHostActivity().getSupportFragmentManager(), "DIALOG_FRAGMENT");
            }
            catch (Exception e)
            {
                log.error(e);
            }
        }
        // show commits its fragment transaction asynchronously, so this can still be null here.
        return dlgFragment.getDialog();
    }
}
