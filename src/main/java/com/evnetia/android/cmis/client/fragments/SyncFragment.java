/*
 * Shows the synchronized entries in a DocumentListAdapter and moves through the service storage
 * with a NavigationStack. Callbacks from storage events, the sync status provider, cache jobs and
 * navigation results are not acted on directly: they become messages (2004 to 2017) posted to
 * getHandler3, and handleMessage handles some codes itself and passes most messages on to the
 * adapter. onCreate builds the session only when the service is active. onStart registers this
 * fragment with the storage and sync status provider, and onStop removes it again. loadContent
 * fills the adapter. Clicks go through handleItem, which opens a CmisItem under the activity lock
 * or runs an Action.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.EntryComparator;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.filter.NavigationStack;
import com.talrania.android.utils.filter.ResultListener;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.FileOpenAction;
import com.evnetia.android.cmis.client.action.PreviewInfoAction;
import com.evnetia.android.cmis.client.adapter.AccessibilityGroupFilter;
import com.evnetia.android.cmis.client.adapter.AdapterItem;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.adapter.DocumentListAdapter;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;

import java.util.List;

public class SyncFragment extends BaseListFragment implements ResultListener,
		CmisEventListener, ClearCacheJob.ClearCacheListener, JobListener.ResultCallback,
		SyncStatusProvider.SyncListener, AbstractImageLoader.ImageListener {

	private static final Log2 logger = Log2.getLogger(SyncFragment.class);

	private ProgressBar progressBar;
	private TextView emptyView;
	/**
	 * Stays null until createListAdapter runs with an active service, and resetAdapter sets it
	 * back to null, so most callers check getSyncAdapter() for null first.
	 */
	private DocumentListAdapter adapter = null;
	/**
	 * Action run when a plain click hits an entry that is not a CmisItem; initActionListener sets
	 * it to the FileOpenAction from the preferences.
	 */
	private Action actionListener = null;
	/**
	 * Entry under the context menu, set by onCreateContextMenu and onContextItemSelected, read by
	 * onActivityResult and cleared in onDestroyView.
	 */
	private CmisListAdapter.EntryItem selectedItem = null;
	/**
	 * Created only in onCreate when the service is active; while it is null, syncEntry and
	 * refreshEntry return at once.
	 */
	private NavigationStack syncSession = null;
	/**
	 * updateToolbar recomputes this on each call and sets it to false while the fragment is
	 * detached.
	 */
	private boolean syncEnabled = true;

	/**
	 * Opens a CmisItem through the session while holding the main activity lock.
	 */
	private void syncEntry(CmisItem entry, String tag) {
		NavigationStack session = getSyncSession();
		// The early return sits outside the try, so releaseLock runs only after tryAcquireLock has
		// succeeded.
		if (session == null || getMainActivity().tryAcquireLock() == false) {
			return;
		}

		try {
			EventLogger syncBrowser = getSettings().getSyncFragment();
			// The uid brackets the operation: logWithArgs writes phase 1 at the start, and the
			// finally block writes phase 2 and ends the uid, even when tryOpenEntry throws.
			long uid = Telemetry.logText(0, getSettings().getCurrentUser());
			try {
				syncBrowser.logWithArgs(uid, 1001L, (byte) 50, (byte) 1, entry.getName(),
						tag);
				// A successful open clears the opening flag that onListItemClick sets before
				// calling openItem. onListItemClick also clears it once the click is handled.
				if (session.tryOpenEntry(entry, tag, false, uid)) {
					if (getSyncAdapter() != null) {
						getSyncAdapter().setBusy(false);
					}
				}
			} catch (Exception e) {
				// Failures to open are logged and swallowed, and the outer finally still releases
				// the lock.
				logger.warn(e, e);
			} finally {
				syncBrowser.log(uid, 1001L, (byte) 50, (byte) 2);
				Telemetry.end(uid);
			}
		} finally {
			getMainActivity().releaseLock();
		}
	}

	/**
	 * Acts only on EntryItem rows. A CmisItem entry is opened with the synced-entry tag, and any
	 * other non-null entry runs an Action: actionListener on a click, or the PreviewInfoAction
	 * from the preferences when force is set by a long click. Any Throwable, such as a null
	 * session or current entry, is logged and swallowed.
	 */
	private void handleItem(AdapterItem item, boolean force) {
		try {
			if (item instanceof CmisListAdapter.EntryItem) {
				NavigationStack session = getSyncSession();
				CmisStorage storage = session.getStorage();
				CmisItem currentEntry = session.getCurrentEntry();
				CmisEntry entry = ((CmisListAdapter.EntryItem) item).getEntry();
				if (entry instanceof CmisItem) {
					syncEntry((CmisItem) entry, getSyncedEntryTag());
					// currentEntry was read before syncEntry ran, so the stored URL is that of the
					// entry that was current before the open.
					getServiceHandle().setLastUrl(currentEntry.getAlternateUrl().toString());
				} else if (entry != null) {
					Action forcedAction = actionListener;
					if (force) {
						forcedAction = getPreferences().findActionByClass(PreviewInfoAction.class);
					}
					// When the preferences return no action, the click does nothing.
					if (forcedAction != null)
						forcedAction.onAction(this, storage, currentEntry,
								entry, item.getPosition());
				}
			}
		} catch (Throwable th) {
			logger.warn(th, th);
		}
	}

	private void setAdapter(DocumentListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * A non-null item is navigated to, and a null item makes the session go back one step. It
	 * returns true once the call completes, and false when there is no session or the call throws.
	 * Example: on a single-pane layout with update true, goBack gets (true, false, uid).
	 */
	private boolean refreshEntry(CmisItem item, boolean update) {
		NavigationStack session = getSyncSession();
		if (session == null)
			return false;
		try {
			if (item != null) {
				EventLogger cmisBrowser = getSettings().getCmisBrowser();
				long uid = Telemetry.logText(0,
						getSettings().getCurrentUser());
				try {
					cmisBrowser.logWithArgs(uid, 1001L,
							(byte) 50, (byte) 1, new Object[0]);
					session.navigateTo(item, false, update, uid);
				} finally {
					cmisBrowser.log(uid, 1001L,
							(byte) 50, (byte) 2);
					Telemetry.end(uid);
				}
				return true;
			} else {
				EventLogger cmisBrowser = getSettings().getCmisBrowser();
				long uid = Telemetry.logText(0,
						getSettings().getCurrentUser());
				try {
					cmisBrowser.logWithArgs(uid, 1001L,
							(byte) 50, (byte) 1, new Object[0]);
					session.goBack(true, update && !getMainActivity().isSinglePane(), uid);
				} finally {
					cmisBrowser.log(uid, 1001L,
							(byte) 50, (byte) 2);
					Telemetry.end(uid);
				}

				return true;
			}
		} catch (Exception ex) {
			logger.warn(ex, ex);
		}
		return false;
	}

	public static Bundle createArguments() {
		Bundle bundle = new Bundle();
		// Start mode 7 is what updateListState looks for before it leaves sync mode.
		bundle.putInt("SyncFragmentStartMode", 7);
		return bundle;
	}

	/**
	 * Keeps an existing FileOpenAction and replaces any other action; while the preferences are
	 * null, the current value stays.
	 */
	private void initActionListener() {
		if (actionListener == null || !(actionListener instanceof FileOpenAction)) {
			if (getPreferences() != null) {
				actionListener = getPreferences().findActionByClass(FileOpenAction.class);
			}
		}
	}

	private void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	/**
	 * Refreshes the adapter, toolbar and second fragment, then sets the progress bar and empty
	 * view. The progress bar shows only for an empty list with a pending task, and the empty view
	 * shows whenever the list is empty.
	 */
	private void updateListState(boolean hasChanges) {
		boolean pendingTask = false;
		boolean listEmpty = true;
		if (getSyncAdapter() != null) {
			pendingTask = getSyncAdapter().hasPendingTask();
			getSyncAdapter().refresh(hasChanges);
			listEmpty = getSyncAdapter().isEmpty();
		}
		updateToolbar();
		// A second fragment that is not an ActionFragment would throw ClassCastException here.
		ActionFragment actionFragment = (ActionFragment) getMainActivity()
				.getSecondFragment();
		if (actionFragment != null) {
			actionFragment.updateFor(null, null, false);
		}
		ViewUtils.setVisibleOrGone(progressBar, listEmpty && pendingTask);
		ViewUtils.setVisibleOrGone(emptyView, listEmpty);
		Bundle args = getArguments();
		// Example: start mode 7, disconnected in offline mode, and 3 items with no pending task.
		// This condition holds, so sync mode is reset and the state is restored from an empty
		// bundle.
		if (args != null && args.containsKey("SyncFragmentStartMode")
				&& args.containsKey("SyncFragmentStartMode")
				&& args.getInt("SyncFragmentStartMode") == 7
				&& !getServiceHandle().isConnected() && getServiceHandle().isOfflineMode()
				&& !listEmpty && !pendingTask) {
			getServiceHandle().resetSyncMode();
			restoreState(new Bundle());
		}
		updateRefreshing(pendingTask, false);
	}

	/**
	 * Returns null while the service is inactive; otherwise it stores the new adapter in the field
	 * as well as returning it.
	 */
	@Override
	protected ListAdapter createListAdapter() {
		DocumentListAdapter listAdapter = null;
		if (getServiceHandle().isActive()) {
			setAdapter(new DocumentListAdapter(this, getServiceHandle().getStorage()));
			listAdapter = getSyncAdapter();
		}
		return listAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createView(inflater, container, false);
		initRefreshLayout(view);
		progressBar = (ProgressBar) view
				.findViewById(ResourceIds.ViewIdResources.pb_loading);
		emptyView = (TextView) view
				.findViewById(ResourceIds.ViewIdResources.tv_empty);

		initActionListener();
		// The progress bar starts hidden until updateListState decides whether a pending task
		// should show it.
		ViewUtils.setVisibleOrGone(progressBar, false);
		return view;
	}

	/**
	 * The preferences get the result first, with the context-menu entry. super receives it only
	 * when an item is selected and the preferences return false. With no selected item the result
	 * goes nowhere.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (selectedItem != null
				&& !getPreferences().onActivityResult(this, getServiceHandle()
						.getStorage(), null, selectedItem.getEntry(),
						requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getServiceHandle().isActive()) {
			// The session is sorted by name unless the service disables sorting. The storage is
			// refreshed when the session cannot refresh or has no history, and the load-workspaces
			// tag is passed only while workspaces are not loaded.
			syncSession = new NavigationStack(getServiceHandle().getStorage(), this);
			getSyncSession().setSorted(!getServiceHandle().isSortingDisabled());
			getSyncSession().setComparator(new EntryComparator(EntryComparator.BY_NAME, false, false));
			getSyncSession().setStorage(getServiceHandle().getStorage());
			if (!getSyncSession().canRefresh()
					|| getSyncSession().getHistorySize() == 0) {
				getSyncSession().refreshStorage(true, getServiceHandle().isWorkspacesLoaded() ? null
						: "LoadWorkpacesForStorage");
			}
		}
	}

	@Override
	protected void onListReady(ListView list) {
		// 0 is View.SCROLLBARS_INSIDE_OVERLAY; long clicks are enabled for the context menu and
		// onItemLongClicked.
		list.setScrollBarStyle(0);
		list.setLongClickable(true);
		list.setItemsCanFocus(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks are ignored while navigation is locked. The opening flag blocks a second tap
		// until the click has been handled.
		if (!getMainActivity().isLocked()) {
			AdapterItem item = getSyncAdapter().itemAt(position);
			if (item instanceof CmisListAdapter.EntryItem
					&& !getSyncAdapter().isBusy()) {
				getSyncAdapter().setBusy(true);
				onItemClicked((CmisListAdapter.EntryItem) item);
				if (getSyncAdapter() != null) {
					getSyncAdapter().setBusy(false);
				}
			}
		}
	}

	/**
	 * Dropped while detached; otherwise 2007 carries the entry, and handleMessage does not handle
	 * that code itself, so it reaches the adapter and super.
	 */
	@Override
	public void onResult(CmisEntry entry) {
		if (isAttached()) {
			getHandler3().sendMessage(
					Message.obtain(getHandler3(),
							2007, entry));
		}
	}

	@Override
	public void onEvent(CmisEvent event) {
		// Only these loading sources post a refresh (2007).
		switch (event.getLoadingSource()) {
		case deepCacheDirectory:
		case loadDirectory:
		case loadEntry:
		case delete:
		case rename:
		case setProperty:
			// A refresh is posted when the event succeeded or failed, is not an ObjectEvent, or is
			// an ObjectEvent at 0 percent. An ObjectEvent at 40 percent that has not finished
			// posts nothing.
			if ((event.isSuccessfulFlag()
					|| event.isFailed()
					|| !(event instanceof ObjectEvent)
					|| ((ObjectEvent) event).getProgressPercent() == 0)
					&& isAttached()) {
				getHandler3().sendMessage(
						Message.obtain(getHandler3(),
								2007, event.getObject()));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClicked(AdapterItem item) {
		handleItem(item, false);
	}

	@Override
	public void onOpenedDelayed(final Session session,
			final CmisStorage storage,
			long resultCode) {
		// The adapter is marked loading before super handles the delayed open.
		setLoading(true);
		super.onOpenedDelayed(session, storage, resultCode);
	}

	@Override
	public void onClosed(final Session session, final CmisStorage storage,
			boolean abort, boolean interrupted, long resultCode) {
		// Coalesces closes: if a 2005 is already queued, no second one is sent. TRUE tells
		// updateListState that there are changes.
		if (!isAttached() || getHandler3().hasMessages(2005))
			return;
		getHandler3().sendMessage(
				Message.obtain(getHandler3(), 2005,
						Boolean.valueOf(true)));
	}

	@Override
	public void onEntryChanged(SyncItem entry) {
		if (getSyncAdapter() != null)
			getSyncAdapter().onEntryChanged(entry);
	}

	@Override
	public void onRequest(final String requestor, final CmisItem entry) {
		// Drops a request while a 2009 is still queued. When detached it is sent 50 ms later, and
		// handleMessage checks isAttached again.
		if (getHandler3().hasMessages(2009))
			return;
		if (isAttached()) {
			getHandler3().sendMessage(
					Message.obtain(getHandler3(), 2009,
							requestor));
		} else {
			getHandler3().sendMessageDelayed(
					Message.obtain(getHandler3(), 2009,
							requestor), 50);
		}
	}

	@Override
	public void onFilter(String requestor, CmisEntry entry) {
	}

	@Override
	public void onLoaded(String categoryTag, String msg) {
		if (isAttached())
			getHandler3().sendMessage(
					Message.obtain(getHandler3(), 2004,
							msg));
	}

	@Override
	public void onFlagChanged(String tag, boolean flag) {
		// Only a true flag posts an update. The tag travels as the message object, so the 2005
		// branch reads it as no changes.
		if (flag && !getHandler3().hasMessages(2005)) {
			if (isAttached()) {
				getHandler3().sendMessage(
						Message.obtain(getHandler3(), 2005,
								tag));
			} else {
				getHandler3().sendMessageDelayed(
						Message.obtain(getHandler3(), 2005,
								tag), 50);
			}
		}
	}

	@Override
	public void onEntriesChanged(List<SyncItem> addEntries) {
		if (getSyncAdapter() != null) {
			getSyncAdapter().onEntriesChanged(addEntries);
		}
	}

	@Override
	public boolean handleError(CmisEvent errorEvent, Throwable error) {
		// Claims only unhandled errors whose message is the synced-entry tag, marking them handled
		// before posting 2006. It returns false in every case.
		if (isAttached()
				&& errorEvent != null
				&& !errorEvent.isHandled()
				&& getSyncedEntryTag().equals(errorEvent.getMessage())) {
			errorEvent.setHandled(true);
			getHandler3().sendMessage(
					Message.obtain(getHandler3(), 2006,
							error));
		}
		return false;
	}

	@Override
	public boolean setDrawerListener2(ClearCacheJob job) {
		return true;
	}

	@Override
	public boolean onProgress(String label, CmisItem entry, long progress) {
		return false;
	}

	@Override
	public boolean isOffline() {
		// True only in offline mode while disconnected: the exact opposite of notOffline in
		// updateToolbar.
		return getServiceHandle().isOfflineMode() && getServiceHandle().isConnected() == false;
	}

	@Override
	protected void resetAdapter() {
		// The items are cleared and the field is nulled before super, so later callbacks find no
		// adapter and skip their work.
		if (getSyncAdapter() != null) {
			getSyncAdapter().clearItems();
			setAdapter(null);
		}
		super.resetAdapter();
	}

	@Override
	protected ServiceRegistry getSettings() {
		return getClientApp().getStatsManager();
	}

	/**
	 * Needs an active service and an adapter; otherwise it sends 2100, which the switch below does
	 * not handle, so it goes to super.handleMessage.
	 */
	@Override
	public void loadContent() {
		if (getServiceHandle().isActive() && getSyncAdapter() != null) {
			getSyncAdapter().onEntriesChanged(getServiceHandle().getStatusList().loadItems());
			// folders synchronized since the list was made are read from the server's list and added
			getSyncAdapter().refreshLater(false);

			ViewCompat.setAccessibilityDelegate(getListView(),
					new AccessibilityGroupFilter(getSyncAdapter()));
			initActionListener();
			getSyncSession().setStorage(getServiceHandle().getStorage());
			// Unlike onCreate, this refreshes only when the session cannot refresh and also has no
			// history. In the other case the loading flag takes the workspaces-loaded value.
			if (!getSyncSession().canRefresh()
					&& getSyncSession().getHistorySize() <= 0) {
				getSyncSession().refreshStorage(true, getServiceHandle().isWorkspacesLoaded() ? null
						: "LoadWorkpacesForStorage");
			} else {
				setLoading(getServiceHandle().isWorkspacesLoaded());
			}
			Bundle args = getArguments();
			String fragmentFocusListEntry = null;
			if (args != null) {
				// The entry name is read and the state restored before updateListState refreshes
				// the adapter, so the index lookup below sees the refreshed items.
				if (args.containsKey("FragmentFocusListEntry")) {
					fragmentFocusListEntry = args
							.getString("FragmentFocusListEntry");
					restoreState(BaseListFragment.createArguments(null));
				}
			}
			updateListState(false);
			if (fragmentFocusListEntry != null) {
				if (getSyncAdapter() != null) {
					// Example: the entry sits at index 4, so 2017 carries 4 and the list scrolls
					// there. A missing entry gives -1, and nothing is scrolled.
					int pos = getSyncAdapter().indexOfItem(fragmentFocusListEntry);
					if (pos >= 0) {
						getHandler3().sendMessage(
								Message.obtain(getHandler3(), 2017,
										Integer.valueOf(pos)));
					}
				}
			} else {
				// Runs after the current message. Only when the fragment is visible and
				// accessibility is on does focus move to the empty view or to the list.
				getHandler3().post(new Runnable() {

					@Override
					public void run() {
						if (isVisible() == false
								|| ViewUtils
										.isAccessibilityEnabled(getClientApp()) == false)
							return;

						boolean empty = true;
						if (getSyncAdapter() != null) {
							empty = getSyncAdapter().isEmpty();
						}
						if (empty) {
							ViewUtils.requestViewFocus(
									getActivity(), emptyView,
									true);
						} else {
							ViewUtils.requestViewFocus(
									getActivity(), getListView(),
									true);
						}
					}
				});
			}
		} else {
			getHandler3().sendEmptyMessage(2100);
		}
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutResources.fragment_sync;
	}

	@Override
	public void onRefresh() {
		setLoading(false);
	}

	public DocumentListAdapter getSyncAdapter() {
		return adapter;
	}

	public NavigationStack getSyncSession() {
		return syncSession;
	}

	public String getSyncedEntryTag() {
		return "LoadSyncedEntry";
	}

	/**
	 * When detached, only the flag is cleared; the menu is invalidated in both cases.
	 */
	public void updateToolbar() {
		if (!isAttached()) {
			setSyncEnabled(false);
		} else {
			setHomeEnabled(true);

			setDrawerIndicator(true);
			setActionBarNavigation(0, (SpinnerAdapter) null,
					(ActionBar.OnNavigationListener) null);
			setTitleRes(ResourceIds.StringResources.StrSynchronization);

			// Example: offline mode while disconnected gives false here, so sync can be enabled if
			// the adapter agrees.
			boolean notOffline = getServiceHandle().isConnected() || !getServiceHandle().isOfflineMode();
			// Sync is enabled only when offline (offline mode and no connection), the list is set
			// up, no task is pending, and the adapter can load more.
			setSyncEnabled(getSyncAdapter() != null && !getSyncAdapter().hasPendingTask() && !notOffline
					&& getSyncAdapter().canLoadMore());
		}
		invalidateMenu();
	}

	@Override
	public void onItemLongClicked(AdapterItem item) {
		handleItem(item, true);
	}

	@Override
	public void onFinished(ClearCacheJob job) {
		// The adapter refreshes from the job even while detached. The 2007 message needs both an
		// attached fragment and a job that is not detached.
		if (getSyncAdapter() != null) {
			getSyncAdapter().refreshItems(job);
		}
		if (isAttached()) {
			if (!job.isDetached()) {
				getHandler3().sendMessage(
						Message.obtain(getHandler3(), 2007,
								job.getCacheStore()));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo menuInfo;
		// Menu info that is not adapter info yields false.
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
		} catch (ClassCastException e) {
			return handled;

		}

		AdapterItem listItem = getSyncAdapter().itemAt(
				menuInfo.position);
		if (listItem instanceof CmisListAdapter.EntryItem) {
			selectedItem = (CmisListAdapter.EntryItem) listItem;
		} else {
			selectedItem = null;
		}
		if (selectedItem == null) {
			handled = false;
		} else {
			try {
				// A failure while executing is logged, and the item is still reported as handled.
				// selectedItem stays set for onActivityResult.
				getPreferences().execute(this, item.getItemId(), getServiceHandle()
						.getStorage(), null, selectedItem.getEntry(),
						menuInfo.position);

			} catch (Exception ex) {
				logger.warn(ex, ex);
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean isCancelable() {
		// On the main thread the adapter first tries to cancel its selection. super is asked only
		// when that returns false.
		return (FileUtils.isMainThread() && adapter != null && adapter
				.cancelSelection()) || super.isCancelable();
	}

	@Override
	public boolean handleMessage(Message message) {
		// the adapter gets every message except a 2009 that only stops loading
		boolean forwardToAdapter = true;
		boolean handled;
		// Codes 2005, 2006, 2009 and 2017 are handled here; other codes reach the adapter and then
		// super.handleMessage.
		switch (message.what) {
		case 2005:
			if (isAttached()) {
				boolean changes = false;
				// The object is a Boolean from onClosed, but a String tag from onFlagChanged,
				// which counts as no changes.
				if (message.obj != null && message.obj instanceof Boolean)
					changes = ((Boolean) message.obj)
							.booleanValue();
				updateListState(changes);
			}
			handled = true;
			break;
		case 2006: {
			// The Alert carries the Throwable when there is one, and the internal-error string
			// otherwise; error dialogs are dismissed after it is queued.
			Alert.ErrorKind errorKind = Alert.ErrorKind.File;
			if (message.obj != null && message.obj instanceof Throwable) {
				getClientApp().addPendingMessage(new Alert(errorKind, (Throwable) message.obj));
			} else {
				getClientApp().addPendingMessage(new Alert(errorKind,
						ResourceIds.StringResources.StrInternalError));
			}
			getClientApp().dismissErrorDialogs();
			handled = true;
			break;
		}
		case 2009:
			if (isAttached()) {
				// With no current entry nothing changes, but the message still goes to the
				// adapter.
				CmisItem current = getSyncSession().getCurrentEntry();
				if (current != null) {
					// A storage root turns loading on. A plain folder reached for the synced-entry
					// tag, but not a workspace, opens in a FileFragment with mode 4, and the
					// session steps back. Any other case turns loading off and keeps the message
					// from the adapter.
					if (current instanceof CmisStorage) {
						setLoading(true);
					} else if (getSyncedEntryTag().equals(message.obj)
							&& current instanceof CmisFolder
							&& !(current instanceof CmisWorkspace)) {
						getMainActivity().openFragment(
								FileFragment.class,
								FileFragment.createDirectoryArgs(
										(CmisFolder) current, null, 4), true,
								false);
						refreshEntry((CmisItem) null,
								false);
					} else {
						Object objEntry = message.obj;
						setLoading(false);
						forwardToAdapter = false;
					}
				}
			}
			handled = true;
			break;
		case 2017:
			if (isAttached() && message.obj instanceof Integer) {
				ViewUtils.scrollToPosition(
						getActivity(), getListView(),
						((Integer) message.obj).intValue());
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (forwardToAdapter && getSyncAdapter() != null && isAttached()) {
			try {
				getSyncAdapter().handleMessage(message);
			} catch (Throwable th) {
				logger.warn(th, th);
			}
		}
		// Handled codes return true; every other code takes super's answer.
		return !handled ? super.handleMessage(message) : handled;
	}

	public void setLoading(boolean loading) {
		// Skipped while the app is closing or there is no adapter.
		if (getSyncAdapter() != null && !getClientApp().isClosing()) {
			getSyncAdapter().setLoading(loading);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu,
			final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {

		// When menuInfo is null or not adapter info, the previous selectedItem is kept and used
		// for the menu.
		if (menuInfo != null) {
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				final AdapterItem listItem = getSyncAdapter().itemAt(
						info.position);
				if (listItem instanceof CmisListAdapter.EntryItem) {
					selectedItem = (CmisListAdapter.EntryItem) listItem;
				} else {
					selectedItem = null;
				}
			} catch (ClassCastException e) {
			}
		}
		if (selectedItem != null)
			getPreferences().populateMenu(this, menu, null, getServiceHandle(),
					getServiceHandle().getStorage(), null, selectedItem.getEntry());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registrations here are paired with the removals in onStop.
		if (getServiceHandle().getStorage() != null) {
			getServiceHandle().getStorage().addListener(this);
		}
		if (getServiceHandle().getSyncStatusProvider() != null) {
			getServiceHandle().getSyncStatusProvider().addListener(this);
		}
	}

	@Override
	public void onStop() {
		if (getServiceHandle() != null) {
			if (getServiceHandle().getStorage() != null) {
				getServiceHandle().getStorage().removeListener(this);
			}
			if (getServiceHandle().getSyncStatusProvider() != null) {
				getServiceHandle().getSyncStatusProvider().removeListener(this);
			}
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Views and the selection are released before super, so no view reference outlives the
		// layout.
		progressBar = null;
		emptyView = null;
		selectedItem = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// The fragment is marked not ready before the pause is passed on.
		setReady(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The session history is cleared on each resume, before super.
		if (getSyncSession() != null) {
			getSyncSession().clear();
		}
		super.onResume();
	}
}
