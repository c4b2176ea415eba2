/*
 * Maps a CMIS entry to an ActionIds object whose getters each return one fixed int per menu
 * action. Callers can then read a per-kind value for an action without branching on the entry
 * themselves. createActionFor checks the entry's Java class and type id and returns one of five
 * subclasses, or the base class. Each subclass overrides only some getters and inherits the base
 * values for the rest. The objects hold no state, so every call creates a fresh instance;
 * InfoAction, for example, passes getPropertiesId() to setPriority.
 */
package com.evnetia.android.cmis.client.action;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.evnetia.android.cmis.client.cache.Session;

public final class ActionFactory {

    public static ActionIds createActionFor(CmisEntry item, Session config) {
	if (item != null) {
	    if (item instanceof CmisFolder) {
		if (item.hasTypeId("COOSYSTEM@1.1:RootObject")) {
		    return new RootActions();
		}
		else if (item.hasTypeId("FSCTEAMROOM@1.1001:TeamRoom")) {
		    return new TeamRoomActions();
		}
		else if (item.hasTypeId("COODESK@1.1:Folder") || item.hasTypeId("FSCFOLIO@1.1001:CollaborationFolder")) {
		    return new FolderActions();
		}
	    }
	    else if (item instanceof DocumentItem) {
		DocumentItem doc = (DocumentItem) item;
		
		// A null session skips submitRequest and always yields DocumentActions. Otherwise the
		// boolean that submitRequest returns for the document's type info and content type picks
		// the checked-out set or the plain document set.
		if (config != null && config.submitRequest(doc.getTypeInfo(), doc.getContentType(), false)) {
		    return new CheckedOutDocumentActions();
		}
		else {
		    return new DocumentActions();
		}
	    }
	}
	
	return new ActionIds();
    }
    
    /**
     * Supplies the value for any getter a subclass does not override, and the whole set for
     * entries createActionFor does not recognise. No subclass here overrides the two negative
     * getters.
     */
    public static class ActionIds {
	
	public int getViewId() {
	    return 101;
	}
	
	public int getDownloadId() {
	    return 104;
	}

	public int getRenameId() {
	    return 113;
	}

	public int getDeleteId() {
	    return 114;
	}

	public int getCopyId() {
	    return 115;
	}

	public int getMoveId() {
	    return 117;
	}

	public int getLinkId() {
	    return 118;
	}
	
	public int getPropertiesId() {
	    return 120;
	}

	public int getOpenInId() {
	    return 102;
	}

	public int getShareId() {
	    return 103;
	}

	public int getCheckOutId() {
	    return 108;
	}

	public int getCheckInId() {
	    return 109;
	}

	public int getCancelCheckOutId() {
	    return 110;
	}

	public int getVersionsId() {
	    return 105;
	}

	public int getHistoryId() {
	    return 106;
	}

	public int getLockId() {
	    return 107;
	}

	public int getCreateId() {
	    return 112;
	}

	public int getNegativeId() {
	    return -100;
	}

	public int getNegativeInfoId() {
	    return -120;
	}

	public int getUnlockId() {
	    return 111;
	}
	
	public int getFavoriteId() {
	    return 121;
	}
	
	public int getTagId() {
	    return 122;
	}
	
	public int getCommentId() {
	    return 123;
	}
    }

    public static class FolderActions extends ActionIds {

	@Override
	public int getRenameId() {
	    return 8;
	}

	@Override
	public int getDeleteId() {
	    return 9;
	}

	@Override
	public int getMoveId() {
	    return 10;
	}

	@Override
	public int getLinkId() {
	    return 11;
	}

	@Override
	public int getPropertiesId() {
	    return 13;
	}

	@Override
	public int getCheckOutId() {
	    return 1;
	}

	@Override
	public int getCheckInId() {
	    return 2;
	}

	@Override
	public int getCancelCheckOutId() {
	    return 3;
	}

	@Override
	public int getVersionsId() {
	    return 4;
	}

	@Override
	public int getHistoryId() {
	    return 5;
	}

	@Override
	public int getLockId() {
	    return 6;
	}

	@Override
	public int getCreateId() {
	    return 7;
	}
    }

    /**
     * Shares the rename, delete, move, link and properties values with FolderActions but numbers
     * the check-out group differently: cancel check-out 2, versions 3, history 4, lock 5, create
     * 6, unlock 7. Check-in is not overridden, so it stays 109. Tag and comment are the only
     * negative overrides in the file.
     */
    public static class TeamRoomActions extends ActionIds {

	@Override
	public int getRenameId() {
	    return 8;
	}

	@Override
	public int getDeleteId() {
	    return 9;
	}

	@Override
	public int getMoveId() {
	    return 10;
	}

	@Override
	public int getLinkId() {
	    return 11;
	}

	@Override
	public int getPropertiesId() {
	    return 13;
	}

	@Override
	public int getCheckOutId() {
	    return 1;
	}

	@Override
	public int getVersionsId() {
	    return 3;
	}

	@Override
	public int getCancelCheckOutId() {
	    return 2;
	}

	@Override
	public int getHistoryId() {
	    return 4;
	}

	@Override
	public int getLockId() {
	    return 5;
	}

	@Override
	public int getCreateId() {
	    return 6;
	}

	@Override
	public int getUnlockId() {
	    return 7;
	}

	@Override
	public int getTagId() {
	    return -2;
	}

	@Override
	public int getCommentId() {
	    return -1;
	}
    }

    /**
     * Root objects override only the check-out group and create, so getPropertiesId(), for
     * example, keeps the base 120.
     */
    public static class RootActions extends ActionIds {

	@Override
	public int getCheckOutId() {
	    return 1;
	}

	@Override
	public int getCheckInId() {
	    return 2;
	}

	@Override
	public int getCancelCheckOutId() {
	    return 3;
	}

	@Override
	public int getCreateId() {
	    return 4;
	}
    }

    public static class DocumentActions extends ActionIds {

	@Override
	public int getViewId() {
	    return 1;
	}

	@Override
	public int getDownloadId() {
	    return 2;
	}

	@Override
	public int getRenameId() {
	    return 3;
	}

	@Override
	public int getDeleteId() {
	    return 4;
	}

	@Override
	public int getCopyId() {
	    return 5;
	}

	@Override
	public int getMoveId() {
	    return 6;
	}

	@Override
	public int getLinkId() {
	    return 7;
	}

	@Override
	public int getPropertiesId() {
	    return 9;
	}
    }

    /**
     * Unlike DocumentActions, values 2 and 3 go to open-in and share, which moves download, rename
     * and the rest to higher numbers; 8 and 11 are not used.
     */
    public static class CheckedOutDocumentActions extends ActionIds {

	@Override
	public int getViewId() {
	    return 1;
	}

	@Override
	public int getDownloadId() {
	    return 4;
	}

	@Override
	public int getRenameId() {
	    return 5;
	}

	@Override
	public int getDeleteId() {
	    return 6;
	}

	@Override
	public int getCopyId() {
	    return 7;
	}

	@Override
	public int getMoveId() {
	    return 9;
	}

	@Override
	public int getLinkId() {
	    return 10;
	}

	@Override
	public int getPropertiesId() {
	    return 12;
	}


	@Override
	public int getOpenInId() {
	    return 2;
	}

	@Override
	public int getShareId() {
	    return 3;
	}
    }
}
