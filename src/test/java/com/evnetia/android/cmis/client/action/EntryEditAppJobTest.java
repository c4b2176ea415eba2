package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;
import com.talrania.android.utils.cmis.document.CmisEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Delete, rename and create folder as the entry menu runs them, through their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EntryEditAppJobTest extends StandInSession {

    private void run(Class<? extends Action> type, CmisEntry parent, CmisEntry entry) throws Exception {
        ActionRegistry registry = config.getActionRegistry();
        Action action = registry.findActionByClass(type);
        assertTrue(type.getSimpleName(), ActionRegistry.isActionEnabled(action, host(), storage, parent, entry));
        registry.execute(host(), action.getUid(), storage, parent, entry, 0);
    }

    /** The input dialog the action opened, its text set and its confirm button pressed. */
    private void confirmInput(String text) throws Exception {
        // shown once its mode has put the question into the message line
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof InputDialogFragment && activity.getTopFragment().getView() != null
                && ((TextView) activity.getTopFragment().getView().findViewById(R.id.tv_message)).length() > 0));
        InputDialogFragment input = (InputDialogFragment) activity.getTopFragment();
        EditText field = (EditText) input.getView().findViewById(R.id.et_input_text);
        field.setText(text);
        input.confirmSelection();
    }

    @Test
    public void deleteAsksAndRemovesTheDocument() throws Exception {
        CmisEntry plan = child(list(reports), "plan.txt");
        run(DeleteAction.class, reports, plan);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !new File(root, "Reports/plan.txt").exists()));
    }

    @Test
    public void renameTakesTheNewName() throws Exception {
        CmisEntry plan = child(list(reports), "plan.txt");
        run(RenameAction.class, reports, plan);
        confirmInput("budget.txt");
        assertTrue(waitFor(() -> new File(root, "Reports/budget.txt").isFile()));
        assertFalse(new File(root, "Reports/plan.txt").exists());
    }

    @Test
    public void renameOntoATakenNameShowsTheServerErrorAndKeepsBoth() throws Exception {
        Files.write(new File(root, "Reports/budget.txt").toPath(), "old budget".getBytes(StandardCharsets.UTF_8));
        CmisEntry plan = child(list(reports), "plan.txt");
        run(RenameAction.class, reports, plan);
        confirmInput("budget.txt");
        InputDialogFragment input = (InputDialogFragment) activity.getTopFragment();
        TextView error = (TextView) input.getView().findViewById(R.id.tv_error);
        assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertFalse(error.getText().toString().isEmpty());
        assertTrue(new File(root, "Reports/plan.txt").isFile());
        assertEquals("old budget", new String(Files.readAllBytes(new File(root, "Reports/budget.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void createFolderMakesTheFolder() throws Exception {
        run(CreateFolderAction.class, workspace, reports);
        confirmInput("Minutes");
        assertTrue(waitFor(() -> new File(root, "Reports/Minutes").isDirectory()));
    }
}
