/*
 * Adapts a CMIS navigation query into list rows. It shows an optional title row, then one
 * EntryItem per entry, then hidden entries marked as selected. reloadData either appends the rows
 * of a newly loaded page or rebuilds the whole list, reusing existing items where it can. bindView
 * redraws a row's text, icons, overlays and actions only when something it tracks has changed.
 * Each EntryItem loads its own thumbnail through a ThumbnailTask that reads the session's
 * thumbnail queue on a worker thread and writes its result back on the UI thread. Sync status
 * callbacks and handler messages mark rows for update or refresh.
 */
package com.evnetia.android.cmis.client.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.filter.NavigationStack;
import com.talrania.android.utils.cache.usage.DefaultUsageTracker;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.DimensionResources;
import com.evnetia.android.cmis.client.ResourceIds.DrawableResources;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.fragments.BaseListFragment;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;
import com.evnetia.android.cmis.client.media.ThumbnailCache;
import com.evnetia.android.cmis.client.media.ThumbnailQueue;
import com.evnetia.android.cmis.client.media.ThumbnailRequest;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider.SyncListener;
import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class CmisListAdapter extends EntryListAdapter implements AbsListView.OnScrollListener, AbsListView.RecyclerListener, SyncListener {
    /**
     * Every static and instance lookup of resources, settings and sessions in this adapter goes
     * through the application singleton returned here.
     */
    protected static CmisClientApp getCmisApp() {
        return CmisClientApp.getInstance();
    }
    
    /**
     * Read once when the class is loaded, so CmisClientApp.getInstance() must already return the
     * application at that point; the value is passed as the requested size of every thumbnail.
     */
    private static final int fullLineHeight = getCmisApp().getResources().getDimensionPixelSize(DimensionResources.full_line);

    /**
     * Bit set that controls what bindView shows. Bit 1 is the file size, 2 the modified date, 4
     * the description or type text, 8 thumbnails, 0x10 the overlay symbol and 0x20 the encryption
     * markers. The default 31 is 1+2+4+8+16, so every feature except the encryption markers is on.
     */
    private int viewFlags = 31;
    /**
     * Set in the constructor and never changed afterwards; bindView reads it to choose between the
     * lock overlay and the database overlay.
     */
    private final boolean hasLockOverlay;

    protected CmisListAdapter(BaseListFragment baseListFragment, CmisStorage session) {
        super(baseListFragment);
        // True only when the root store has a usage tracker and that tracker is not a
        // DefaultUsageTracker.
        hasLockOverlay = session.getRootStore().getUsageTracker() != null && !(session.getRootStore().getUsageTracker() instanceof DefaultUsageTracker);
    }

    /**
     * Reuses an existing row when findItems returns exactly one match, so that row's thumbnail and
     * request state survive a rebuild. With no match or with several matches, a new EntryItem is
     * created instead. Either way the row's selection is forced to forceSelected, and rows are
     * appended in the order the entries are iterated.
     */
    private void addEntryItems(Iterable<CmisEntry> entries, List<AdapterItem> newItems, boolean forceSelected) {
        AdapterItem entryItem;
        for (CmisEntry entry : entries) {
            List<AdapterItem> gotItems = findItems(entry);
            if (gotItems == null || gotItems.size() != 1) {
                entryItem = new EntryItem(this, entry, forceSelected);
            } else {
                entryItem = gotItems.get(0);
                entryItem.setSelected(forceSelected);
            }
            newItems.add(entryItem);
        }
    }

    /**
     * Linear search by getId2 over all rows, title rows included, so the result is a list
     * position. For example, with a title row present the first entry is found at 1. Returns -1
     * for a null id or when no row matches.
     */
    public int indexOfEntry(String entryUrl) {
        int index = 0;
        if (entryUrl != null) {
            for (AdapterItem item : getItems()) {
                if (item.getData() instanceof CmisEntry && entryUrl.equals(((CmisEntry) item.getData()).getId2())) {
                    return index;
                } else
                    index++;
            }
        }
        return -1;
    }

    /**
     * AccessibilityGroupFilter drops focus events while the list loads, until it has dropped one
     * focus event and cleared the flag with setAccessibilityFocused(false).
     */
    private boolean accessibilityFocused = true;

    /**
     * True only while the list is loading and the flag has not yet been cleared.
     */
    public boolean isAccessibilityFiltered() {
        return isLoading() && accessibilityFocused;
    }

    public void setAccessibilityFocused(boolean focused) {
        accessibilityFocused = focused;
    }

    protected abstract NavigationStack getQuery();
    
    /**
     * Casts without checking, so the view must have been created by EntryItem.createView; a view
     * with a TitleHolder tag would fail here.
     */
    protected EntryHolder getEntryHolder(View view) {
    	return (EntryHolder) super.getHolder(view);
    }

    /**
     * Header row holding a fixed label; rebuilds add one at position 0 when the current folder is
     * encrypted.
     */
    public static class TitleItem extends AdapterItem {
        private static class TitleHolder {
            protected TextView titleView = null;
        }

        public TitleItem(CmisListAdapter adapter, String label) {
            super(adapter, label);
        }

        @Override
        public boolean isItemEnabled() {
            return false;
        }

        @Override
        public View createView(LayoutInflater layoutInflater, ViewGroup parent) {
            // Inflates the title layout and caches its TextView in a TitleHolder tag, so bindView
            // avoids another findViewById call.
            View view = layoutInflater.inflate(LayoutResources.list_item_title, parent, false);
            TitleHolder holder = new TitleHolder();
            holder.titleView = (TextView) view.findViewById(ViewIdResources.tv_title);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, int position, boolean isDistinct) {
            TitleHolder holder = (TitleHolder) view.getTag();
            // The shown text comes from toString() on the item.
            ViewUtils.setTextSafe(holder.titleView, toString());
        }

        @Override
		public CmisListAdapter getAdapter() {
			return (CmisListAdapter) super.getAdapter();
		}
    }

    /**
     * Row for one CmisEntry. It keeps the thumbnail's state across rebinds and records the last
     * sync request, the selection and the modified date seen at the last redraw.
     */
    public static class EntryItem extends AdapterItem {
        /**
         * Non-static inner class: the background load collects its result, and onPostExecute
         * writes the owning EntryItem's thumbnail fields and updates the view on the UI thread.
         */
        private class ThumbnailTask extends AsyncTask<CmisEntry, Void, Void> {
            /**
             * Derived from the session id in the constructor; each background load turns it into a
             * telemetry transaction id and ends that transaction in finally.
             */
            private final byte[] cacheKey;
			private final CmisListAdapter owner;
			/**
			 * Only set while applying a result; a stale task leaves it false, so it never touches
			 * the view.
			 */
			private boolean etagChanged = false;
			private Bitmap loadedThumbnail = null;
			private boolean thumbnailSet = false;
			/**
			 * Null means the load never decided about failure, so the owner's thumbnailFailed is
			 * left as it was.
			 */
			private Boolean loadedFailed = null;
			private ImageResource loadedIcon = null;
			/**
			 * Stays false when the owner, session or thumbnail queue is missing; showThumbnail
			 * then applies nothing.
			 */
			private boolean loadFinished = false;

            public ThumbnailTask(CmisListAdapter owner, long sessionId) {
            	this.owner = owner;
				Telemetry.getInstance();
				cacheKey = Telemetry.readBytes(sessionId);
            }

			/**
			 * Runs on the worker thread and only fills this task's own fields, which showThumbnail
			 * later copies into the EntryItem. If the request was canceled or failed because the
			 * device is offline, the previous thumbnail and failure flag are kept. Other failures
			 * from the request mark the thumbnail failed. A thrown exception clears the bitmap but
			 * marks a failure only when it is neither a cancellation nor an offline error.
			 */
			protected Void loadInBackground(CmisEntry... params) {
				final CmisEntry entry = params[0];
				if(entry != null && owner != null) {
					Session session = owner.getRequestContext();
					if (session != null) {
						final ThumbnailQueue queue = session.getThumbnailQueue();
						if(queue != null) {
							Telemetry.getInstance();
							long txId = Telemetry.logBytes(0L, cacheKey);
							try {
								final CmisStorage loaded = owner.getSession();
								if(loaded != null) {
									final ThumbnailRequest request = queue.requestThumbnail(3, loaded, entry, true, fullLineHeight, true, null, null, txId);
									
				                    Throwable rErr = request.getFailure();
				                    if (!(rErr instanceof RepositoryException.ActionCanceledException || CmisConnection.isOfflineError(rErr))) {
				                        loadedFailed = rErr != null;
				                        loadedThumbnail = request.onDiscard();
				                        thumbnailSet = true;
				                        loadedIcon = request.getThumbnailFile();
				                    }
								}
							} catch(Throwable e) {
								if (!(e instanceof RepositoryException.ActionCanceledException || CmisConnection.isOfflineError(e))) {
				                    loadedFailed = true;
				                }
			                    loadedThumbnail = null;
			                    thumbnailSet = true;
							} finally {
								Telemetry.getInstance();
								Telemetry.end(txId);
							}
							loadFinished = true;
						}
					}
				}
				return null;
			}
			/**
			 * Applies the result only if the load finished and this task is still the item's
			 * current task, so results from tasks replaced by a newer one or dropped by detach are
			 * ignored. The eTag counts as changed when the new label is null or differs from the
			 * stored one. The bitmap is pushed into the icon view only on such a change, and only
			 * while the fragment is attached and a holder is bound.
			 */
			protected void showThumbnail(Void v) {
				super.onPostExecute(v);
				if (loadFinished && thumbnailTask == this) {
					if (loadedFailed != null) {
						thumbnailFailed = loadedFailed;
					}
					if (thumbnailSet) {
						thumbnail = loadedThumbnail;
					}
					if (loadedIcon != null) {
						final String eTag = loadedIcon.getLabel();
						etagChanged = eTag == null || !StringUtils.equalsNullSafe(thumbnailEtag, eTag);
						thumbnailEtag = eTag;
					}
					// thumbnailRequested is set to the opposite of thumbnailLoaded, so a missing
					// bitmap asks for another load on a later bind.
					thumbnailLoaded = thumbnail != null;
					setThumbnailRequested(!thumbnailLoaded);
				}
				if(etagChanged && hasThumbnail() && getAdapter().getHost2() != null && getAdapter().getHost2().isAttached() && isBound()) {
					getHolder2().fileIconView.setImageBitmap(thumbnail);
					ViewUtils.setVisibleOrGone(getHolder2().fileIconView, true);
				}
			}
            @Override
            protected Void doInBackground(CmisEntry... params) {
            	// AsyncTask runs this on its executor thread; the work is delegated so it stays
            	// callable by name.
            	return loadInBackground(params);
            }
            @Override
            protected void onPostExecute(Void v) {
            	// Runs on the UI thread, where writing the item's fields and views is allowed.
            	showThumbnail(v);
            }
        }

        /**
         * Idle when no task was started or the last one has finished; this prevents two loads for
         * the same row running at once.
         */
        private boolean isTaskIdle() {
			return thumbnailTask == null || thumbnailTask.getStatus() == AsyncTask.Status.FINISHED;
		}

		/**
		 * Last bitmap received; it is dropped by detach and clearThumbnail.
		 */
		private Bitmap thumbnail = null;
        private boolean thumbnailLoaded = false;
        private boolean thumbnailRequested = false;
        /**
         * Starts true so the first bind with thumbnails enabled counts as a change; loadThumbnail
         * and binding a non-document set it to false.
         */
        private boolean thumbnailNeeded = true;
        /**
         * Once true, loadThumbnail returns null without trying again until clearThumbnail resets
         * it.
         */
        private boolean thumbnailFailed = false;
        /**
         * Label of the last thumbnail file; it is compared on each load so the view is updated
         * only when the thumbnail actually changed.
         */
        private String thumbnailEtag = null;

        /**
         * Sync request attached by onEntryChanged; getRequest feeds the sync icon in bindView.
         */
        private SyncItem lastRequest = null;
        private boolean selected = false;
        private Date modifiedDate = null;

		private ThumbnailTask thumbnailTask = null;


        public EntryItem(EntryListAdapter adapter, CmisEntry entry) {
            super(adapter, entry);
            updateModified();
        }
        public EntryItem(EntryListAdapter adapter, CmisEntry entry, boolean forceSelected) {
            super(adapter, entry, forceSelected);
            this.selected = forceSelected;
            updateModified();
        }

        private boolean hasChanged(CmisEntry entry) {
			// Uses != on the Date objects, so a different Date instance counts as a change even
			// when its time is equal. A null entry never counts as changed.
			return entry != null && getModifiedDate() != entry.getModifiedDate();
		}

		/**
		 * Keeps the previous date when the item holds no entry.
		 */
		private void updateModified() {
			if(getEntry() != null) {
				this.modifiedDate = getEntry().getModifiedDate();
			}
		}

		/**
		 * Returns a bitmap to show now, or null. It may start a background load whose result is
		 * written back later by showThumbnail. A document with an unfinished local upload task for
		 * the same id gets null so no load starts during the upload. With a cached bitmap and a
		 * pending request, it restarts the load on the default executor and returns the cached
		 * bitmap meanwhile. With only a cached bitmap, it returns that bitmap. Otherwise it starts
		 * a fresh load and returns null.
		 */
		public Bitmap loadThumbnail(CmisListAdapter owner, long sessionId) {
            setThumbnailNeeded(false);
            final boolean errorExists = thumbnailFailed;
    		if(!errorExists) {

	    		final CmisEntry entry = getEntry();
	    		// Documents, and entries whose type id equals the fixed type string, are the only
	    		// thumbnail candidates; everything else falls through to return null unless a
	    		// bitmap is already cached.
	    		final boolean isDocument = (entry instanceof DocumentItem || "FSCTEAMROOM@1.1001:TeamRoom".equals(entry.getTypeId()));
	
	    		if(isDocument) {
	    			final CmisStorage loaded = getAdapter().getSession();
		    		if(loaded != null) {
		    			final TransferManager manager = loaded.getDocumentCache();
		    			if(manager != null) {
		    				final Task task = manager.findTaskByUrl(entry.getId2());
		    				if(task instanceof Task.LocalTask && !task.isComplete()) {
		    					EntryListAdapter.LOG.debug("ACmisListAdapter::getPhoto::[" + entry.getName() + "]:: got upload running for entry - ignore photo load");
	    				        return null;
		    				}
		    			}
		    		}
	    		}
	            // Refresh path: the row already shows a thumbnail but a reload was requested, for
	            // example by handler message 2005 or an unreplaced rebuild. The old bitmap keeps
	            // showing until the new task reports a changed eTag.
	            if (isDocument && isThumbnailRequested() && thumbnail != null && hasThumbnail() && isCurrentItem() && isTaskIdle()) {
	                setThumbnailRequested(false);
					thumbnailTask = new ThumbnailTask(owner, sessionId);
					thumbnailTask.execute(entry);
	                return thumbnail;
	            } else if (thumbnail != null && hasThumbnail() && isCurrentItem()) {
	                setThumbnailRequested(false);
	                return thumbnail;
	            } else if (isDocument && isTaskIdle()) {
					thumbnailTask = new ThumbnailTask(owner, sessionId);
					try {
						thumbnailTask.executeOnExecutor(BaseApplication.EXECUTOR, entry);
					} catch(Exception e) {
						// fall back to the other executors
						try {
							thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
						} catch(Exception e2) {
							try {
								thumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, entry);
								thumbnailTask.get(5L, TimeUnit.SECONDS);
							} catch(Exception e1) {
								if(thumbnailTask != null) {
									thumbnailTask.cancel(true);
								}
							}
						}
					}
				}
    		}

            return null;
        }

        @Override
        public View createView(LayoutInflater layoutInflater, ViewGroup parent) {
            // Looks up every child view once and stores them in an EntryHolder tag, so bindView
            // and getEntryHolder work on cached references.
            View view = layoutInflater.inflate(LayoutResources.file_list_item, parent, false);
            EntryHolder holder = new EntryHolder();
            holder.setView(view);
            holder.entryLayoutView = (FrameLayout) view.findViewById(ViewIdResources.fl_list_entry);
            holder.titleView = (TextView) view.findViewById(ViewIdResources.tv_title);
            holder.messageView = (TextView) view.findViewById(ViewIdResources.tv_bottom_summary);
            holder.sizeView = (TextView) view.findViewById(ViewIdResources.tv_bottom_info);
            holder.encryptedView = (ImageView) view.findViewById(ViewIdResources.iv_encrypted);
            holder.unencryptedView = (ImageView) view.findViewById(ViewIdResources.iv_notencrypted);
            holder.syncProgressView = (ProgressBar) view.findViewById(ViewIdResources.pb_loading);
            holder.iconLayoutView = (FrameLayout) view.findViewById(ViewIdResources.fl_icon);
            holder.fileTypeIconView = (ImageView) view.findViewById(ViewIdResources.iv_icon);
            holder.fileTypeOverlayIconView = (ImageView) view.findViewById(ViewIdResources.iv_icon_overlay);
            holder.fileIconView = (ImageView) view.findViewById(ViewIdResources.iv_file_icon);
            holder.overlayView = (ImageView) view.findViewById(ViewIdResources.iv_entryoverlay);

            view.setTag(holder);
            return view;
        }
        @Override
        public void detach() {
            // Clearing thumbnailTask makes any running task's later result fail the thumbnailTask
            // == this check, so it is discarded.
            super.detach();
            thumbnail = null;
            lastRequest = null;
            thumbnailTask = null;
        }

        @Override
        public void bindView(View view, int position, boolean forceRefresh) {
            // holder.position is refreshed on every bind because recycled views move between
            // positions.
            EntryHolder holder = getAdapter().getEntryHolder(view);

            holder.position = position;

            final CmisEntry entry = getEntry();
            // A selected row, which includes hidden entries added by reloadData, is shown disabled
            // with the overlay and no click handling.
            final boolean enabled = (!isSelected()) && getAdapter().getRequestContext().isRequested(entry);

            String name = null;
            boolean dirty = false;

            if (entry != null) {
                name = entry.getName();
                // Dirty or locked entries show the sync progress bar.
                dirty = entry.isDirty() || entry.hasLocks();
            }

            // Each of these tests compares the desired state with what the recycled view already
            // displays, so a stale view is redrawn even without forceRefresh.
            final boolean modifiedTitle = !StringUtils.equalsNullSafe(name, ViewUtils.getTextOrNull(holder.titleView));
            final boolean modifiedUpload = dirty != ViewUtils.isVisible(holder.syncProgressView);

            // Thumbnail requests, or thumbnails enabled while one is still needed, also force a
            // redraw so loadThumbnail gets a chance to run.
            boolean changed = forceRefresh || holder.enabledLastTime != enabled || modifiedTitle || modifiedUpload ||
            !equals(holder.entryItemLastTime) || isThumbnailRequested() || (getAdapter().isThumbnailsEnabled() && isThumbnailNeeded());
            changed = changed || hasChanged(entry);

			if (changed) {
	            updateModified();
	            holder.enabledLastTime = enabled;
	            // The holder last showed a different item, so its previous binding is released
	            // before it is taken over.
	            if(!equals(holder.entryItemLastTime)) {
	                getAdapter().releaseHolder(holder, true, true);
	            }

	            holder.entryItemLastTime = this;
            }

            // Links this item to the holder even when nothing changed, which isBound and
            // showThumbnail rely on.
            setHolder(holder);

            if(entry != null) {
            	if (changed) {
	            	// Logging start and end calls are paired by the finally block below, so an
	            	// exception thrown while redrawing still closes the log entry.
	            	final EventLogger logger = getAdapter().getSettings().getListAdapter();
	            	try {
	            		logger.logWithArgs(0L, 1000L, (byte) 50, (byte) 1, entry.getId2(), "changed: " + changed);

		                ViewUtils.setVisibleOrGone(holder.contentView, true);

		                ViewUtils.setVisibleOrGone(holder.overlayView, !enabled);
		                ViewUtils.setEnabledIfChanged(holder.titleView, enabled);
		                ViewUtils.setEnabledIfChanged(holder.sizeView, enabled);
		                ViewUtils.setEnabledIfChanged(holder.messageView, enabled);
		                final Action[] actions = getAdapter().getActions();

		                // BarLayout
		                // the availability check's (offlineMode, online, onlineFallback), as ActionRegistry.isActionEnabled reads them
		                final boolean encrypted = getAdapter().getRequestContext().isOfflineMode();
		        		final boolean readOnlyAction = getAdapter().getRequestContext().isOnline();
		        		// The delete argument is true only when not in offline mode and online.
		        		final boolean showDelete = !encrypted && readOnlyAction;

						// Action group 0 goes to the primary action bar and group 1 to the
						// secondary one, both from the same action array.
						getAdapter().bindActions(holder, holder.primaryActionsView, actions, 0, encrypted, readOnlyAction, showDelete);
						getAdapter().bindActions(holder, holder.secondaryActionsView, actions, 1, encrypted, readOnlyAction, showDelete);

		                View viewSource = view;

						if (holder.contentView != null) {
		                    viewSource = holder.contentView;
		                }

		                // Listeners are attached to the content view when there is one and always
		                // to the row itself; a selected row gets all of them removed.
		                if (!isSelected()) {
		                    viewSource.setOnClickListener(this);
		                    viewSource.setOnLongClickListener(this);
		                    view.setOnClickListener(this); // ENTER on the focused row (its key listener passes it on) opens it
		                } else {
		                    viewSource.setOnClickListener(null);
		                    viewSource.setOnLongClickListener(null);
		                    view.setOnClickListener(null);
		                }

		                // Title
		                if (!StringUtils.isNullOrEmpty(entry.getName())) {
		                    holder.titleView.setText(entry.getName());
		                } else {
		                    holder.titleView.setText("");
		                }

		                // Detailed info
		                StringBuilder infotext = new StringBuilder(50);
		                StringBuilder sizetext = new StringBuilder(50);
		                // Load Cmis-Icon

		                try {
		                	// The icon load is wrapped in its own start and end log pair, so its
		                	// time is logged apart from the whole bind.
		                	logger.logWithArgs(0L, 1001L, (byte) 70, (byte) 1, new Object[0]);
		                	getAdapter().getRequestContext().getImageLoader().displayImage(getAdapter().getHost2().getActivity(), holder.fileTypeIconView, entry, enabled, 0L);
		                } finally {
		                	logger.log(0L, 1001L, (byte) 70, (byte) 2);
		                }

		                if (holder.fileTypeIconView != null) {
		                	// For a disabled row of type "PDF" the description becomes the
		                	// disabled string, a space, then "PDF"; an enabled row gets just the
		                	// type name, or an empty string when there is none.
		                	String contentDescription = enabled ? "" : (getAdapter().getHost2().getString(StringResources.StrDisabled) + " ");
		                    final String typeName = entry.getTypeName();
		                	contentDescription += StringUtils.isNullOrEmpty(typeName) ? "" : typeName;
		                	holder.fileTypeIconView.setContentDescription(contentDescription);
		                }

		                // Synchronization-Icon
		                int syncIcon = 0;
		                // Without a sync request there is no icon. With one, the request's own
		                // icon is used when the entry exists in the current session, and the
		                // modified icon otherwise.
		                if (getRequest() != null) {
		                    if (entry.existsIn(getAdapter().getSession())) {
		                        syncIcon = getRequest().getSyncIconRes();
		                    } else {
		                        syncIcon = DrawableResources.synchronized_modified;
		                    }
		                }

		                if (entry instanceof DocumentItem) { // Document
		                    DocumentItem document = (DocumentItem) entry;
		                    // Bit 1: formatted file size goes into the bottom size line.
		                    if (FileUtils.hasFlag(getAdapter().viewFlags, 1)) {
		                        String filesize = document.formatSize(getAdapter().getHost2().getActivity(), 1);
		                        if (!StringUtils.isNullOrEmpty(filesize))
		                            sizetext.append(filesize);
		                    }
		                    // Bit 4: the description is preferred. Without one, the text falls
		                    // back to the file-type string resource from the ThumbnailCache, then
		                    // to the MIME type, then to the raw content type.
		                    if ((getAdapter().viewFlags & 4) == 4) {
		                        String fileinfo = entry.getDescription();
		                        if (StringUtils.isNullOrEmpty(fileinfo)) {
		                            int extId = 0;
		                            AbstractImageLoader imgLoader = getAdapter().getRequestContext().getImageLoader();
		                            if (imgLoader instanceof ThumbnailCache) {
		                            	extId = ((ThumbnailCache) imgLoader).getFileIcon(getAdapter().getHost2().getActivity(), document);
		                            }
		                            if (extId != 0) {
		                                fileinfo = getAdapter().getHost2().getString(extId);
		                                infotext.append(fileinfo);
		                            } else if (document.getTypeInfo() != null)
		                                infotext.append(document.getTypeInfo().toMimeString());
		                            else if (document.getContentType() != null)
		                                infotext.append(document.getContentType());
		                        } else
		                            infotext.append(fileinfo);
		                    }

		                    // The download sync icon is hidden for types the request context does
		                    // not support.
		                    if (syncIcon == DrawableResources.ic_sync_down && !getAdapter().getRequestContext().isSupportedType(document.getTypeInfo(), document.getContentType())) {
		                        syncIcon = 0;
		                    }

		                } else {
		                    if ((getAdapter().viewFlags & 4) == 4) {
		                        String fileinfo = entry.getDescription();
		                        if (!StringUtils.isNullOrEmpty(fileinfo))
		                            infotext.append(fileinfo);
		                    }

		                    // Non-document rows never load thumbnails, so they stop counting as
		                    // needing one.
		                    setThumbnailNeeded(false);
		                }

		                // show thumbnail
		                if (holder.fileIconView != null) {
		                    if (getAdapter().isThumbnailsEnabled()) {
		                    	// Same candidate test as in loadThumbnail; for other rows the
		                    	// thumbnail view is hidden.
		                    	boolean loadThumbnail = entry instanceof DocumentItem || "FSCTEAMROOM@1.1001:TeamRoom".equals(entry.getTypeId());
		                    	if(!loadThumbnail) {
		                    		ViewUtils.setVisibleOrGone(holder.fileIconView, false);
		                    	} else if(getAdapter().scrolling && !hasThumbnail()) {
			                    	// Example: with 10 visible rows, moving the first visible row
			                    	// from 20 to 26 gives 6, which is at most 10, so the load
			                    	// starts.
			                    	boolean nearScrolling = Math.abs(getAdapter().lastFirstVisible - getAdapter().firstVisibleItem) <= getAdapter().visibleItemCount;
			                    	// Example: 5 queued tasks and room for 100 more gives 15 <
			                    	// 100, so the pool counts as empty.
			                    	boolean emptyPool = BaseApplication.EXECUTOR.getQueue().size()*3 < BaseApplication.EXECUTOR.getQueue().remainingCapacity();
			                    	loadThumbnail = !forceRefresh && (nearScrolling || emptyPool) && !hasThumbnail();
			                    	if(loadThumbnail) {
			                    		loadThumbnail(getAdapter(), 0L);
			                    	} else {
			                    		// Skipped loads are remembered so a later refresh fills
			                    		// them in.
			                    		getAdapter().pendingRefresh = true;
			                    	}
			                    	ViewUtils.setVisibleOrGone(holder.fileIconView, false);
		                    	} else {
			                    	// When not scrolling, or when the row already has a thumbnail,
			                    	// the returned bitmap is shown directly; a null or recycled
			                    	// bitmap hides the view until the background load finishes.
			                    	Bitmap loaded =  loadThumbnail(getAdapter(), 0L);
			                        if(loaded != null && !loaded.isRecycled()) {
			                        	ViewUtils.setVisibleOrGone(holder.fileIconView, true);
			                        	holder.fileIconView.setImageBitmap(loaded);
			                        } else {
			                        	ViewUtils.setVisibleOrGone(holder.fileIconView, false);
			                        }
		                    	}
		                    } else {
		                    	ViewUtils.setVisibleOrGone(holder.fileIconView, false);
		                    }
		                }
		                // Add syncIcon
		                if (holder.sizeView != null) {
		                    // The sync icon is drawn to the left of the size text; resource id 0
		                    // removes it.
		                    holder.sizeView.setCompoundDrawablesWithIntrinsicBounds(syncIcon, 0, 0, 0);
		                }

		                // Modified-String
		                if ((getAdapter().viewFlags & 2) == 2 && entry.getModifiedDate() != null && !entry.hasDollarInId()) {
		                    String separator = sizetext.length() > 0 ? " - " : "";
		                    String modified = DateFormats.formatItemDate(getAdapter().getHost2().getActivity(), entry);
		                    String sModified = getAdapter().getHost2().getString(StringResources.StrModified);
		                    // The string resource gets the separator as argument 0 and the
		                    // formatted date as argument 1; the separator is " - " only when size
		                    // text already exists.
		                    sizetext.append(MessageFormat.format(sModified, separator, modified));
		                }
		                // Display sizetext
		                if (holder.sizeView != null) {
		                    holder.sizeView.setText(sizetext.toString());
		                }

		                // An empty size line is hidden so it takes no space in the layout.
		                if (sizetext.length() > 0) {
		                    ViewUtils.setVisibleOrGone(holder.sizeView, true);
		                } else {
		                    ViewUtils.setVisibleOrGone(holder.sizeView, false);
		                }

		                boolean infoVisible = false;
		                if (infotext.length() > 0) {
		                    // Info text is wrapped in parentheses, for example "PDF" becomes
		                    // "(PDF)".
		                    infotext.insert(0, "(").append(")");
		                    holder.messageView.setText(infotext.toString());
		                    infoVisible = true;
		                }
		                ViewUtils.setVisibleOrGone(holder.messageView, infoVisible);

		                // show symbolic icon, 0 means none
		                int fileSymbol = 0;
		                // Bit 0x10: entries in the session get the lock overlay when lock overlays
		                // are on and the entry is locked now, and the database overlay otherwise.
		                // Disabled entries not in the session get the error overlay.
		                if ((getAdapter().viewFlags & 0x10) == 0x10) {
		                    if (entry.existsIn(getAdapter().getSession())) {
		                        fileSymbol = getAdapter().hasLockOverlay && entry.isLockedNow() ? DrawableResources.ic_file_overlay_lock : DrawableResources.ic_file_overlay_database;
		                    } else if (!enabled) {
		                        fileSymbol = DrawableResources.ic_file_overlay_error;
		                    }
		                }
		                if (fileSymbol != 0) {
		                    holder.fileTypeOverlayIconView.setImageResource(fileSymbol);
		                    ViewUtils.setVisibleOrGone(holder.fileTypeOverlayIconView, true);
		                } else {
		                    ViewUtils.setVisibleOrGone(holder.fileTypeOverlayIconView, false);
		                }

		                // show different encryption
		                boolean differentEncryption = false;
		                // Bit 0x20: markers appear only when the entry's encryption differs from
		                // the current folder's; in every other case both markers are hidden below.
		                if ((getAdapter().viewFlags & 0x20) == 0x20) {
		                    CmisItem encryptionChk = getAdapter().getCurrentFolder();
		                    if ((differentEncryption = getAdapter().hasDifferentEncryption(encryptionChk, entry)) == true) {
		                        // show/hide the encrypted/unencrypted symbols
		                        ViewUtils.setVisibleOrGone(holder.encryptedView, entry.hasEncryption());
		                        ViewUtils.setVisibleOrGone(holder.unencryptedView, !entry.hasEncryption());
		                    }
		                }
		                if (!differentEncryption) {
		                    ViewUtils.setVisibleOrGone(holder.encryptedView, false);
		                    ViewUtils.setVisibleOrGone(holder.unencryptedView, false);
		                }
		            } finally {
		            	logger.log(0L, 1000L, (byte) 50, (byte) 2);
		            	Telemetry.end(0L);
		            }
            	}
				// Show progress view
				ViewUtils.setVisibleOrGone(holder.syncProgressView, dirty);
            }
        }

        /**
         * Returns true only when the request actually changed, judged by null on both sides or by
         * equals. onEntryChanged uses the result to decide whether to force an update.
         */
        public boolean setRequest(SyncItem request) {
            if ((lastRequest == null && request == null) || (lastRequest != null && lastRequest.equals(request))) {
                return false;
            } else {
                lastRequest = request;
                return true;
            }
        }

        /**
         * Returns whether the flag changed, so callers can tell a real state change from a repeat
         * call.
         */
        public boolean setThumbnailRequested(boolean thumbnailRequested) {
            if (this.thumbnailRequested != thumbnailRequested) {
                this.thumbnailRequested = thumbnailRequested;
                return true;
            } else
                return false;
        }

        public boolean hasThumbnail() {
            // Requires a loaded bitmap and no recorded failure; a failed row never counts as
            // having one.
            return thumbnailLoaded && !thumbnailFailed;
        }

        public boolean setThumbnailNeeded(boolean thumbnailNeeded) {
            if (this.thumbnailNeeded != thumbnailNeeded) {
                this.thumbnailNeeded = thumbnailNeeded;
                return true;
            } else
                return false;
        }

        /**
         * Resets every piece of thumbnail state except the request flag and any running task, so
         * the next bind with thumbnails enabled loads again.
         */
        public void clearThumbnail() {
            thumbnail = null;
            thumbnailLoaded = false;
            thumbnailFailed = false;
            thumbnailEtag = null;
            thumbnailNeeded = true;
        }

        @Override
        public boolean setSelected(boolean selected) {
            // The selection flag is kept in this class; the return value tells whether it changed.
            if (isSelected() != selected) {
                this.selected = selected;
                return true;
            } else
                return false;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

		public boolean isThumbnailRequested() {
			return thumbnailRequested;
		}
		
		public boolean cancelTransfer() {
	        // Cancels the queue request with the same arguments used to request it, then cancels
	        // the local task with interrupt. The result is only the queue's answer.
	        final boolean canceled = getAdapter().getRequestContext().getThumbnailQueue().cancelRequest(3, getAdapter().getSession(), this.getEntry());
			if(thumbnailTask != null) {
				thumbnailTask.cancel(true);
			}
	        return canceled;
		}

		public CmisEntry getEntry() {
			Object data = getData();
			// Returns null when the row wraps something other than a CmisEntry.
			return data instanceof CmisEntry ? (CmisEntry) data : null;
		}
		@Override
		public CmisListAdapter getAdapter() {
			return (CmisListAdapter) super.getAdapter();
		}

		public boolean isThumbnailNeeded() {
			return thumbnailNeeded;
		}

		/** Bound while a view holder is linked to this item. */
		public boolean isBound() {
			return getHolder() != null;
		}

		/** Invalidated: the thumbnail was dropped (or never fetched) and is needed again. */
		public boolean isInvalidated() {
			return thumbnailNeeded;
		}

		public void invalidate() {
			clearThumbnail();
		}

		/** Fetches the thumbnail ahead of the item's view being shown. */
		public void load() {
			loadThumbnail(getAdapter(), 0L);
		}

		public SyncItem getRequest() {
			return lastRequest;
		}
		public EntryHolder getHolder2() {
			return (EntryHolder) super.getHolder();
		}

		public Date getModifiedDate() {
			return modifiedDate;
		}

		@Override
		public ItemHolder getHolder() {
			return getHolder2();
		}
    }

    /**
     * False when either side is null, so a missing current folder never shows encryption markers.
     */
    private boolean hasDifferentEncryption(CmisEntry first, CmisEntry second) {
        return  (first != null && second != null && first.hasEncryption() != second.hasEncryption());
    }
    /**
     * When the flags change and thumbnails end up disabled, every loaded thumbnail is dropped.
     * Errors while walking the rows are swallowed, so the new flags apply even if clearing stops
     * partway.
     */
    public void setViewFlags(int flags) {
        if (this.viewFlags != flags) {
            this.viewFlags = flags;
            if (getCount() > 0 && !isThumbnailsEnabled()) {
                try {
                    for (AdapterItem item : getItems()) {
                        if (item instanceof EntryItem) {
                            ((EntryItem) item).clearThumbnail();
                        }
                    }
                } catch(Throwable e) {
                	//nothing
                }
            }
        }
    }

    /**
     * Reloads the directory of the current query.
     */
    @Override
    protected void fetchItems(long txId) throws RepositoryException, InterruptedException {
        // The third argument tells loadDirectory whether the current entry is a search.
        if (getQuery() != null) {
            getQuery().loadDirectory("ReloadByFunction", false, getCurrentFolder() instanceof CmisSearch, txId);
        }
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        // The base class handles the message first; the codes below are handled in addition.
        super.handleMessage(msg);
        switch (msg.what) {
        // Collects rows whose entry comment equals msg.obj and redraws only those; a null object
        // does nothing.
        case 2004:
            // check if msg.obj equals the comment of a listed entry
            if (msg.obj != null) {
                final ArrayList<AdapterItem> matching = new ArrayList<AdapterItem>();
                for (AdapterItem item : getItems()) {
                    if (item != null && item.getData() instanceof CmisEntry) {
                        CmisEntry entry = (CmisEntry) item.getData();
                        if (entry.getComment() != null && entry.getComment().equals(msg.obj))
                            matching.add(item);
                    }
                }
                updateViews(matching);
            }
            break;

        case 2005:
        	// While scrolling the refresh is deferred through pendingRefresh. Otherwise every
        	// entry row is marked to reload its thumbnail when msg.obj is null or thumbnails are
        	// enabled. A non-null msg.obj is passed to refresh as true.
        	if(!scrolling) {
        		if(msg.obj == null || isThumbnailsEnabled()) {
        			for (AdapterItem item : getItems()) {
        			    if (item instanceof EntryItem) {
        			        ((EntryItem) item).setThumbnailRequested(true);
        			    }
        			}
        		}
                refresh(msg.obj != null);
        	} else {
        		pendingRefresh = true;
        	}
            break;
        }
    }

    @Override
    protected void activateItem(AdapterItem item) {
        // Dropping the thumbnail on activation makes the next bind fetch it again.
        if (item instanceof EntryItem && ((EntryItem) item).hasThumbnail()) {
            ((EntryItem) item).clearThumbnail();
        }
    }

    /**
     * Clears the items and reloads the cache of the current folder for the given task.
     *
     * @param task
     */
    public void refreshItems(ClearCacheJob task) {
        // Does nothing unless the task is detached and the item list exists. The rows are removed
        // before the folder refresh is triggered under a transaction id derived from the task's
        // token.
        if (task.isDetached() && getItems() != null) {
            getItems().clear();
            Telemetry.getInstance();
            long txId = Telemetry.logBytes(0L, task.getToken());
            try {
                updateCache(txId);
            } finally {
            	Telemetry.getInstance();
            	Telemetry.end(txId);
            }
        }
    }

    @Override
    public void onEntryChanged(SyncItem entry) {
        // Nothing happens when no row matches the sync item.
        List<EntryItem> results = findMatchingItems(entry);
        if ((results == null || results.isEmpty())) {
            return;
        }

        CmisEntry baseEntry = null;
        boolean changed = false;
        for (EntryItem result : results) {
            // setRequest is written first so it runs for every match; if changed came first, the
            // || would skip it once a change was found. Unsynchronized items clear the row's
            // request.
            changed = result.setRequest(entry.isSynchronized() ? entry : null) || changed;
            if (baseEntry == null) {
                baseEntry = result.getEntry();
            }
        }

        CmisItem currentFolder = getCurrentFolder();
        // The first match's entry is compared with the current folder, so changes to the open
        // folder itself also force an update.
        boolean changeCurrentFolder = currentFolder != null ? currentFolder.equals(baseEntry) : false;

        // Posts message 2007 with that entry, but only while the host fragment is attached.
        if ((changed || changeCurrentFolder) && (getHost2().isAttached())) {
            // force update
            getHandler().sendMessage(Message.obtain(getHandler(), 2007, baseEntry));
        }
    }

    @Override
    public void onEntriesChanged(List<SyncItem> entries) {
        // Each item is handled on its own, so each one that changes something may post its own
        // update message.
        if (entries != null) {
            for (SyncItem entry : entries) {
                onEntryChanged(entry);
            }
        }
    }

    /**
     * Rebuilds the items from the query unless the query has not been updated since the last load.
     *
     * @param isLocal forces the items to be rebuilt
     */
    @Override
    protected boolean reloadData(boolean isLocal) {
        boolean hasChanged = false;
        // Nothing is done when requestId already equals the query's last update time and isLocal
        // is false.
        NavigationStack cache = getQuery();

        if (isLocal || requestId != cache.getLastUpdateTime()) {
            boolean wasAppended = false;
            try {
                // 0 or 1 depending on TitleItem
                int titleIndex = 0;
                // Row indexes are offset by one when a title row is at the top.
                if (itemAt(0) instanceof TitleItem) {
                    titleIndex = 1;
                }

                if (!isLocal && cache.getEntryCount() > 0) {
                	final NavigationStack queryView = cache;
                    // Page size comes from max items, or from max threads when the current folder
                    // is a search.
                    int addCount = queryView.getStorage().getMaxItems();
                    CmisItem item = getCurrentFolder();
                    if (item instanceof CmisSearch) {
                        addCount = queryView.getStorage().getMaxThreads();
                    }
                    int oldCount = getCount() - titleIndex;

                    // Increase performance, if we loaded just more entries
                    // (infinite scrolling), add only the new ones. Only with paging on: a limit
                    // of -1 (paging off) would take one deleted row for a loaded page.
                    if (addCount > 0 && oldCount + addCount == queryView.getEntryCount()) {
                        wasAppended = true;
                        for (int index = oldCount, newCount = queryView.getEntryCount(); index < newCount; index++) {
                            CmisEntry entryAtIndex = queryView.getEntry(index);
                            EntryItem loadedEntry = new EntryItem(this, entryAtIndex);
                            getItems().add(loadedEntry);
                        }
                        hasChanged = true;
                    }
                    try {
                        // With the same count, every row's data is compared with the query entry
                        // at the same index; if all are equal, the list is treated as current and
                        // no rebuild is done.
                        if (oldCount == queryView.getEntryCount()) {
                            boolean unchanged = true;
                            for (int index = 0; index < oldCount; index++) {
                                Object entryList = itemAt(index + titleIndex).getData();
                                if (entryList != null && !entryList.equals(queryView.getEntry(index))) {
                                    unchanged = false;
                                    break;
                                }
                            }
                            wasAppended = unchanged;
                            if (unchanged) {
                                hasChanged = false;
                            }
                        }
                    } catch(ConcurrentModificationException e) {
                        // A concurrent change while comparing ends the reload early with the
                        // result so far, so requestId is not updated.
                        return hasChanged;
                    }
                }
            } catch(Throwable e) {
                // Any other error leaves requestId unchanged, so the next call tries again.
                return false;
            }

            if (!wasAppended) {
                boolean replaced;
                try {
                    // check all rows, if a new item is added or a item is deleted
                    ArrayList<AdapterItem> newItems = new ArrayList<AdapterItem>(cache.getEntryCount() + cache.getHiddenEntries().size());
                    CmisItem folder = getCurrentFolder();
                    if (folder != null && folder.hasEncryption()) {
                        newItems.add(new TitleItem(this, getHost2().getString(StringResources.StrEncrypted)));
                    }

                    addEntryItems(cache, newItems, false);
                    addEntryItems(cache.getHiddenEntries(), newItems, true);

                    replaced = replaceItems(newItems);
                } catch(Throwable e) {
                    return hasChanged;
                }

                // When replaceItems reports no replacement, thumbnail reloads are requested for
                // all rows instead.
                if (!replaced) {
                    try {
                        for (AdapterItem item : getItems()) {
                            if (item instanceof EntryItem) {
                                ((EntryItem) item).setThumbnailRequested(true);
                            }
                        }
                    } catch(Throwable e) {
                        return false;
                    }
                }
                hasChanged = true;
            }
            try {
                // Recording the update time makes a repeated call with the same data return early.
                requestId = cache.getLastUpdateTime();
                // Loading stays set only after an append or an unchanged comparison; a full
                // rebuild clears it.
                setLoading(wasAppended);
                updateCache(0L);
            } catch(Throwable e) {
            	// the result computed so far is returned
            }
        }
        return hasChanged;
    }

    protected CmisStorage getSession() {
        // Null when there is no query; callers such as loadThumbnail check for null.
        return getQuery() != null ? getQuery().getStorage() : null;
    }

    @Override
    protected ItemHolder getHolder(View view) {
        return getEntryHolder(view);
    }

    /**
     * The sync item's label is parsed as a URL and only its host is used. A malformed label gives
     * an empty list. A row matches when its entry id equals the sync item's value and its
     * alternate URL has the same host.
     */
    public List<EntryItem> findMatchingItems(SyncItem entry) {
        List<EntryItem> foundItems = new ArrayList<EntryItem>();
        URL tmpUrl = null;
        try {
        	tmpUrl = new URL(entry.getLabel());
        } catch(MalformedURLException e) {
            //continue
        }
        if (tmpUrl != null) {
        	CmisItem current = getCurrentFolder();
            // check if we found our current folder...
            if (current != null) {
                // When the current folder itself matches, a new EntryItem wrapping it is returned
                // instead of a list row, and the list is not searched.
                if (current.getId2() != null && current.getId2().equals(entry.getValue())) {
                    if (StringUtils.equalsNullSafe(current.getAlternateUrl().getHost(), tmpUrl.getHost())) {
                        foundItems.add(new EntryItem(this, current));
                    }
                }
            }
            if (foundItems.isEmpty()) {
                // search all items for matching entry.getValue id.
                // stop when the first run of hits has ended.
                boolean searching = false;
                for (AdapterItem item : getItems()) {
                    if (item instanceof EntryItem && item.getData() instanceof CmisEntry) {
                        CmisEntry itemEntry = (CmisEntry) item.getData();
                        if (itemEntry.getId2() != null && itemEntry.getId2().equals(entry.getValue())
                                && StringUtils.equalsNullSafe(itemEntry.getAlternateUrl().getHost(), tmpUrl.getHost())) {
                            foundItems.add((EntryItem) item);
                            searching = true;
                        } else if (searching) {
                            break;
                        }
                    }
                }
            }
        }
        return foundItems;
    }

    /**
     * Only a valid session whose current entry is a CmisFolder triggers the directory refresh;
     * searches are not refreshed here.
     */
    protected void updateCache(long txId) {
        Session session = getRequestContext();
        if (session.isSessionValid()) {
            CmisItem item = getCurrentFolder();
            if (item != null) {
                // trigger indirect folder load in cache,
                if (item instanceof CmisFolder) {
                    session.getTransferManager().refreshDirectory((CmisFolder) item, txId);
                }
            }
        }
    }

    @Override
    protected void deactivateItem(AdapterItem adapterItem) {
        // Rows leaving the screen that have no thumbnail yet cancel their pending load; rows that
        // already have one keep it.
        if(adapterItem instanceof EntryItem) {
    		EntryItem item = (EntryItem) adapterItem;
    		if(!item.hasThumbnail()) {
    			item.cancelTransfer();
    		}
    	}
    }

    @Override
    protected void onIdle() {
        CmisItem current = getCurrentFolder();
        // Only search results handle the idle state after scrolling.
        if (current != null && current instanceof CmisSearch) {
            // Example: first visible 40 with 10 visible out of 50 total gives 50 >= 50, so the
            // last row is on screen.
            boolean lastitem = firstVisibleItem + visibleItemCount >= totalItemCount;
            if (getHost2() instanceof FileFragment && getHost2().getActivity() instanceof MainActivity) {
                MainActivity ma = (MainActivity) ((FileFragment) getHost2()).getActivity();
                if (lastitem) {
                    // A fully loaded search shows a toast. A search still loading and not dirty
                    // has its load canceled through cancelLoad, and any error from that is
                    // ignored.
                    if (current.isLoaded())
                        ma.showToast(null, StringResources.StrNoMoreSearchResults, Toast.LENGTH_SHORT);
                    else if (!current.isDirty()) {
                        try {
                            CmisSearch search = (CmisSearch) current;
                            CmisStorage session = getSession();
                            search.cancelLoad(session, (CmisEventListener) null);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    public boolean isThumbnailsEnabled() {
        // Bit 8 of viewFlags.
        return (viewFlags & 8) == 8;
    }
    @Override
	public List<AdapterItem> getItems() {
		return super.getItems();
	}
	@Override
	protected void onRefreshFinished() {
		//try to scroll the selected directory into view ...
		final NavigationStack queryView = getQuery();
		if(queryView == null) {
			return;
		}
		int newIndex = -1;
		CmisItem lastLoadedFolder = queryView.getLastFolder();
		CmisItem contextNode = getCurrentFolder();

		if(lastLoadedFolder != null) {
			// The list scrolls to the last loaded folder's row when that folder is neither the
			// current folder nor a parent holding it among its children. Otherwise, or when there
			// is no last folder, it scrolls to the top. A not-found index of -1 also becomes 0.
			if (!lastLoadedFolder.equals(contextNode) && !lastLoadedFolder.getChildren().contains(contextNode)) {
				newIndex = indexOfItem(lastLoadedFolder);
			} else {
				newIndex = 0;
			}
		}
		// Scrolling happens only while the host fragment is attached.
		if(getHost2().isAttached()) {
			ViewUtils.scrollToPosition(getHost2().getActivity(), getHost2().getListView(), newIndex >= 0 ? newIndex : 0);
		}
	}
    public CmisItem getCurrentFolder() {
        return getQuery() != null ? getQuery().getCurrentEntry() : null;
    }
    //viewtypes for entries and title
    @Override
    public int getItemViewType(int position) {
    	// Type 0 is a title row and 1 is an entry row, which keeps getViewTypeCount at 2; recycled
    	// views of one type are never passed to items of the other.
    	return itemAt(position) instanceof TitleItem ? 0 : 1;
    }
    @Override
    public int getViewTypeCount() {
    	return 2;
    }

	@Override
	protected ServiceRegistry getSettings() {
		return getCmisApp().getStatsManager();
	}

	@Override
	public Object getListKey() {
		// The current folder identifies the list, so the key changes whenever the navigation
		// moves.
		return getCurrentFolder();
	}

    /**
     * View references cached per row by createView; any of them may be null when the layout lacks
     * that id, and bindView checks the ones it treats as optional.
     */
    public static class EntryHolder extends ItemHolder {
        protected FrameLayout entryLayoutView = null;
        protected TextView titleView = null;
        protected TextView messageView = null;
        protected TextView sizeView = null;
        protected ImageView encryptedView = null;
        protected ImageView unencryptedView = null;
        protected ProgressBar syncProgressView = null;
        protected FrameLayout iconLayoutView = null;
        protected ImageView fileTypeIconView = null;
        protected ImageView fileTypeOverlayIconView = null;
        protected ImageView fileIconView = null;
        protected ImageView overlayView = null;
    }
}
