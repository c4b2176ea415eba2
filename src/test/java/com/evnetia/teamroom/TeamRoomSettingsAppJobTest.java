package com.evnetia.teamroom;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The team room jobs follow the service's settings: a service that configures no sending of
 * invitations still creates rooms, but offers no invitation to the new room.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamRoomSettingsAppJobTest extends SignedInApp {

    @Override
    protected void beforeSignIn() {
        CmisClientApp.getInstance().getProperties().remove("service.folio.teamroom.invitation.send");
    }

    @Test
    public void withoutInvitationServiceNoInvitationIsOfferedForTheNewRoom() throws Exception {
        activity.openFragment(InputDialogFragment.class, InputDialogFragment.createTeamRoomArgs(workspace.getId2()), true, false);
        waitFor(() -> activity.getTopFragment() instanceof InputDialogFragment);
        InputDialogFragment dialog = (InputDialogFragment) activity.getTopFragment();
        ((EditText) dialog.getView().findViewById(R.id.et_input_text)).setText("Project");
        dialog.confirmSelection();
        assertTrue(waitFor(() -> new File(root, "Project").isDirectory()));
        waitFor(() -> !(activity.getTopFragment() instanceof InputDialogFragment)); // the result is in: the screen closes
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
