/*
 * Shows dialog bundles and toasts for one activity, moving the work onto the activity's main
 * looper through a Handler whose messages it handles itself. Bundles are tracked in a static
 * concurrent queue shared by every manager: detach drops the activity, and restoreAll reposts
 * every tracked bundle through a new manager. show posts message 4, which hands the bundle to
 * Activity.showDialog with id 2000, the id that onCreateDialog here handles when the activity
 * forwards its callback. A dismissed bundle is removed from the queue and reported to the activity
 * if it implements ActivityCallbacks.
 */
package com.talrania.android.utils.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.base.ActivityCallbacks;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DialogManager implements Handler.Callback
{
    protected static final Log2 log = Log2.getLogger(DialogManager.class);
    /**
     * Static, so tracked bundles outlive any single manager; the concurrent queue lets
     * dismissMatching and restoreAll iterate while other threads add or remove.
     */
    protected static final ConcurrentLinkedQueue<DialogBundle> activeDialogs =
        new ConcurrentLinkedQueue<DialogBundle>();
    /**
     * -1 means no default theme; applyTheme and subclasses check for it.
     */
    protected static int defaultTheme = -1;

    protected Activity activity;
    protected final Handler handler;
    protected int theme = -1;

    protected Toast toast = null;


    public DialogManager(Activity activity)
    {
        super();
        this.activity = activity;
        // The handler is bound to the main looper, so handleMessage, toasts and dialog creation
        // run on the UI thread whatever thread posts.
        this.handler = new Handler(getActivity().getMainLooper(), this);
    }


    public static void setDefaultTheme(int theme)
    {
        defaultTheme = theme;
    }


    @SuppressWarnings("javadoc")
    private void showToast(Object message, int msgRes, int duration)
    {
        // A string message wins over a resource id, and a null message with an id of 0 or less
        // shows nothing. One Toast is reused, so a new message replaces the text of the current
        // one.
        if (message != null)
        {
            if (this.toast != null)
            {
                this.toast.setText(message.toString());
                this.toast.setDuration(duration);
            }
            else if (this.activity != null)
            {
                this.toast = Toast.makeText(this.activity, message.toString(), duration);
            }
            else
            {
                // Falls back to the application context once detach has cleared the activity.
                this.toast = Toast.makeText(getApplication(), message.toString(), duration);
            }
            this.toast.show();
        }
        else if (msgRes > 0)
        {
            if (this.toast != null)
            {
                this.toast.setText(msgRes);
                this.toast.setDuration(duration);
            }
            else if (this.activity != null)
            {
                this.toast = Toast.makeText(this.activity, msgRes, duration);
            }
            else
            {
                this.toast = Toast.makeText(getApplication(), msgRes, duration);
            }
            this.toast.show();
        }
    }


    @SuppressWarnings("deprecation")
    @Deprecated
    private boolean handleDialogMessage(Message msg)
    {
        if (msg.obj != null)
        {
            DialogBundle bundle = (DialogBundle) msg.obj;
            if (!bundle.isDismissed())
            {
                // After detach there is no activity; the bundle stays active for restoreAll.
                if (this.activity == null)
                    return true;
                Bundle data = new Bundle();
                data.putSerializable("Dialog", bundle);
                // The bundle travels under "Dialog" and is read back by onCreateDialog with the
                // same id.
                this.activity.showDialog(2000, data);
            }
            else
            {
                // A bundle already dismissed takes the cleanup path instead of being shown.
                onDialogDismissed(bundle);
            }
        }
        return true;
    }


    public static boolean dismissMatching(Object o)
    {
        boolean isDismissed = false;
        // The argument's equals decides the match, and every matching bundle is closed, not just
        // the first.
        for (DialogBundle bundle : activeDialogs)
        {
            if (o.equals(bundle))
            {
                bundle.close();
                isDismissed = true;
            }
        }
        return isDismissed;
    }


    public static boolean containsDialog(Object o)
    {
        for (DialogBundle bundle : activeDialogs)
        {
            if (o.equals(bundle))
            {
                return true;
            }
        }
        return false;
    }


    @SuppressWarnings("hiding")
    public static int getDefaultTheme()
    {
        return defaultTheme;
    }


    public static void addDialog(DialogBundle b)
    {
        activeDialogs.add(b);
    }


    public static void clearDialogs()
    {
        activeDialogs.clear();
    }


    public static boolean removeDialog(DialogBundle b)
    {
        return activeDialogs.remove(b);
    }


    public Dialog onCreateDialog(int id, Bundle data)
    {
        switch (id)
        {
            case 2000:
                DialogBundle bundle = (DialogBundle) data.getSerializable("Dialog");
                // Without a bundle a LoadingDialogBundle is used, whose dialog dismisses itself at
                // once.
                if (bundle == null)
                    return createDialog(new LoadingDialogBundle());
                else
                    return createDialog(bundle);

            default:
                break;
        }
        return null;
    }


    /**
     * Applies theme to created dialog
     */
    public void applyTheme(Dialog result)
    {
        if (result != null)
        {
            // The instance theme wins over the static default, and -1 means unset for both.
            if (this.theme != -1)
                result.getContext().setTheme(this.theme);
            else if (getDefaultTheme() != -1)
                result.getContext().setTheme(getDefaultTheme());
        }
    }


    /**
     * Posts the bundle to the handler, which shows it through the activity.
     */
    protected void postDialog(DialogBundle bundle)
    {
        // Message 4 is handled on the main thread by handleDialogMessage.
        this.handler.sendMessage(Message.obtain(this.handler, 4, bundle));
    }


    public void postToast(String o, int r, int duration)
    {
        // Resource id goes in arg1, duration in arg2 and text in obj, matching case 1 of
        // handleMessage.
        this.handler.sendMessage(Message.obtain(this.handler, 1, r, duration, o));
    }


    public Activity getActivity()
    {
        return this.activity;
    }


    /**
     * Creates a dialog from the given bundle and applies current theme.
     * 
     * @return dialog
     */
    @SuppressWarnings("hiding")
    protected Dialog createDialog(DialogBundle bundle)
    {
        Dialog dialog = bundle.getDialog(this.activity);
        applyTheme(dialog);
        try
        {
            // Any failure from show, including a null dialog from buildDialog, is logged rather
            // than passed to the caller.
            dialog.show();
        }
        catch (Throwable ex)
        {
            log.error("createDialog(): " + ex);
        }
        return dialog;
    }


    public void detach()
    {
        this.toast = null;
        this.activity = null;
    }


    public void show(DialogBundle bundle)
    {
        // show does not add the bundle to activeDialogs; callers use addDialog so the bundle can
        // be restored or matched later.
        if (!bundle.isDismissed())
        {
            bundle.setManager(this);
            postDialog(bundle);
        }
        else
            onDialogDismissed(bundle);
    }


    public int getTheme()
    {
        return this.theme;
    }


    /**
     * The managed dialog has just been closed
     */
    public void onDialogDismissed(DialogBundle bundle)
    {
        if (bundle != null)
        {
            // Removal uses the bundle's equals, as ConcurrentLinkedQueue.remove does.
            removeDialog(bundle);

            if (this.activity instanceof ActivityCallbacks)
                ((ActivityCallbacks) this.activity).onDialogClosed(bundle);
        }
    }


    public Handler getHandler()
    {
        return this.handler;
    }


    public BaseApplication getApplication()
    {
        return BaseApplication.getInstance();
    }


    @Override
    public boolean handleMessage(Message msg)
    {
        boolean handled;
        DialogBundle bundle;
        // 1 shows a toast, 2 reposts a bundle unless it was dismissed meanwhile, 3 closes a bundle
        // and 4 shows it through the activity; other codes return false.
        switch (msg.what)
        {
            case 1:
                this.showToast(msg.obj, msg.arg1, msg.arg2);
                handled = true;
                break;
            case 2:
                bundle = (DialogBundle) msg.obj;
                if (!bundle.isDismissed())
                    postDialog(bundle);
                else
                    onDialogDismissed(bundle);
                handled = true;
                break;
            case 3:
                bundle = (DialogBundle) msg.obj;
                bundle.close();
                handled = true;
                break;
            case 4:
                handled = handleDialogMessage(msg);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }


    public void showDefaultIfPending()
    {
        if (getApplication().hasPendingMessages())
        {
            show(createDefaultBundle());
        }
    }


    public void restoreAll()
    {
        // Each tracked bundle is bound to this manager and reposted, and handleDialogMessage
        // reports bundles dismissed meanwhile instead of showing them.
        for (DialogBundle bundle : activeDialogs)
        {
            bundle.setManager(this);
            postDialog(bundle);
        }
    }


    protected DialogBundle createDefaultBundle()
    {
        return new DefaultDialogBundle();
    }
}
