package com.evnetia.teamroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrania.android.utils.webservice.RequestEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Team rooms against the stand-in, the rules the screens rest on (the jobs themselves, through the
 * screens: fragments.TeamRoomScreensAppJobTest): an invitation answered on another device is
 * refused and stays listed.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamRoomAppJobTest extends SignedInApp {

    private RequestEvent answer;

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
