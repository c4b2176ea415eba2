/*
 * Tells the user that an update changed how the app works and offers to delete the cache now or
 * later. Later just dismisses the dialog. Delete now asks the session to clear the cache with a
 * null listener and false, so nothing reports back to this dialog, which is neither cancelable nor
 * retainable.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.cache.ClearCacheJob.ClearCacheListener;

public class NewFeaturesDialog extends BaseDialog {

    @Override
    protected Dialog buildDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringResources.StrNewFeaturesAvailable);
        builder.setMessage(StringResources.StrAppUpdateChangedAspect);
        builder.setNegativeButton(StringResources.StrLater, null);
        builder.setPositiveButton(StringResources.StrDeleteNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewFeaturesDialog.this.getSession().clearCache((ClearCacheListener) null, false);
            }
        });
        return builder.create();
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean isRetainable() {
        return false;
    }

}
