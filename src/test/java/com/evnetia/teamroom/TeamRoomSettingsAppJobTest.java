/*
 * Signs in with the service property for sending team room invitations removed, then creates a
 * team room through the screens. The path is: open the Cloud folder list from the drawer, enter
 * Projects, choose Create teamroom from the action bar, type a name in the input dialog and
 * confirm with Done. The test then checks that the room's folder appears on the server under
 * Projects. It also checks that, once the dialog has closed, no alert dialog was shown.
 */
package com.evnetia.teamroom;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.BrowseAppJobTest;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;
import com.evnetia.android.cmis.client.fragments.TeamRoomScreensAppJobTest;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;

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
        // Runs after the server starts but before the activity is built and alice signs in, so the
        // session never sees the invitation property. Projects is created here so that it is in
        // the first listing.
        CmisClientApp.getInstance().getProperties().remove("service.folio.teamroom.invitation.send");
        new File(root, "Projects").mkdir();
    }

    @Test
    public void withoutInvitationServiceNoInvitationIsOfferedForTheNewRoom() throws Exception {
        NavigationDrawer drawer = activity.getDrawerHelper();
        // The drawer is opened before its entry's click listener is invoked directly.
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 10).onClick(null); // "Cloud"
        // Waits until the folder list is on top and already lists Projects, so that it can be
        // opened.
        waitFor(() -> activity.getTopFragment() instanceof FileFragment && BrowseAppJobTest.names((FileFragment) activity.getTopFragment()).contains("Projects"));
        TeamRoomScreensAppJobTest.open((FileFragment) activity.getTopFragment(), "Projects"); // Create teamroom in its action bar
        AppJobScreens.action(activity, activity.getString(R.string.StrCreateTeamroom));
        waitFor(() -> activity.getTopFragment() instanceof InputDialogFragment && activity.getTopFragment().getView() != null);
        EditText name = activity.getTopFragment().getView().findViewById(R.id.et_input_text);
        name.setText("Project");
        // Done submits the name without a button press.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done
        // The room is created as a folder with the typed name under Projects on the server.
        assertTrue(waitFor(() -> new File(root, "Projects/Project").isDirectory()));
        waitFor(() -> !(activity.getTopFragment() instanceof InputDialogFragment)); // the result is in: the screen closes
        // No alert dialog at all has appeared in this test, so none offered to invite anyone to
        // the new room.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
