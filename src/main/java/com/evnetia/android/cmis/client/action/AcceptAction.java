/*
 * Accepts a team room invitation from a list entry. isAvailable offers the action only when
 * getThumbnail yields a TeamRoomEntry for the entry. onExecute passes that same entry to the team
 * room service's answerInvitation with true, and the host, cast to ResultListener, receives the
 * outcome. Each execution is bracketed by a telemetry tracking id: a start record goes out before
 * the call, and an end record plus Telemetry.end come after it.
 */
package com.evnetia.android.cmis.client.action;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.webservice.ResultListener;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

/**
 * Offered only for entries that getThumbnail can convert.
 */
public class AcceptAction extends ListItemAction
{
	public AcceptAction()
	{
		super(ResourceIds.StringResources.StrAccept, ResourceIds.DrawableResources.action_accept, ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	@Override
	public void onExecute(FragmentHost host, CmisStorage storage, CmisItem item, CmisEntry entry, int index)
	{
		try
		{
			// The host is cast and handed to answerInvitation as its ResultListener, so with any
			// other kind of host the action does nothing at all.
			if (host instanceof ResultListener)
			{
				TeamRoomEntry tre = getThumbnail(entry);

				if (tre != null)
				{
					EventLogger funts = getStorage().getFunction();
					long appTrackingId = Telemetry.logText(0, getStorage().appVersion);
					// The end record and Telemetry.end run even if answerInvitation throws. The
					// exception then goes to reportError without an event, so an alert or toast
					// appears.
					try
					{
						// The start and end records share appTrackingId, 1000L and 50, and differ
						// only in the last byte.
						funts.logWithArgs(appTrackingId, 1000L, (byte) 50, (byte) 1, tre.getTeamRoom());
						getController().getTeamRoomService().answerInvitation(getController(), tre, true, null, appTrackingId, (ResultListener) host);
					}
					finally
					{
						funts.log(appTrackingId, 1000L, (byte) 50, (byte) 2);
						Telemetry.end(appTrackingId);
					}
				}
			}
		}
		catch (Exception cause)
		{
			reportError(Alert.ErrorKind.Teamroom, null, cause);
		}
	}

	@Override
	public boolean hasNoThumbnail(CmisEntry teamroom)
	{
		return true;
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem item, CmisEntry entry)
	{
		// setPriority runs before the availability test, so the sort position is updated from the
		// view id even when the action ends up not offered.
		ActionFactory.ActionIds actions = ActionFactory.createActionFor(entry, getController());
		setPriority(actions.getViewId());
		return getThumbnail(entry) != null;
	}
}
