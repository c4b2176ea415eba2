/*
 * Drives folder creation, renaming and deleting through the file list of the signed-in session,
 * and checks each result in the server's folder on disk under root as well as on the screen. input
 * waits for the input screen and types a name into it, error reads its error line, and rowButton
 * taps a row's Rename or Delete button once shownRow has brought that row's panel up. Each step is
 * then confirmed through menuItem or an alert's positive button. The results arrive later, so
 * every check goes through waitFor.
 */
package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.dialogs.SessionTimeoutDialog;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;

import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.ui.dialog.DialogManager;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: in a folder of the file list the user creates folders (action bar's Create folder, the input
 * screen's Create item), renames a file and a folder (the row's Rename button) and deletes them
 * (the row's Delete button, then the confirmation).
 */
@RunWith(RobolectricTestRunner.class)
public class EntryEditAppJobTest extends StandInSession {

    /** The input screen shown, the name typed into its field. */
    private InputDialogFragment input(String text) throws Exception {
        // Waits until the input screen is on top, its view exists and its message line has text,
        // that is, until the screen has been filled in, before typing into it.
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof InputDialogFragment && activity.getTopFragment().getView() != null
                && ((TextView) activity.getTopFragment().getView().findViewById(R.id.tv_message)).length() > 0));
        // While the screen stays on top, each call returns the same fragment, which is why a test
        // can hold on to it across retries and compare it by identity.
        InputDialogFragment input = (InputDialogFragment) activity.getTopFragment();
        ((EditText) input.getView().findViewById(R.id.et_input_text)).setText(text);
        // The typed text replaces whatever the field held, so a second call starts from an empty
        // field.
        return input;
    }

    /**
     * Returns null when the error line is hidden, so no error can be told apart from an error with
     * an empty message.
     */
    private static String error(InputDialogFragment input) {
        TextView error = (TextView) input.getView().findViewById(R.id.tv_error);
        // For example, submitting "  " makes the line visible with StrEnterAName, and that is what
        // this returns.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void createFolderAsksForANameRefusesATakenOneAndMakesTheFolder() throws Exception {
        FileFragment files = openFolders("Reports");
        actionBarItem(activity.getString(R.string.StrCreateFolder));
        // A name of blanks only is refused by the input screen itself; nothing reaches the server.
        InputDialogFragment input = input("  ");
        menuItem(activity.getString(R.string.StrCreate));
        assertEquals(activity.getString(R.string.StrEnterAName), error(input));

        // The folder is made on disk behind the app's back, so its listing does not know it and
        // the refusal has to come from the server's answer.
        new File(root, "Reports/Minutes").mkdir(); // made meanwhile by someone else
        input("Minutes");
        menuItem(activity.getString(R.string.StrCreate));
        // The text must match the server's reason exactly.
        assertTrue(waitFor(() -> "An object named Minutes exists already".equals(error(input)))); // the server's reason
        // After a refusal the same input screen stays on top for another try.
        assertTrue(activity.getTopFragment() == input);

        input("Drafts");
        menuItem(activity.getString(R.string.StrCreate));
        // Success is checked first on the disk the server writes to, then on the screen.
        assertTrue(waitFor(() -> new File(root, "Reports/Drafts").isDirectory()));
        // the input screen closes: the file list, opened on the new folder
        assertTrue(waitFor(() -> activity.getTopFragment() == files && "Drafts".equals(files.getNavigationStack().getCurrentEntry().getName())));
        // Closing the input screen must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    /** The named row's own button with this label, tapped on the panel the shown row brings up (Rename and Delete). */
    private void rowButton(FileFragment files, String name, String label) {
        // shownRow moves the focus with D-pad keys until this row's panel is shown, and it fails
        // the test if the panel never appears.
        View row = shownRow(files, name);
        // Either slot may hold Rename or Delete, so both are tried; a hidden button is skipped
        // even when its label matches.
        for (int id : new int[] { R.id.entry_action_1, R.id.entry_action_2 }) {
            TextView button = (TextView) row.findViewById(id);
            if (button.isShown() && label.equals(button.getText().toString())) {
                touch(button);
                return;
            }
        }
        // Neither slot was shown with this label.
        throw new AssertionError("no " + label + " button on " + name);
    }

    @Test
    public void renameFromTheRowTakesTheNewNameForAFileAndAFolder() throws Exception {
        // Made before the folder is opened, so the first listing already includes it.
        new File(root, "Reports/Old").mkdir();
        FileFragment files = openFolders("Reports");
        assertTrue(waitFor(() -> row(files, "Old") >= 0));
        rowButton(files, "plan.txt", activity.getString(R.string.StrRename));
        input("budget.txt");
        menuItem(activity.getString(R.string.StrRename));
        // One wait covers all three: the file renamed on disk, the input screen closed and the new
        // row in the list.
        assertTrue(waitFor(() -> new File(root, "Reports/budget.txt").isFile() && activity.getTopFragment() == files && row(files, "budget.txt") >= 0));
        // The old name must be gone too, which tells a rename apart from a copy.
        assertFalse(new File(root, "Reports/plan.txt").exists());

        // The same row flow for a folder.
        rowButton(files, "Old", activity.getString(R.string.StrRename));
        input("Archive");
        menuItem(activity.getString(R.string.StrRename));
        assertTrue(waitFor(() -> new File(root, "Reports/Archive").isDirectory() && activity.getTopFragment() == files && row(files, "Archive") >= 0));
        assertFalse(new File(root, "Reports/Old").exists());

        // Brings up budget.txt's panel first, so the tap below tests switching rows while another
        // row's panel is open.
        shownRow(files, "budget.txt"); // with one row's panel up, a tap on another row opens that one
        // List positions count from the top of the data, child views from the first visible row:
        // with Archive at position 3 and the first visible row at 1, its view is child 2.
        touch(files.getListView().getChildAt(row(files, "Archive") - files.getListView().getFirstVisiblePosition()));
        assertTrue(waitFor(() -> "Archive".equals(files.getNavigationStack().getCurrentEntry().getName())));
    }

    @Test
    public void deleteFromTheRowAsksAndRemovesAFileAndAFolder() throws Exception {
        new File(root, "Reports/Old").mkdir();
        FileFragment files = openFolders("Reports");
        assertTrue(waitFor(() -> row(files, "Old") >= 0));
        // The same steps for a file and then a folder; each name is passed to the assertion so a
        // failure shows which one.
        for (String name : new String[] { "plan.txt", "Old" }) {
            rowButton(files, name, activity.getString(R.string.StrDelete));
            // The delete asks first; the newest alert is taken to be that confirmation.
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // gone on the server and from the folder the list shows
            assertTrue(name, waitFor(() -> !new File(root, "Reports/" + name).exists()
                    && StandInSession.child((CmisFolder) files.getNavigationStack().getCurrentEntry(), name) == null && row(files, name) < 0)); // and its row off the list
        }
    }

    /**
     * After the sessions end, each request is answered with a redirect to sign in, not with a
     * result.
     */
    @Test
    public void deleteAfterTheSessionTimedOutShowsTheTimeoutDialogOnce() throws Exception {
        FileFragment files = openFolders("Reports");
        server.endSessions(); // the server's session lifetime passes: it answers with a redirect to sign in
        String timedOut = activity.getString(R.string.StrSessionTimedOut);
        // Two deletes meet the timeout, and the check below needs exactly one timeout dialog after
        // both.
        for (int i = 0; i < 2; i++) { // two answers redirected, one dialog
            rowButton(files, "plan.txt", activity.getString(R.string.StrDelete));
            // Confirms the delete through the showing dialog whose title is not the timeout title,
            // which keeps this step apart from any timeout dialog already up.
            AppJobScreens.dialog(d -> !timedOut.equals(String.valueOf(Shadows.shadowOf(d).getTitle()))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Then waits for a dialog with the timeout error text before the next pass.
            AppJobScreens.dialog(activity.getString(R.string.StrErrSessionTimeout));
        }
        // Counts the alerts still showing with the timeout title.
        List<AlertDialog> shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && timedOut.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))).map(d -> (AlertDialog) d).collect(Collectors.toList());
        // Two redirected answers, yet exactly one timeout dialog is showing.
        assertEquals(1, shown.size());
        // The file survives, since no delete went through.
        assertTrue(new File(root, "Reports/plan.txt").exists());

        shown.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK
        // After OK the dialog manager no longer holds the timeout key and the dialog is closed, so
        // a later timeout can show one again.
        assertTrue(waitFor(() -> !DialogManager.containsDialog(new SessionTimeoutDialog.SessionTimeoutKey()) && !shown.get(0).isShowing()));
    }
}
