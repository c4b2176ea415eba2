/*
 * Base for a serializable description of a dialog that builds its Dialog on demand and keeps its
 * dismissed flag across recreation. The manager and the built dialog are transient, and reattach
 * sets a new manager and drops any dialog built for an earlier context. Every built dialog reports
 * back to the bundle: cancel closes it, dismiss tells the manager so it drops the bundle from the
 * active list, and show dismisses again a dialog whose bundle was already dismissed.
 */
package com.talrania.android.utils.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

import java.io.Serializable;

public abstract class DialogBundle
    implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
    DialogInterface.OnShowListener, Serializable
{
    protected static final Log2 log = Log2.getLogger(DialogBundle.class);

    protected boolean dismissed = false;
    protected transient DialogManager manager = null;
    protected transient Dialog dialog = null;


    public Dialog getDialog(Context ctx)
    {
        Dialog dialog = this.dialog;
        if (dialog == null)
        {
            // built into a local: close() may run on a job's thread meanwhile and clear the field
            this.dialog = dialog = buildDialog(ctx);
            // Listeners are set only on a real dialog. A null result from buildDialog is returned
            // as is, and a later call tries to build again.
            if (dialog != null)
            {
                dialog.setOnDismissListener(this);
                dialog.setOnCancelListener(this);
                // Back press and outside touch both follow isCancelable.
                dialog.setCancelable(isCancelable());
                dialog.setCanceledOnTouchOutside(isCancelable());
                dialog.setOnShowListener(this);
            }
        }
        return dialog;
    }


    public void setManager(@SuppressWarnings("hiding") DialogManager manager)
    {
        this.manager = manager;
    }


    protected abstract Dialog buildDialog(Context ctx);


    public DialogManager getManager()
    {
        return this.manager;
    }


    /**
     * Set the manager and reset the dialog.
     */
    public void reattach(DialogManager newManager)
    {
        setManager(newManager);
        this.dialog = null;
    }


    public void close()
    {
        // The flag is set first, so a dialog that shows after this point is dismissed again by
        // onShow.
        this.dismissed = true;
        if (this.dialog != null)
        {
            try
            {
                this.dialog.dismiss();
            }
            catch (Throwable ex)
            {
                // failures while dismissing are ignored
            }
            // The field is cleared even if dismiss failed, so the next getDialog builds a fresh
            // dialog.
            this.dialog = null;
        }
    }


    public boolean isDismissed()
    {
        return this.dismissed;
    }


    public boolean isCancelable()
    {
        return true;
    }


    public boolean isRetainable()
    {
        return true;
    }


    protected BaseApplication getApplication()
    {
        return BaseApplication.getInstance();
    }


    @Override
    public void onCancel(@SuppressWarnings("unused") DialogInterface dialog)
    {
        close();
    }


    @Override
    public void onDismiss(@SuppressWarnings("unused") DialogInterface dlgIf)
    {
        // The dialog field is left set here; only close and reattach clear it.
        this.dismissed = true;
        if (getManager() != null)
        {
            getManager().onDialogDismissed(this);
        }
    }


    @Override
    public void onShow(DialogInterface dlgIf)
    {
        // a bundle already marked as dismissed does not stay visible
        if (this.dismissed && dlgIf != null)
            dlgIf.dismiss();
    }
}
