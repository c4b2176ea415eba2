/*
 * Keeps decrypted files in line with the passcode setting. enforcePasscodePolicy acts only when
 * the app's settings have auto-decrypt on. Without a passcode it starts a cache clear whose finish
 * callback either opens this dialog, when the job was cache-only and scanned, or turns
 * auto-decrypt off. With a passcode it dismisses any open instance. The dialog's single button
 * asks the session to delete decrypted files with the dialog as listener, and either finish
 * callback then turns auto-decrypt off and closes it.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClearCacheJob.ClearCacheListener;
import com.evnetia.android.cmis.client.cache.ClearEncryptedDecryptedCacheJob;
import com.evnetia.android.cmis.client.cache.ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener;
import com.evnetia.android.cmis.client.cache.Session;

public class PasscodeDialog2 extends BaseDialog implements DialogInterface.OnClickListener, ClearCacheListener, ClearEncryptedCacheListener {

    /**
     * Without a passcode, asks the user to delete decrypted files if any are found;
     * with a passcode, closes that question if it is shown.
     */
    public static void enforcePasscodePolicy(final CmisClientApp app) {
        if (app != null) {
            final AppSettings settings = app.getSession();
            final Session session = app.getConfig();
            if ((settings != null) && (session != null) && settings.isAutoDecrypt()) {
                if (!session.isPasscodeEnabled()) {
                    // The key check is made before starting the clear and again in its callback,
                    // since an instance may have opened while the job ran.
                    if (!DialogManager.containsDialog(new PasscodeDialogKey())) {
                        session.clearCache(new ClearEncryptedCacheListener() {
                            @Override
                            public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job) {
                                return true;
                            }

                            @Override
                            public void onFinished(ClearEncryptedDecryptedCacheJob job) {
                                // A null job, or one that is not both cache-only and scanned,
                                // switches auto-decrypt off without showing a dialog.
                                if ((job != null) && job.isCacheOnly() && job.isScanned()) {
                                    if (!DialogManager.containsDialog(new PasscodeDialogKey())) {
                                        final PasscodeDialog2 dialog = new PasscodeDialog2();
                                        // The dialog is registered with the manager before the app
                                        // opens it, so later key checks find it.
                                        DialogManager.addDialog(dialog);
                                        app.openDialog(dialog, true);
                                    }
                                } else {
                                    settings.setAutoDecrypt(false);
                                }
                            }
                        }, true);
                    }
                } else {
                    // With a passcode set, any shown instance is dismissed.
                    DialogManager.dismissMatching(new PasscodeDialogKey());
                }
            }
        }
    }

    @Override
    public boolean setDrawerListener2(ClearCacheJob job) {
        return true;
    }

    @Override
    public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job) {
        return true;
    }

    @Override
    protected Dialog buildDialog(Context context) {
        return (new AlertDialog.Builder(context)).setTitle(StringResources.StrAppName)
                .setMessage(StringResources.StrErrCryptPasscodeDisabled)
                .setPositiveButton(StringResources.StrDeleteDecryptedFiles, this)
                .create();
    }

    @Override
    public void onFinished(ClearCacheJob job) {
        // Both finish callbacks turn auto-decrypt off when settings exist, then close the dialog.
        final AppSettings settings = this.getApp().getSession();
        if (settings != null) {
            settings.setAutoDecrypt(false);
        }
        this.close();
    }

    @Override
    public void onFinished(ClearEncryptedDecryptedCacheJob job) {
        final AppSettings settings = this.getApp().getSession();
        if (settings != null) {
            settings.setAutoDecrypt(false);
        }
        this.close();
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean isRetainable() {
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is its own listener, so the finish callbacks above close it once deletion
        // ends.
        this.getSession().deleteDecryptedFiles(this, true);
    }

    /**
     * Key whose equals is true for any PasscodeDialog2 instance, used by enforcePasscodePolicy to
     * avoid a second dialog.
     */
    public static class PasscodeDialogKey {
        @Override
        public boolean equals(Object o) {
            return o instanceof PasscodeDialog2;
        }
    }

}
