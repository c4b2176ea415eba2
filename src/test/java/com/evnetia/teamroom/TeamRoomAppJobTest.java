package com.evnetia.teamroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.action.AcceptAction;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.action.RefuseAction;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;
import com.evnetia.android.cmis.client.fragments.InvitationsFragment;
import com.evnetia.android.cmis.client.fragments.SendInvitationFragment;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.webservice.RequestEvent;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Team rooms as the signed-in app offers them, against the stand-in: creating one from the input
 * dialog the create action opens (then offered to invite to it), sending invitations from the
 * invitation screen, the invitations screen listing what the session's TeamRoom fetched, and the
 * accept and refuse actions run from it.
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
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof SendInvitationFragment));
        assertEquals(roomNamed("Project").getString("objaddress"),
                activity.getTopFragment().getArguments().getString("SendInvitationFragmentDirId"));
    }

    @Test
    public void createDialogShowsTheServersRefusal() throws Exception {
        new File(root, "Project").mkdir();
        InputDialogFragment dialog = openCreateDialog();
        ((EditText) dialog.getView().findViewById(R.id.et_input_text)).setText("Project");
        dialog.confirmSelection();

        TextView error = dialog.getView().findViewById(R.id.tv_error);
        assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertTrue(error.getText().toString(), error.getText().toString().contains("An object named Project exists already"));
        assertTrue(dialog.getView().findViewById(R.id.et_input_text).isEnabled()); // input again
        assertNull(roomNamed("Project"));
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

    @Test
    public void sendInvitationScreenInvitesTheRecipient() throws Exception {
        String room = webService("alice", "r0/create?name=Project", null).getJSONObject("teamroom").getString("objaddress");
        activity.openFragment(SendInvitationFragment.class,
                SendInvitationFragment.createArguments(workspace.getId2(), room, "Project", new String[] { "carol@example.com" }), false, false);
        waitFor(() -> activity.getTopFragment() instanceof SendInvitationFragment);
        SendInvitationFragment screen = (SendInvitationFragment) activity.getTopFragment();
        ((EditText) screen.getView().findViewById(R.id.et_message)).setText("Please join");
        screen.confirmSelection();

        assertTrue(waitFor(() -> kept().getJSONArray("invitations").length() == 1));
        JSONObject invitation = kept().getJSONArray("invitations").getJSONObject(0);
        assertEquals("carol@example.com", invitation.getString("user"));
        assertEquals(room, invitation.getString("objaddress"));
        assertEquals("alice", invitation.getString("issuer"));
        assertEquals("Please join", kept().getJSONObject("rooms").getJSONObject(room).getString("message"));
    }

    @Test
    public void invitationsScreenListsThePendingInvitation() throws Exception {
        roomOfBobInvitingAlice("Shared");
        activity.openFragment(InvitationsFragment.class, null, false, false);
        waitFor(() -> activity.getTopFragment() instanceof InvitationsFragment);
        InvitationsFragment screen = (InvitationsFragment) activity.getTopFragment();
        assertTrue(waitFor(() -> screen.getListView().getCount() > 0));
        assertEquals(1, screen.getListView().getCount());
        View row = screen.getListView().getAdapter().getView(0, null, screen.getListView());
        assertEquals("Shared", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
    }

    /** Runs the accept or refuse action on the invited room, from the invitations screen that lists it. */
    private InvitationsFragment answerOnInvitationsScreen(String room, Class<? extends Action> answer) throws Exception {
        activity.openFragment(InvitationsFragment.class, null, false, false);
        waitFor(() -> activity.getTopFragment() instanceof InvitationsFragment);
        InvitationsFragment screen = (InvitationsFragment) activity.getTopFragment();
        assertTrue(waitFor(() -> screen.getListView().getCount() == 1));

        CmisFolder invitedRoom = new CmisFolder(workspace.getId2()); // the room as the screen loads it
        invitedRoom.setId(room);
        ActionRegistry actions = config.getActionRegistry();
        Action action = actions.findActionByClass(answer);
        assertTrue(ActionRegistry.isActionEnabled(action, screen, storage, workspace, invitedRoom));
        actions.execute(screen, action.getUid(), storage, workspace, invitedRoom, 0);
        return screen;
    }

    @Test
    public void acceptActionMakesAliceAMember() throws Exception {
        String room = roomOfBobInvitingAlice("Shared");
        InvitationsFragment screen = answerOnInvitationsScreen(room, AcceptAction.class);

        assertTrue(waitFor(() -> kept().getJSONArray("invitations").length() == 0));
        assertEquals("[\"bob\",\"alice\"]", kept().getJSONObject("rooms").getJSONObject(room).getJSONArray("members").toString());
        assertTrue(waitFor(() -> screen.getListView().getCount() == 0));
    }

    @Test
    public void refuseActionDropsTheInvitationWithoutMembership() throws Exception {
        String room = roomOfBobInvitingAlice("Shared");
        InvitationsFragment screen = answerOnInvitationsScreen(room, RefuseAction.class);

        assertTrue(waitFor(() -> kept().getJSONArray("invitations").length() == 0));
        assertEquals("[\"bob\"]", kept().getJSONObject("rooms").getJSONObject(room).getJSONArray("members").toString());
        assertTrue(waitFor(() -> screen.getListView().getCount() == 0));
    }
}
