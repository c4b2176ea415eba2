package com.evnetia.teamroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;
import com.evnetia.android.cmis.client.fragments.SendInvitationFragment;
import com.talrania.android.utils.webservice.RequestEvent;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Team rooms against the stand-in, the rules the screens rest on (the jobs themselves, through the
 * screens: fragments.TeamRoomScreensAppJobTest): a new room is offered for invitations, and an
 * invitation answered on another device is refused and stays listed.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamRoomAppJobTest extends SignedInApp {

    private RequestEvent answer;

    private JSONObject roomNamed(String name) throws Exception {
        JSONObject rooms = kept().getJSONObject("rooms");
        for (Iterator<String> it = rooms.keys(); it.hasNext();) {
            JSONObject room = rooms.getJSONObject(it.next());
            if (name.equals(room.getString("objname"))) {
                return room;
            }
        }
        return null;
    }

    /** The input dialog as the create-team-room action opens it for the workspace. */
    private InputDialogFragment openCreateDialog() throws Exception {
        activity.openFragment(InputDialogFragment.class, InputDialogFragment.createTeamRoomArgs(workspace.getId2()), true, false);
        waitFor(() -> activity.getTopFragment() instanceof InputDialogFragment);
        return (InputDialogFragment) activity.getTopFragment();
    }

    @Test
    public void createDialogMakesTheRoomAndOffersToInviteToIt() throws Exception {
        InputDialogFragment dialog = openCreateDialog();
        ((EditText) dialog.getView().findViewById(R.id.et_input_text)).setText("Project");
        dialog.confirmSelection();

        assertTrue(waitFor(() -> roomNamed("Project") != null));
        assertTrue(new File(root, "Project").isDirectory());
        assertEquals("alice", roomNamed("Project").getString("owner"));

        // the app offers to invite to the new room
        AppJobScreens.dialog(d -> activity.getString(R.string.StrAuthorizeTeam).equals(String.valueOf(shadowOf(d).getTitle())))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof SendInvitationFragment));
        assertEquals(roomNamed("Project").getString("objaddress"),
                activity.getTopFragment().getArguments().getString("SendInvitationFragmentDirId"));
    }

    @Test
    public void invitationAnsweredElsewhereIsRefusedAndStaysListed() throws Exception {
        String room = roomOfBobInvitingAlice("Shared");
        TeamRoom teamRoom = config.getTeamRoom();
        teamRoom.refreshInvitations(config);
        assertTrue(waitFor(() -> teamRoom.findInvitation(room) != null));
        webService("alice", "r0/invitations/refuse?room=" + room, null); // on another device

        teamRoom.answerInvitation(config, teamRoom.findInvitation(room), true, null, 0L, e -> answer = e);
        assertTrue(waitFor(() -> answer != null));
        assertEquals("No pending invitation for team room " + room, answer.getError().getMessage());
        assertNotNull(teamRoom.findInvitation(room));
        assertEquals("[\"bob\"]", kept().getJSONObject("rooms").getJSONObject(room).getJSONArray("members").toString());
    }
}
