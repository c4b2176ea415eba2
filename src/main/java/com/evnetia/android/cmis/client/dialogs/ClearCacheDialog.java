/*
 * Asks the user to confirm clearing local data storage and, on Yes, starts the clear through the
 * session, with clearAll passed along to choose its scope. The dialog reports itself as neither
 * retainable nor cancelable.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;

public class ClearCacheDialog extends BaseDialog {
	final boolean clearAll;

	public ClearCacheDialog(boolean clearAll) {
		this.clearAll = clearAll;
	}

	@Override
	protected Dialog buildDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(StringResources.StrLocalDataStorage);
		builder.setMessage(StringResources.StrDialogClearAllCache);
		builder.setNegativeButton(StringResources.StrNo, null);
		builder.setPositiveButton(StringResources.StrYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// No listener is passed, so no progress comes back to this dialog; the cast picks
            	// the ClearCacheListener overload of clearCache for the null argument.
            	getSession().clearCache((ClearCacheJob.ClearCacheListener) null, clearAll);
            }
        });
        return builder.create();
	}
	
	@Override
	public boolean isRetainable() {
		return false;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}
}
