/*
 * After a team room is created, confirms it by name and offers to open the invitation screen for
 * it. The hosting fragment is held in a transient field and, after restoration, found again in the
 * activity's support fragment manager by the id captured at construction. Send Invitation opens
 * SendInvitationFragment with arguments built from the result through the host's main activity,
 * and does nothing when the host or activity is unavailable.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrania.android.utils.webservice.messages.TeamRoomResult;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.SendInvitationFragment;

import java.text.MessageFormat;

public class TeamroomCreatedDialog extends BaseDialog {
	
	private final TeamRoomResult teamroom;
	/**
	 * Transient, so it can be null after the dialog is restored. hostId is kept so that reattach
	 * can set it again.
	 */
	private transient FragmentHost host;
	private final int hostId;
	
	public TeamroomCreatedDialog(FragmentHost host, TeamRoomResult teamroom) {
		this.teamroom = teamroom;
		this.host = host;
		// Read now because the transient host is not kept across restoration; a null host here
		// throws.
		this.hostId = host.getFragmentId();
	}

	@Override
	protected Dialog buildDialog(Context context) {
		View view = LayoutInflater.from(context).inflate(
				LayoutResources.dialog_teamroom_created, null, false);
		// The team room name fills the first placeholder of the success message.
		ViewUtils.setTextSafe((TextView) view
				.findViewById(ViewIdResources.tv_teamroomCreated), MessageFormat
				.format(context
						.getString(StringResources.StrTeamroomSuccessfullyCreated),
						teamroom.getName()));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle(context.getString(StringResources.StrAuthorizeTeam));
		builder.setNegativeButton(StringResources.StrCancel, null);
		builder.setPositiveButton(StringResources.StrSendInvitation,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(teamroom != null && host != null){
			            	MainActivity activity=host.getMainActivity();
			            	if(activity != null){
			            		activity.openFragment(SendInvitationFragment.class, 
			            			SendInvitationFragment.argumentsFromRequest(teamroom), true, false);
			            	}
			            }
					}
				});
		return builder.create();
	}

	@Override
	public void reattach(DialogManager dialogManager) {
		super.reattach(dialogManager);
		// The manager's activity is cast to a support FragmentActivity, which fails for any other
		// activity; when no fragment has hostId, host becomes null and Send Invitation does
		// nothing.
		android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) dialogManager.getActivity();
		host = (FragmentHost) activity.getSupportFragmentManager().findFragmentById(hostId);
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
