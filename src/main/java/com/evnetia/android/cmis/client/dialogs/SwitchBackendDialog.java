/*
 * Asks the user to confirm switching to one cloud service, with its name substituted into the
 * title and message by MessageFormat. Yes runs CloudServiceFragment.switchService inside a
 * telemetry event that logText opens and a finally block closes; No only dismisses.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.text.MessageFormat;

public class SwitchBackendDialog extends BaseDialog {
	/**
	 * Must be non-null, because buildDialog reads its name right away.
	 */
	private final CloudServices.CloudService cloudService;

	public SwitchBackendDialog(final CloudServices.CloudService cloudService) {
		this.cloudService = cloudService;
	}

	@Override
	protected Dialog buildDialog(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		final String cloudServiceName = cloudService.getName();

		String confirmTitle = MessageFormat.format(getApp().getString(StringResources.StrDialogSwitchCloudConfirmTitle), cloudServiceName);
		String confirmMessage = MessageFormat.format(getApp().getString(StringResources.StrPendingActivitiesSwitchBackend), cloudServiceName);

		alertDialogBuilder.setTitle(confirmTitle);
		alertDialogBuilder.setMessage(confirmMessage);
		alertDialogBuilder.setNegativeButton(ResourceIds.StringResources.StrNo, null);
		alertDialogBuilder.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The navigation logger records an opening and a closing entry around the switch
				// under the same event id, and the finally block ends the event even when
				// switchService throws.
				EventLogger cmisAdapter = getSettings().getNavigation();
				long logEvent = Telemetry.logText(0L, getSettings().getCurrentUser());
				try {
					cmisAdapter.logWithArgs(logEvent, 1004L, (byte) 50, (byte) 1, new Object[0]);
					CloudServiceFragment.switchService(getApp(), cloudService, true, logEvent);
				} finally {
					cmisAdapter.log(logEvent, 1004L, (byte) 50, (byte) 2);
					Telemetry.end(logEvent);
				}	
			}
		});
		return alertDialogBuilder.create();
	}
}
