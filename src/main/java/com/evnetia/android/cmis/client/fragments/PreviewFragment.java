/*
 * A swipeable full-screen-capable preview of one CMIS document inside its folder. setupViews
 * resolves the file from the fragment arguments, starts loading its content, and posts a preview
 * request. A PreviewLoadTask passes that request to the thumbnail queue, whose onLoaded/onFailed
 * callbacks post bitmaps or errors back to handleMessage on the fragment's handler. Swipes, D-pad
 * keys and storage events move to neighbouring documents through findPreviewIndex and showPreview.
 * Both methods keep the arguments' position current so later steps read the same child index.
 * Storage events, cache-clear results and sync status changes update the view or the pending sync
 * item for the current file.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cache.job.CacheJob.Operation;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.view.Scrollable;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.adapter.PreviewView;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider.SyncListener;
import com.evnetia.android.cmis.client.media.ThumbnailQueue.QueueCallback;

import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own thumbnail-queue callback, storage listener, sync listener and scroll target. All
 * of these funnel UI work through getHandler3 messages, which handleMessage dispatches.
 */
public class PreviewFragment extends BaseFragment implements View.OnKeyListener, CmisEventListener, Scrollable,
		ClearCacheJob.ClearCacheListener, JobListener.ResultCallback, SyncListener, QueueCallback {

	private static final Log2 logger = Log2.getLogger(PreviewFragment.class);

	/**
	 * Requests one preview image off the UI thread. The result arrives later through the
	 * QueueCallback passed in, not through this task's return value.
	 */
	private class PreviewLoadTask extends AsyncTask<CmisEntry, Void, Void> {

		private final QueueCallback listener;
		/**
		 * The key's bytes are copied in the constructor, which runs on the calling thread. Callers
		 * end their telemetry key as soon as loadPreview returns, before doInBackground runs.
		 */
		private final byte[] sessionKey;

		public PreviewLoadTask(QueueCallback listener, long key) {
			super();
			this.listener = listener;
			Telemetry telemetry = Telemetry.getInstance();
			sessionKey = telemetry.readBytes(key);
		}

		protected Void loadFile(CmisEntry... storeItem) {
			Telemetry telemetry = Telemetry.getInstance();
			// Re-registers the copied bytes under a fresh key owned by this background call. The
			// finally block ends that key even if requestImage throws.
			long key = telemetry.logBytes(0, sessionKey);
			try {
				getServiceHandle().getThumbnailQueue().requestImage(2,
						getServiceHandle().getStorage(), storeItem[0], true, maxImageSize, key, listener);
			}finally {
				telemetry = Telemetry.getInstance();
				telemetry.end(key);
			}
			return null;
		}

		protected void onLoadDone(Void result) {
			super.onPostExecute(result);
			// Clears the field so a later loadPreview sees no running task. A stale task is
			// cancelled before its replacement starts.
			loadTask = null;
		}

		@Override
		protected Void doInBackground(CmisEntry... storeItem) {
			return loadFile(storeItem);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadDone(result);
		}
	}

	private PreviewView previewController = null;
	private ArrayAdapter<String> spinnerAdapter = null;

	private DocumentItem currentFile = null;
	/**
	 * Modified time, in milliseconds, of the current file when its load was started, or -1 if it
	 * had no date. onEvent reloads the preview only when an event reports a later time.
	 */
	private long fileTime = -1;
	private PreviewLoadTask loadTask = null;

	private CmisItem currentFolder = null;
	private SyncItem pendingChange = null;
	/**
	 * Longest image side requested from the thumbnail queue. It is set in onCreateView and stays
	 * -1 until then.
	 */
	private int maxImageSize = -1;

	/**
	 * True while the preview is in full-screen mode. canFling, isOffline and showsActionBar all
	 * derive from it.
	 */
	private boolean fullScreen = false;
	private boolean needsRefresh = false;
	private boolean fullScreenEnabled = false;
	/**
	 * Read from properties in onCreate: single defaults to true and double to false. Full screen
	 * is enabled if either is set.
	 */
	private boolean fullScreenSingle = false;
	private boolean fullScreenDouble = false;

	private View switcher;
	/**
	 * True only if the storage had a cached query for type 2 when the view was created. Without
	 * it, loadPreview and onEvent never start a preview.
	 */
	private boolean previewable;

	/**
	 * Clamps start into [0, childCount-1], then walks in the given direction to the first child
	 * that is a DocumentItem. It returns -1 if none is found. Example: children [folder, doc,
	 * folder, doc] with start 2 and direction 1 give 3; the same start with direction -1 gives 1.
	 */
	private int findPreviewIndex(int start, int direction) {
		int ret = -1;

		if (start <= 0)
			start = 0;
		if (start >= currentFolder.getChildCount() - 1)
			start = currentFolder.getChildCount() - 1;

		if (direction < 0) {
			for (int i = start; i >= 0; i += direction) {

				CmisEntry entry = currentFolder.getChild(i);
				if (!(entry instanceof DocumentItem)) {
					continue;
				}
				if (isBlocked(entry)) {
					continue;
				}
				ret = i;
				break;
			}
		}
		else {
			for (int i = start; i < currentFolder.getChildCount(); i += direction) {
				CmisEntry entry = currentFolder.getChild(i);
				if (!(entry instanceof DocumentItem)) {
					continue;
				}
				if (isBlocked(entry)) {
					continue;
				}
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Returns null when fileId is null, so no arguments are created without a file. The parent id
	 * and a position are stored only when present and non-negative.
	 */
	public static Bundle createArguments(String parentId, String fileId, int position) {
		Bundle ret = null;
		if (fileId != null) {
			ret = new Bundle();
			if (parentId != null) {
				ret.putString("PreviewFragmentCmisDirectoryId", parentId);
			}
			ret.putString("PreviewFragmentCmisFileId", fileId);
			if (position >= 0) {
				ret.putInt("PreviewFragmentCmisFilePosition", position);
			}
		}
		return ret;
	}

	private boolean isBlocked(CmisEntry entry) {
		return false;
	}

	/**
	 * Whether the current file's preview is blocked (PreviewView then hides the zoom controls).
	 */
	public boolean isPreviewBlocked() {
		return isBlocked(currentFile);
	}

	/**
	 * Switches the preview to another child of currentFolder. The arguments get the new position
	 * plus the IsIndex flag, so setupViews will not subtract the parent-entry offset again. The
	 * previous file is refreshed into storage before it is replaced.
	 */
	private void showPreview(boolean left, DocumentItem item, int position) {
		Bundle args = getArguments();

		if (item != null) {
			CmisStorage store = getServiceHandle().getStorage();
			if (currentFile != null) {
				currentFile.refreshIn(store);
			}

			currentFile = item;

			if (args != null) {
				args.putString("PreviewFragmentCmisFileId", currentFile.getId());
				args.putInt("PreviewFragmentCmisFilePosition", position);
				args.putBoolean("PreviewFragmentCmisFilePositionIsIndex", true);
				setArguments(args);
			}

			try {
				// Dirty files are not reloaded from the server, and fileTime then keeps its
				// previous value.
				if (!currentFile.isDirty()) {
					EventLogger syncLogger = getSettings().getPreviewFragment();
					long f = Telemetry.logText(0, getSettings().getCurrentUser());
					try {
						syncLogger.logWithArgs(f, 1000L, (byte) 50, (byte) 1, this.currentFile.getId(), "onHorizontalSwipe");
						fileTime = currentFile.getModifiedDate() != null ? currentFile.getModifiedDate().getTime() : -1;
						currentFile.startLoad(store, null, f, null);
					}
					finally {
						syncLogger.log(f, 1000L, (byte) 50, (byte) 2);
						Telemetry.end(f);
					}
				}
			}
			catch (Exception e) {
				logger.error(e, e);
				// Load failures go through handler message 3, which either drops them quietly or
				// queues an error alert.
				getHandler3().sendMessage(Message.obtain(getHandler3(), 3, e));
			}
			pendingChange = null;

			// The left flag only sets the flip direction; setScrollOffset passes true for forward
			// moves.
			previewController.flip(getMainActivity(), left);

			Session session = getServiceHandle();
			if (session.isSyncEnabled()) {
				EventLogger syncLogger = getSettings().getSyncFragment();
				long f = Telemetry.logText(0, getSettings().getCurrentUser());
				try {
					syncLogger.logWithArgs(f, 1001L, (byte) 50, (byte) 1, this.currentFile.getId(),
							"PreviewFragment_onHorizontalSwipe", this.currentFile);
					session.getSyncStatusProvider().enqueueStatus(currentFile, f);
				}
				finally {
					syncLogger.log(f, 1001L, (byte) 50, (byte) 2);
					Telemetry.end(f);
				}
			}

			// Message 1 with no object means wantsRename defaults to true, so the loading
			// indicator is shown for the new file.
			getHandler3().sendEmptyMessage(1);
		}
	}

	/**
	 * Starts a new PreviewLoadTask for currentFile and returns whether one was started. Any
	 * running task is cancelled first, so only the latest file's request stays active. When
	 * previewable is false nothing happens and false is returned. The key is only read during the
	 * task's constructor.
	 */
	private boolean loadPreview( boolean wantsRename, long key )
	{
		boolean start = false;

		if ( previewable )
		{
			start = !isBlocked( currentFile );
			if ( start )
			{
				if( wantsRename )
				{
					// Message 5 carrying true turns on the controller's loading indicator and then
					// triggers a view refresh.
					getHandler3().sendMessage( Message.obtain( getHandler3(), 5, true ) );
				}
				if( loadTask != null )
				{
					loadTask.cancel( true );
				}
				loadTask = new PreviewLoadTask( this, key );
				loadTask.execute( currentFile );
			}
			else
			{
				refreshView();
			}
		}
		return start;
	}

	@Override
	public boolean canFling() {
		return fullScreen;
	}

	@Override
	public boolean isAtEnd() {
		return fullScreenDouble;
	}

	/**
	 * The action bar is shown exactly when not in full screen.
	 */
	public boolean showsActionBar() {
		return !canFling();
	}

	@Override
	public boolean isScrolling() {
		return fullScreenSingle;
	}

	private void readFullScreenSettings() {
		fullScreenSingle = getClientApp().getProperties().getBoolean("service.cmis.preview_full_screen_single", true);
		fullScreenDouble = getClientApp().getProperties().getBoolean("service.cmis.preview_full_screen_double", false);
		fullScreenEnabled = fullScreenSingle || fullScreenDouble;
	}

	private void refreshView() {
		// Only the top fragment may change the shared action bar and action fragment; otherwise
		// this does nothing.
		if (getMainActivity().getTopFragment() == this) {
			setupNavigationSpinner();
			ActionFragment actionFragment = (ActionFragment)getMainActivity().getSecondFragment();
			if (actionFragment != null) {
				actionFragment.updateFor(currentFolder, currentFile, needsRefresh);
				// needsRefresh is consumed here, so a full-screen toggle forces one refresh of the
				// action fragment.
				needsRefresh = false;
			}

			// Posted rather than run directly so the focus request happens after the current
			// layout pass, and only while the fragment is ready.
			getHandler3().post(new Runnable() {
				@Override
				public void run() {
					if (isReady()) {
						if (ViewUtils.isAccessibilityEnabled(getClientApp())) {
							ViewUtils.requestViewFocus(getActivity(), switcher, true);
						}
					}
				}
			});
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean processed = false;

		switch (message.what) {
			case 1:
				{
					// The message object, when present, is a Boolean that decides whether the
					// loading indicator is shown. onClosed sends false to reload quietly.
					boolean wantsRename = true;
					if (message.obj != null) {
						wantsRename = (Boolean)message.obj;
					}

					EventLogger syncLogger = getSettings().getPreviewFragment();
					long f = Telemetry.logText(0, getSettings().getCurrentUser());
					try {
						syncLogger.logWithArgs(f, 1001L, (byte) 50, (byte) 1, this.currentFile.getId(), "MESSAGE_LOAD_PREVIEW");
						loadPreview(wantsRename, f);
					}
					finally {
						syncLogger.log(f, 1001L, (byte) 50, (byte) 2);
						Telemetry.end(f);
					}

					processed = true;
				}
				break;

			// Message 2 carries the decoded Bitmap from onLoaded. The title names the current file
			// at display time.
			case 2:
				try {
					if (previewController != null) {
						previewController.showImage((Bitmap)message.obj, MessageFormat.format(getString(R.string.StrPreviewForEntry), currentFile.getName()));
					}
				}catch (Throwable e) {
					logger.error(e, e);
				}

				processed = true;
				break;

			// Message 3 carries the failure as a Throwable. The loading indicator is always turned
			// off first.
			case 3:
				try {
					if (previewController != null) {
						previewController.setLoading(false);

						if (message.obj != null) {
							Throwable throwable = (Throwable)message.obj;
							HttpException httpException = HttpException.findHttpException(throwable);
							// Missing files and the listed HTTP, network and status-code failures
							// return true at once, so no alert is shown for them.
							if ((throwable instanceof FileNotFoundException) ||
									(httpException != null && (httpException.isNotFound() ||
											httpException.isRequestTimeout() || httpException.isServiceUnavailable() ||
											httpException.isServerError() || httpException.isNetworkError() ||
											httpException.getStatusCode() == 2001))) {
								return true;
							}
						}

						// Any other failure, including a null object, becomes a File alert
						// followed by the error dialog.
						getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.File, (Throwable)message.obj));
						getClientApp().showErrorDialog(true);
					}
				}catch (Throwable e) {
					logger.error(e, e);
				}

				processed = true;
				break;

			case 4:
			case 2005:
				if (isAdded()) {
					refreshView();
				}
				processed = true;
				break;

			// Sets the loading indicator from the Boolean object, then queues message 4 so the
			// view refreshes after it.
			case 5:
				if (previewController != null) {
					previewController.setLoading((Boolean)message.obj);
				}
				getHandler3().sendEmptyMessage(4);
				processed = true;
				break;
		}

		// Unhandled message codes fall through to the base fragment.
		if (!processed) {
			processed = super.handleMessage(message);
		}

		return processed;
	}

	@Override
	public boolean isOffline() {
		return !canFling();
	}

	/**
	 * Back leaves full screen first when it is active; otherwise it removes this fragment. Either
	 * way the event is consumed.
	 */
	@Override
	public boolean isCancelable() {
		if (canFling()) {
			setScrollEnabled(false);
		}
		else {
			getMainActivity().removeFragment((Fragment) this);
		}
		return true;
	}

	@Override
	public void setScrollEnabled(boolean enabled) {
		// No effect unless either full-screen setting is on.
		if (fullScreenEnabled) {
			// Flags a change so the next refreshView tells the action fragment to refresh.
			needsRefresh = fullScreen != enabled;
			fullScreen = enabled;
			invalidateMenu();

			getHandler3().sendEmptyMessage(4);
		}
	}

	/**
	 * A positive delta moves to the next document and a negative one to the previous. Example: at
	 * position 3, delta -1 searches downward from 2. At the last child with delta 1, the clamped
	 * search returns the same index, and nothing changes.
	 */
	@Override
	public void setScrollOffset(float delta) {
		boolean left = delta > 0;

		if (currentFolder != null && currentFolder.getChildCount() > 1) {
			// The position read here is the child index that showPreview or setupViews last wrote.
			int index = getArguments().getInt("PreviewFragmentCmisFilePosition", -1);

			int direction = delta > 0 ? 1 : -1;
			int resultIndex = findPreviewIndex(index + direction, direction);

			if (-1 != resultIndex && resultIndex != index) {
				showPreview(left, (DocumentItem)currentFolder.getChild(resultIndex), resultIndex);
			}
		}
	}

	@Override
	public void setScrollVelocity(float velocity) {
	}

	/**
	 * With the single setting, a scroll start toggles full screen; with the double setting, a
	 * scroll end toggles it.
	 */
	@Override
	public void onScrollStart() {
		if (isScrolling()) {
			setScrollEnabled(!canFling());
		}
	}

	@Override
	public void onScrollEnd() {
		if (isAtEnd()) {
			setScrollEnabled(!canFling());
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean processed = false;
		// Reacts only to key-down events and only while the navigation menu is closed.
		if (!getMainActivity().isNavigationMenuOpen() && event.getAction() == KeyEvent.ACTION_DOWN) {
			currentFile.isDirty();

			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					setScrollOffset(-1);
					processed = true;
					break;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
					setScrollOffset(1);
					processed = true;
					break;

				// Center and Enter toggle full screen only when the single-tap setting is on;
				// otherwise the key is left unprocessed.
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					if (isScrolling()) {
						setScrollEnabled(!canFling());
						processed = true;
					}
					break;

				default:
					break;
			}
		}

		return processed;
	}

	/**
	 * Rebuilds the fragment's state from its arguments. When currentFile is already set, as after
	 * a view recreation, it is reused and resolve stays false.
	 */
	@Override
	public void setupViews() {
		Bundle args = getArguments();
		CmisStorage cmisStorage = getServiceHandle().getStorage();
		Session serviceHandle = getServiceHandle();

		if (args != null && hasSession()) {
			if (args.containsKey("PreviewFragmentCmisFileId")) {
				String folderSelector = args.getString("PreviewFragmentCmisDirectoryId");
				String entrySelector = args.getString("PreviewFragmentCmisFileId");

				int position = args.getInt("PreviewFragmentCmisFilePosition", -1);
				CmisEntry entry = null;
				boolean resolve = false;

				// A missing or non-folder parent id leaves currentFolder null. In that case only a
				// storage-wide lookup by file id can find the file.
				if (!StringUtils.isNullOrEmpty(folderSelector)) {
					CmisEntry folderEntry = cmisStorage.findById(folderSelector);
					if (folderEntry != null && folderEntry instanceof CmisItem) {
						this.currentFolder = (CmisItem)folderEntry;
					}
					else {
						this.currentFolder = null;
					}
				}
				else {
					this.currentFolder = null;
				}

				if (currentFile == null) {
					if (currentFolder != null) {
						this.currentFolder.getChildCount();
						this.currentFolder.getChildren();
						// Here the stored position is one above the child index when the folder
						// has a parent entry. It is corrected once, marked, and written back so
						// later reads of the arguments agree.
						if (currentFolder.hasParentEntry() && !args.getBoolean("PreviewFragmentCmisFilePositionIsIndex", false)) {
							position -= 1;
							args.putInt("PreviewFragmentCmisFilePosition", position);
							args.putBoolean("PreviewFragmentCmisFilePositionIsIndex", true);
							setArguments(args);
						}

						if (position >= 0) {
							try {
								entry = currentFolder.getChild(position);
							}
							catch (Exception e) {
								// An out-of-range position is reset to -1 in the arguments, and
								// the lookup falls back to the file id below.
								args.putInt("PreviewFragmentCmisFilePosition", -1);
							}
						}

						// Lookup order: the child at the position, then the folder child matching
						// the id, then any storage entry with that id.
						if (entry == null) {
							entry = currentFolder.findChild(entrySelector);
						}
					}

					if (entry == null) {
						entry = cmisStorage.findById(entrySelector);
					}

					// A file resolved for the first time is loaded with the loading indicator
					// shown.
					resolve = true;
				}
				else {
					entry = currentFile;
				}

				// Only a DocumentItem is previewed; any other entry clears currentFile, which
				// sends message 2100 below.
				if (entry != null && entry instanceof DocumentItem) {
					this.currentFile = (DocumentItem)entry;

					try {
						if (!currentFile.isDirty()) {
							EventLogger syncLogger = getSettings().getPreviewFragment();
							long f = Telemetry.logText(0, getSettings().getCurrentUser());
							try {
								syncLogger.logWithArgs(f, 1000L, (byte) 50, (byte) 1, this.currentFile.getId(), "onResume");
								fileTime = currentFile.getModifiedDate() != null ? currentFile.getModifiedDate().getTime() : -1;
								currentFile.startLoad(cmisStorage, null, f, null);
							}
							finally {
								syncLogger.log(f, 1000L, (byte) 50, (byte) 2);
								Telemetry.end(f);
							}
						}
					}
					catch (Exception e) {
						logger.error(e, e);
						getHandler3().sendMessage(Message.obtain(getHandler3(), 3, e));
					}
					// A newly shown file starts with no pending sync change until the sync
					// listeners report one.
					pendingChange = null;

					if (serviceHandle.isSyncEnabled()) {
						EventLogger syncLogger = getSettings().getSyncFragment();
						long f = Telemetry.logText(0, getSettings().getCurrentUser());
						try {
							syncLogger.logWithArgs(f, 1001L, (byte) 50, (byte) 1, this.currentFile.getId(),
									"PreviewFragment", currentFile);
							serviceHandle.getSyncStatusProvider().enqueueStatus(currentFile, f);
						}
						finally {
							syncLogger.log(f, 1001L, (byte) 50, (byte) 2);
							Telemetry.end(f);
						}
					}

					EventLogger syncLogger = getSettings().getPreviewFragment();
					long f = Telemetry.logText(0, getSettings().getCurrentUser());
					try {
						syncLogger.logWithArgs(f, 1001L, (byte) 50, (byte) 1, this.currentFile.getId(), "onResume");
						loadPreview(resolve, f);
					}
					finally {
						syncLogger.log(f, 1001L, (byte) 50, (byte) 2);
						Telemetry.end(f);
					}


				}
				else {
					currentFile = null;
				}
			}
		}

		// With no file, message 2100 is posted instead of setting up the action bar.
		if (currentFile == null) {
			getHandler3().sendEmptyMessage(2100);
		}
		else {
			refreshView();
			setHomeEnabled(true);
			setDrawerIndicator(false);
		}
	}

	public boolean supportsFullScreen() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = null;

		try {
			ret = inflater.inflate(R.layout.fragment_preview, container, false);
			switcher = ret.findViewById(R.id.vs_preview_switcher);

			// Computed once per view, so a query cached later does not enable previews until the
			// view is recreated.
			previewable = getServiceHandle().getStorage().getCachedQuery(2) != null;
			previewController = new PreviewView(this, ret);

			spinnerAdapter = new ArrayAdapter<>(x_(), R.layout.simple_spinner_dropdown_item);
			// Capped by the screen: a 1920 px screen keeps the default of 1280, while an 800 px
			// screen gives 800.
			maxImageSize = getClientApp().getProperties().getInt("service.cmis.image_max_size", 1280);
			maxImageSize = Math.min(maxImageSize, FileUtils.getMaxScreenDimension());
		}catch (OutOfMemoryError e) {
			// On OutOfMemoryError during inflation, the fragment returns no view and queues an
			// Internal alert.
			getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, e));
			ret = null;
		}

		return ret;
	}

	@Override
	public void onDestroyView() {
		switcher = null;
		if (previewController != null) {
			// Only released here; the controller object is kept until onDestroy recycles its
			// images and drops it.
			previewController.release();
		}
		if (spinnerAdapter != null) {
			spinnerAdapter = null;
		}

		super.onDestroyView();
	}

	/**
	 * The storage listener is registered only between onResume and onPause, so storage events
	 * never reach a paused fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getServiceHandle().getStorage() != null) {
			getServiceHandle().getStorage().addListener(this);
		}
	}

	@Override
	public void onPause() {
		// Full screen is left before pausing, so the fragment never resumes in full-screen mode.
		if (canFling()) {
			setScrollEnabled(false);
		}

		if (getServiceHandle().getStorage() != null) {
			getServiceHandle().getStorage().removeListener(this);
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		setReady(false);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (previewController != null) {
			previewController.recycleImages();
			previewController = null;
		}

		super.onDestroy();
	}

	/**
	 * Sets up the action bar from the activity's back-stack titles. An empty list leaves the
	 * action bar unchanged.
	 */
	public void setupNavigationSpinner() {
		if (isAdded()) {
			ArrayList<String> list = getMainActivity().getBackStackTitles();
			int count = list.size();

			if (count > 0) {
				// With a single title, standard navigation and the drawer indicator are shown.
				// With more titles, a list spinner lists them and the activity receives
				// selections.
				if (count == 1) {
					setHomeEnabled(true);
					setDrawerIndicator(true);
					setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, (SpinnerAdapter)null, (ActionBar.OnNavigationListener)null);
				}
				else {
					setHomeEnabled(true);
					setDrawerIndicator(false);

					spinnerAdapter.clear();
					spinnerAdapter.addAll(list);

					setActionBarNavigation(ActionBar.NAVIGATION_MODE_LIST, spinnerAdapter, getMainActivity());
				}

				// The first back-stack title becomes the action bar title.
				setTitle(list.get(0));
			}
		}
	}

	@Override
	public void onFinished(ClearCacheJob job) {
		// A detached job only clears the pending change. An attached job touching the current file
		// also re-queues its sync status.
		if (job.isDetached()) {
			pendingChange = null;
		}
		else {
			if (currentFile != null && currentFile.equals(job.getCacheStore())) {
				pendingChange = null;

				Session session = getServiceHandle();
				if (session.isSyncEnabled()) {
					Telemetry telemetry = Telemetry.getInstance();
					// The job's token is turned into a telemetry key that is ended once the status
					// is queued.
					long f = telemetry.logBytes(0, job.getToken());
					try {
						session.getSyncStatusProvider().enqueueStatus(currentFile, f);
					}
					finally {
						telemetry = Telemetry.getInstance();
						telemetry.end(f);
					}
				}
			}
		}
	}

	@Override
	public boolean setDrawerListener2(ClearCacheJob job) {
		return true;
	}

	@Override
	public void onLoaded(int size, CmisStorage store, CmisEntry entry, ImageResource resource, Bitmap data, long key) {
		// The bitmap is shown only if this fragment is still attached and the result is for the
		// current file.
		if (isAdded() && currentFile != null && entry != null && entry.equals(currentFile)) {
			getHandler3().sendMessage(Message.obtain(getHandler3(), 2, data));
		}
		else if (!data.isRecycled()){
			data.recycle();
		}
	}

	/**
	 * Failed previews of image files still present in storage fall back to a full download through
	 * the same queue, with this fragment as callback. Other failures, and a size of -2, go
	 * straight to message 3.
	 */
	@Override
	public void onFailed(int size, CmisStorage store, CmisEntry entry, Throwable error, long key) {
		if (isAdded() && currentFile != null && entry != null && entry.equals(currentFile)) {
			if (size != -2 && currentFile.getTypeInfo() != null &&
					currentFile.getTypeInfo().getCategory() == MimeType.MimeCategory.Image &&
					currentFile.existsIn(getServiceHandle().getStorage())) {
				try {
					getServiceHandle().getThumbnailQueue().downloadFile(store, currentFile, getServiceHandle(), maxImageSize, key, this);
				}
				catch (Exception ex) {
					// If starting the fallback download throws, the original preview error is
					// reported rather than the new one.
					getHandler3().sendMessage(Message.obtain(getHandler3(), 3, error));
				}
			}
			else {
				getHandler3().sendMessage(Message.obtain(getHandler3(), 3, error));
			}
		}
	}

	/**
	 * Returns an empty list when no file is shown, otherwise one name.
	 */
	public ArrayList<String> getSelectedNames() {
		ArrayList<String> list = new ArrayList<>();
		if (currentFile != null) {
			list.add(currentFile.getName());
		}
		return list;
	}

	/**
	 * The preview needs the decoded bitmap, so the queue decodes it before calling back.
	 */
	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public FragmentActivity getScroller() {
		return getActivity();
	}

	public boolean isEditable() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preferences handler gets the result first; only results it does not handle reach the
		// base fragment.
		if (!getPreferences().onActivityResult(this, getServiceHandle().getStorage(), currentFolder, currentFile, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Read before any view exists, so setScrollEnabled and the scroll callbacks see the final
		// settings.
		readFullScreenSettings();
	}

	/**
	 * A finished job for the current file only triggers a view refresh.
	 */
	@Override
	public void onResult(CmisEntry entry) {
		if (currentFile != null && currentFile.equals(entry)) {
			getHandler3().sendEmptyMessage(4);
		}
	}

	/**
	 * Events are sorted by outcome: completed or failed events, then in-progress events that are
	 * neither cancelled nor handled. Only events for the current file, or unlockAll events, have
	 * any effect.
	 */
	@Override
	public void onEvent(CmisEvent event) {
		if (event.isSuccessfulFlag() || event.isFailed()) {
			if (event.getObject() != null && event.getObject().equals(currentFile)) {
				switch (event.getLoadingSource()) {
				case upload:
				case loadEntry:
				case loadFile:
					long fileLastModified = -1;
					if (event.getObject().getModifiedDate() != null) {
						fileLastModified = event.getObject().getModifiedDate().getTime();
					}

					// Reloads only when both times are known and the event's time is newer.
					// Example: fileTime 1000 and event time 2000 post message 1; equal times do
					// nothing.
					if (fileLastModified > 0 && fileTime > 0 && fileTime < fileLastModified && previewable && isAdded()) {
						getHandler3().sendEmptyMessage(1);
					}
					break;

				case unlock:
				case setProperty:
				case rename:
					if (isAdded()) {
						getHandler3().sendEmptyMessage(4);
					}
					break;

				// A failed delete is ignored. A successful one moves to a neighbouring document,
				// or posts 2100 when the folder is empty or has no document left.
				case delete:
					if (!event.isFailed()) {
						if (currentFolder != null && currentFolder.getChildCount() > 0) {
							// Read before the runnable so it uses the position of the deleted
							// file.
							final int position = getArguments().getInt("PreviewFragmentCmisFilePosition", -1);
							getMainActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index;
									// At or past the last child, the search runs backward from the
									// end. Otherwise it runs forward from the same position.
									if (position >= currentFolder.getChildCount() - 1) {
										index = findPreviewIndex(currentFolder.getChildCount() - 1, -1);
									}
									else {
										index = findPreviewIndex(position, 1);
									}

									if (-1 == index) {
										getHandler3().sendEmptyMessage(2100);
									}
									else {
										// The flip goes left when the chosen index is at or after
										// the old position.
										showPreview(index >= position, (DocumentItem)currentFolder.getChild(index), index);
									}
								}
							});
						}
						else {
							getHandler3().sendEmptyMessage(2100);
						}
					}
					break;

				default:
					break;
				}
			}
			else if (event.getLoadingSource() == Operation.unlockAll && isAdded()) {
				// unlockAll events can affect any file, so they refresh the view even when they
				// are for another object.
				getHandler3().sendEmptyMessage(4);
			}
		}
		else if (!event.isCancelled() && !event.isHandled()) {
			if (event.getObject() != null && event.getObject().equals(currentFile)) {
				switch (event.getLoadingSource()) {
					// For an in-progress event, only an ongoing file load of the current file
					// refreshes the view.
					case loadFile:
						if (isAdded()) {
							getHandler3().sendEmptyMessage(4);
						}
						break;

					default:
						break;
				}
			}
			else if (event.getLoadingSource() == Operation.unlockAll && isAdded()) {
				getHandler3().sendEmptyMessage(4);
			}
		}
	}

	@Override
	public void onClosed(Session session, CmisStorage store, boolean success, boolean error, long key) {
		if (isAdded()) {
			// An unsuccessful close reloads the preview with message 1 and false, so no loading
			// indicator is shown. A successful one only refreshes.
			if (!success) {
				getHandler3().sendMessage(Message.obtain(getHandler3(), 1, false));
			}
			else {
				getHandler3().sendEmptyMessage(4);
			}
		}
	}

	@Override
	public void onStarted(Session session, boolean success) {
		if (isAdded()) {
			getHandler3().sendEmptyMessage(4);
		}
	}

	@Override
	public void onEntryChanged(SyncItem entry) {
		if (currentFile != null && currentFile.getId().equals(entry.getValue())) {
			// Only a synchronized item is kept as the pending change; an unsynchronized report
			// clears it.
			pendingChange = !entry.isSynchronized() ? null : entry;
		}
	}

	@Override
	public void onEntriesChanged(List<SyncItem> entries) {
		if (currentFile != null) {
			for (SyncItem entry : entries) {
				if (currentFile.getId().equals(entry.getValue())) {
					// Only the first entry matching the current file's id is used.
					pendingChange = !entry.isSynchronized() ? null : entry;
					break;
				}
			}
		}
	}
}
