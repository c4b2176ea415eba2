/*
 * Shows a titled message saying no application can open the file's type, with an OK button that
 * only dismisses it.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.evnetia.android.cmis.client.ResourceIds;

public class NoAppForFileTypeDialog extends BaseDialog {

	@Override
	protected Dialog buildDialog(Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(ResourceIds.StringResources.StrOpenIn)
				.setMessage(ResourceIds.StringResources.StrErrNoApplicationForFileType)
				.setPositiveButton(ResourceIds.StringResources.StrOK, null)
				.create();
	}

}
