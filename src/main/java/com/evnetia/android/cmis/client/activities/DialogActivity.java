package com.evnetia.android.cmis.client.activities;

import android.content.Context;
import android.content.Intent;

import com.talrania.android.utils.ui.activities.dialog.DialogActivity2;
import com.talrania.android.utils.ui.dialog.DefaultDialogManager;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogManager;

/**
 * Shows a single dialog when no screen of the app is in front, e.g. from a notification.
 */
public class DialogActivity extends DialogActivity2 {

    /**
     * The intent that opens this activity with the given dialog, under the extra that
     * showDialogFromIntent reads.
     */
    public static Intent newDialogIntent(Context context, DialogBundle dialog) {
        final Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DialogActivityId", dialog);
        return intent;
    }

    private DialogManager manager;
    private DialogBundle further;

    @Override
    protected DialogManager createDialogManager() {
        manager = new DefaultDialogManager(this);
        return manager;
    }

    /**
     * Further dialogs requested while this activity is in front go to its own manager.
     */
    @Override
    public void showDialog(DialogBundle bundle) {
        further = bundle;
        manager.show(bundle);
    }

    /**
     * A dialog that opened a further one leaves this activity open until that one is closed too.
     */
    @Override
    public void onDialogClosed(DialogBundle bundle) {
        if (further == null || further.isDismissed()) {
            super.onDialogClosed(bundle);
        }
    }
}
