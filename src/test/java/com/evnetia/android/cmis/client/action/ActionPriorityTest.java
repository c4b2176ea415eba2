package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.DocumentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menu order of the item actions: ActionFactory picks the ranking by the item's type, and
 * actions sort by the priority taken from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionPriorityTest {

    @Test
    public void itemTypeSelectsTheRanking() {
        // RootObject is tested before the team room type, so a root that is also a team room ranks as root.
        CmisFolder root = new CmisFolder("ws", "root", "/", "COOSYSTEM@1.1:RootObject FSCTEAMROOM@1.1001:TeamRoom");
        assertTrue(ActionFactory.createActionFor(root, null) instanceof ActionFactory.RootActions);

        ActionFactory.ActionIds room = ActionFactory.createActionFor(new CmisFolder("ws", "room", "/room", "FSCTEAMROOM@1.1001:TeamRoom"), null);
        assertEquals(-2, room.getTagId());
        assertEquals(8, room.getRenameId());

        // A null session treats a document as not checked out.
        ActionFactory.ActionIds doc = ActionFactory.createActionFor(new DocumentItem("ws", "/", "COODESK@1.1:Document", null, "d1", null), null);
        assertTrue(doc instanceof ActionFactory.DocumentActions);
        assertEquals(1, doc.getViewId());

        // A folder of an unlisted type and no item at all get the base ranking.
        assertEquals(101, ActionFactory.createActionFor(new CmisFolder("ws", "x", "/x", "OTHER@1.1:Thing"), null).getViewId());
        assertEquals(114, ActionFactory.createActionFor(null, null).getDeleteId());
    }

    @Test
    public void actionsSortByPriorityYetStayDistinct() {
        RenameAction rename = new RenameAction();
        DeleteAction delete = new DeleteAction();
        rename.setPriority(3);
        delete.setPriority(3);
        assertEquals(0, rename.compareTo(delete));
        assertNotEquals(rename, delete);

        delete.setPriority(4);
        List<Action> menu = new ArrayList<Action>();
        menu.add(delete);
        menu.add(rename);
        Collections.sort(menu);
        assertSame(rename, menu.get(0));
    }
}
