/*
 * Keeps the session's menu actions and routes menu building, execution and activity results to
 * them by uid. buildActions fills the list from session capabilities and app properties.
 * getAvailableActions and populateMenu filter the list through checkActionEnabled and sort it.
 * execute looks up an action by the uid a menu item carries and either shows its dialog or runs
 * it, and onActivityResult decodes request codes made by encodeRequestCode. Every read and write
 * of the list holds the one lock, so building and querying on different threads do not interleave.
 */
package com.evnetia.android.cmis.client.action;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cache.usage.DefaultUsageTracker;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.ui.dialog.DialogBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ActionRegistry {
    
    protected final ReentrantLock lock;
    protected final List<Action> actions;
    
    public ActionRegistry() {
	lock = new ReentrantLock();
	actions = new ArrayList<Action>(20);
    }

    // request codes carry the action uid in the lowest two digits
    public static int encodeRequestCode(Action action, int requestCode) {
	// Example: requestCode 3 and uid 7 give 10307, which onActivityResult splits back into uid 7
	// and request code 3. The split recovers both parts only while the uid stays within 0 to 99
	// and requestCode is not negative.
	return 10000 + requestCode * 100 + action.getUid();
    }

    /**
     * Returns false when the app has no session. Otherwise it derives the same three flags as
     * getAvailableActions, so a single action can be checked outside the menu.
     */
    public static boolean isActionEnabled(Action action, FragmentHost host, CmisStorage folder, Object item, Object intent) {
	Session config = getClient().getConfig();
	if (config != null) {
	    boolean offlineMode = config.isOfflineMode();
	    boolean online = config.isOnline();
	    boolean onlineFallback = !offlineMode && online;

	    return checkActionEnabled(action, host, folder, item, intent, offlineMode, online, onlineFallback);
	}
	return false;
    }

    public static boolean checkActionEnabled(Action action, FragmentHost host, CmisStorage folder, Object item, Object intent, boolean offlineMode, boolean online, boolean onlineFallback) {
	// The conditions short-circuit left to right, so a null action returns false before any method
	// is called. While not online, only actions whose closesMenu() is true pass, and in offline
	// mode only those whose runsInBackground() is true pass. isAvailableFor is consulted only when
	// the fallback flag is false, and isPerformable decides last.
	return 
		action != null &&
			(online || action.closesMenu()) &&
			(!offlineMode || action.runsInBackground()) &&
			(onlineFallback || action.isAvailableFor(folder, intent)) &&
			action.isPerformable(host, folder, item, intent);
    }
    
    protected static CmisClientApp getClient() {
	return (CmisClientApp) BaseApplication.getInstance();
    }

    /**
     * Linear scan that returns the first action with that uid, or null; the finally releases the
     * lock even on the early return.
     */
    public Action findActionById(int id) {
	lock.lock();
	try {
	    for (Action action : actions) {
		if (action.getUid() == id) {
		    return action;
		}
	    }
	} finally {
	    lock.unlock();
	}
	
	return null;
    }

    public Action findActionByClass(Class<?> actionClass) {
	lock.lock();
	try {
	    for (Action action : actions) {
		if (action.getClass().equals(actionClass)) {
		    return action;
		}
	    }
	} finally {
	    lock.unlock();
	}
	
	return null;
    }

    /**
     * config must not be null, since its flags are read before locking. The filter runs with the
     * lock held and fills a new list, so sorting it, or the caller changing it, leaves the
     * registry untouched; the sort relies on Action's natural ordering.
     */
    public List<Action> getAvailableActions(FragmentHost host, Session config, CmisStorage folder, Object item, Object intent) {
	List<Action> actions = null;

	boolean offlineMode = config.isOfflineMode();
	boolean online = config.isOnline();
	boolean onlineFallback = !offlineMode && online;

	lock.lock();
	try {
	    actions = new ArrayList<Action>(this.actions.size());
	    for (Action action : this.actions) {
		if (checkActionEnabled(action, host, folder, item, intent, offlineMode, online, onlineFallback)) {
		    actions.add(action);
		}
	    }

	    Collections.sort(actions);
	} finally {
	    lock.unlock();
	}
	
	return actions;
    }

    public void reset() {
	clearActions();
	Action.resetIds();
    }
    
    public void clearActions() {
	lock.lock();
	try {
	    actions.clear();
	} finally {
	    lock.unlock();
	}
    }

    /**
     * Does nothing for a null session or a session without storage. It appends without clearing,
     * so a second call leaves duplicate entries and findActionById then returns the earlier one.
     * The whole build runs under the lock, so no reader sees a half-filled list.
     */
    public void buildActions(Session config) {
	if (config != null) {
	    CmisStorage baseFS = config.getStorage();
	    if (baseFS != null) {
		FileOpenAction openAction = null;
		String pdfMime = null;
		boolean canViewPDF = false;

		lock.lock();
		try {
		    if (baseFS.getCachedQuery(1) != null) {
			// The value from getFeedbackEmail() is treated as a MIME type; when MimeType.parse
			// returns null, isOpenableType checks the raw string instead. canViewPDF stays false
			// unless cached query 1 exists and this value is non-null.
			pdfMime = getClient().getFeedbackEmail();
			if (pdfMime != null) {
			    MimeType mimeTypeInfo = MimeType.parse(pdfMime);
			    if (mimeTypeInfo != null) {
				canViewPDF = getClient().isOpenable(mimeTypeInfo);
			    }
			    else {
				canViewPDF = getClient().isOpenableType(pdfMime);
			    }
			}
		    }

		    openAction = new FileOpenAction(canViewPDF);
		    actions.add(openAction);

		    if (baseFS.getCachedQuery(2) != null) {
			actions.add(new PreviewInfoAction());
		    }


		    if (canViewPDF) {
			actions.add(new PdfViewAction(
				pdfMime
			));
		    }
		    actions.add(new DownloadAction());
		    actions.add(new InfoAction());

		    if (config.isWritable()) {
			actions.add(new EditInAction());
			actions.add(new RenameAction());
			actions.add(new DeleteAction());

			// The unlock actions need a usage tracker that exists and is not an instance of
			// DefaultUsageTracker, which also excludes its subclasses.
			if (baseFS.getRootStore().getUsageTracker() != null && !(baseFS.getRootStore().getUsageTracker() instanceof DefaultUsageTracker)) {
			    actions.add(new UnlockAction());
			    actions.add(new UnlockAllAction());
			}

			actions.add(new FileUploadFunction());
			actions.add(new CreateFolderAction());

			if (config.getTeamroomService() != null) {
			    if (config.getTeamroomService().canCreate()) {
				actions.add(new CreateTeamroomAction());
				actions.add(new SendInvitationAction());
			    }
			}
		    }

		    if (config.supportsSynchronization()) {
			boolean forceSynchronize = getClient().getProperties().getBoolean("service.feature.cachedirectory.preview", false);
			boolean selectLayout = getClient().getProperties().getBoolean("service.feature.cachedirectory.overview", true);
			actions.add(new SynchronizeAction2(forceSynchronize, selectLayout));
			actions.add(new SynchronizeFolderAction(forceSynchronize, selectLayout));
			actions.add(new RemoveSynchronizeAction());
		    }

		    // Accept and refuse depend only on a teamroom service existing, not on the session
		    // being writable or on canCreate().
		    if (config.getTeamroomService() != null) {
			actions.add(new AcceptAction());
			actions.add(new RefuseAction());
		    }

		    if (config.supportsSorting()) {
			actions.add(new SortAction());
		    }

		    String linkFormat = getClient().getProperties().getProperty("service.cmis.linkurl", null);
		    // A missing or empty link format skips all three link actions, which share one
		    // template built from the storage path.
		    if (linkFormat != null && linkFormat.length() > 0) {
			UrlTemplate template = new UrlTemplate(Integer.MAX_VALUE, baseFS.getPath(), linkFormat, false);
			actions.add(new CopyLinkAction(template));
			actions.add(new SendLinkAction(template));
		    	actions.add(new SendFileAction(template));
		    }
		    
		    actions.add(new DeleteCacheFileAction());

		    actions.add(new SynchronizeAction());

		    actions.add(new AddCloudAction());
		} finally {
		    lock.unlock();
		}
	    }
	}
    }

    /**
     * An action that needs confirmation only has its dialog shown, and a null dialog means nothing
     * happens; any other action runs at once. An unknown id throws instead of returning quietly.
     */
    public void execute(FragmentHost host, final int actionId, CmisStorage itemAndType, Object itemData, Object itemView, int position) throws Exception {
	Action action = this.findActionById(actionId);
	if (action != null) {
	    if (action.requiresConfirmation()) {
		DialogBundle dialog = action.createDialog(host, itemAndType, itemData, itemView);
		if (dialog != null) {
		    host.getMainActivity().showDialog(dialog);
		}
	    }
	    else {
		action.onAction(host, itemAndType, itemData, itemView, position);
	    }
	}
	else {
	    throw new Exception("CMIS function [" + actionId + "] for " + host + " not found.");
	}
    }

    public void populateMenu(FragmentHost host, ContextMenu menu, String title, Session config, CmisStorage itemAndType, Object itemData, Object itemView) {
	if (!StringUtils.isNullOrEmpty(title)) {
	    menu.setHeaderTitle(title);
	}
	else {
	    menu.setHeaderTitle(StringResources.StrChoose);
	}

	// order counts only visible actions, so menu positions run without gaps from 1. The item id is
	// the action uid, which is the id execute expects back.
	int order = 1;
	for (Action action : getAvailableActions(host, config, itemAndType, itemData, itemView)) {
	    if (action.isVisible()) {
		MenuItem item = menu.add(0, action.getUid(), order++, action.getTitle());
		if (item != null && action.hasIcon()) {
		    item.setIcon(action.getIconRes());
		}
	    }
	}
    }

    public boolean onActivityResult(FragmentHost host, CmisStorage folder, Object data, Object view, int actionId, int resultCode, Intent intent) {
	// Codes below 10000 did not come from encodeRequestCode and return false, as does a decoded
	// uid with no registered action.
	if (actionId >= 10000) {
	    int realActionId = (actionId % 100);
	    int requestCode = (actionId - 10000) / 100;
	    Action action = this.findActionById(realActionId);
	    if (action != null) {
		return action.onActivityResult(host, folder, data, view, requestCode, resultCode, intent);
	    }
	}
	return false;
    }

    /**
     * Needs an exact class match: an instance of a subclass of actionClass does not count, the
     * same as in findActionByClass.
     */
    public boolean hasActionOfClass(Class<?> actionClass) {
	lock.lock();
	try {
	    for (Action action : actions) {
		if (action.getClass().equals(actionClass)) {
		    return true;
		}
	    }
	} finally {
	    lock.unlock();
	}
	
	return false;
    }
}
