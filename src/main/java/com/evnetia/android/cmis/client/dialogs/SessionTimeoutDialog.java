/*
 * Tells the user the session timed out; OK cancels the dialog, and onCancel closes it and shuts
 * down the session's services. A Go Offline button is added only when the session is debuggable
 * and has no pending messages; it takes the session offline and closes the dialog without going
 * through onCancel.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.ResourceIds.StringResources;

public class SessionTimeoutDialog extends BaseDialog {
	
    /**
     * Matches any SessionTimeoutDialog, so a containsDialog lookup finds an existing timeout
     * dialog whatever instance it is.
     */
    public static class SessionTimeoutKey {
        @Override
		public boolean equals(Object o) {
            return o instanceof SessionTimeoutDialog;
        }
    }

    @Override
    protected Dialog buildDialog(Context context) {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringResources.StrSessionTimedOut).setMessage(context.getString(StringResources.StrErrSessionTimeout));
        if (getSession().isDebuggable() && !getSession().hasPendingMessages()) {
        	builder.setNeutralButton(StringResources.StrGoOffline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getSession().goOffline(true, true, true);
                    close();
                }
            });
        }
        builder.setPositiveButton(StringResources.StrOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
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
    
    @Override
    public void onCancel(DialogInterface dialog) {
        close();
        getSession().shutdownServices();
    }
}
