/*
 * Refuses a team-room invitation attached to a list entry, provided the entry has a thumbnail and
 * the host can receive the service's result.
 */
package com.evnetia.android.cmis.client.action;

import android.content.Intent;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

public class RefuseAction extends ListItemAction {

	public RefuseAction() {
		super(ResourceIds.StringResources.StrRefuse, ResourceIds.DrawableResources.action_refuse,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	@Override
	public void onExecute(final FragmentHost host, final CmisStorage storage, CmisItem parent, final CmisEntry entry, int index) {
		try {

			// Hosts that do not implement ResultListener get no refusal and no telemetry, because
			// the host receives the answer.
			if (host instanceof ResultListener) {
				final TeamRoomEntry thumbnail = getThumbnail(entry);
				if (thumbnail != null) {

					final EventLogger eventLogger = getStorage().getFunction();
					// Event 1016 gets a start marker carrying the team room and an end marker in
					// finally, so the end marker is written even if answerInvitation throws.
					final long handle = Telemetry.logText(0, getStorage().getCurrentUser());
					try {

						// Log refuse event
						eventLogger.logWithArgs(handle, 1016L, (byte) 50, (byte) 1, thumbnail.getTeamRoom());

						// Refuse invitation
						getController().getTeamRoomService().answerInvitation(getController(), thumbnail, false, null, handle, (ResultListener) host);
					}
					finally {

						// Log refuse event
						eventLogger.log(handle, 1016L, (byte) 50, (byte) 2);

						// End telemetry
						Telemetry.end(handle);
					}
				}
			}
		}
		catch (final Exception ex) {
			// Any exception, including one from logging, is reported as a team-room error.
			reportError(Alert.ErrorKind.Teamroom, null, ex);
		}
	}

	@Override
	public boolean hasNoThumbnail(final CmisEntry entry) {
		// Always true, whatever the entry.
		return true;
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem parent, CmisEntry entry) {

		//Active intents for actions overview 
		final int intent = ActionFactory.createActionFor(entry, getController()).getNegativeId();
		// Sets the priority on every availability check. Availability depends only on the
		// thumbnail, not on a read-only context.
		setPriority(intent);

		// Check for action preview
		return (getThumbnail(entry) != null);
	}
}
