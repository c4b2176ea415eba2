/*
 * Checks which entry actions the registry offers in the signed-in session from StandInSession, by
 * parent and entry. Offline mode drops the edits that need the server but keeps copy link and
 * info; a folder can take new content, but the workspace, asked for with no parent, cannot. Each
 * test compares the action classes that offered collects.
 */
package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrania.android.utils.cmis.document.CmisEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which actions the entry menu offers, by session mode, entry kind and the server's rights. */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesAppJobTest extends StandInSession {

    /**
     * Gathers the classes of the offered actions in the registry's order, so a test checks them by
     * type and not by instance.
     */
    private List<Class<?>> offered(CmisEntry parent, CmisEntry entry) {
        List<Class<?>> types = new ArrayList<>();
        for (Action action : config.getActionRegistry().getAvailableActions(host(), config, storage, parent, entry)) {
            types.add(action.getClass());
        }
        return types;
    }

    @Test
    public void offlineModeKeepsOnlyWhatWorksWithoutTheServer() throws Exception {
        // list fetches the Reports listing from the server first, so child can find plan.txt in
        // it.
        CmisEntry plan = child(list(reports), "plan.txt");
        List<Class<?>> online = offered(reports, plan);
        assertTrue(online.contains(DeleteAction.class) && online.contains(RenameAction.class) && online.contains(CopyLinkAction.class));

        // The offline request goes into the same config the registry is given, so the next offered
        // call, with the same plan entry, already sees offline mode.
        config.setOfflineRequested(true);
        List<Class<?>> offline = offered(reports, plan);
        assertFalse(offline.contains(DeleteAction.class) || offline.contains(RenameAction.class));
        assertTrue(offline.contains(CopyLinkAction.class) && offline.contains(InfoAction.class));
    }

    @Test
    public void foldersTakeNewContentButTheWorkspaceRootDoesNot() throws Exception {
        List<Class<?>> folder = offered(workspace, reports);
        assertTrue(folder.contains(CreateFolderAction.class) && folder.contains(FileUploadFunction.class));
        assertFalse(folder.contains(FileOpenAction.class));

        // A null parent asks for the workspace as it sits at the top of the tree.
        List<Class<?>> root = offered(null, workspace);
        assertFalse(root.contains(CreateFolderAction.class) || root.contains(FileUploadFunction.class));
    }
}
