/*
 * Shows the transfer manager's synchronization requests and its local and remote transfers as rows
 * of a ListView, optionally split into bands by header rows. refresh rebuilds the whole list from
 * the manager's queues and reuses row objects already listed. The observer callbacks only post
 * messages to the host's handler, and handleMessage then adds, removes or rebinds single rows on
 * the handler's thread. The items list is the state all these paths share. Its sort order, driven
 * by each item's rank, is what keeps rows under their header. clear detaches the host, and
 * callbacks arriving after that return early.
 */
package com.evnetia.android.cmis.client.adapter;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.task.TransferObserver;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.HttpException;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.dialogs.RestartTransferDialog;
import com.evnetia.android.cmis.client.dialogs.ServerEntryChangedDialog;
import com.evnetia.android.cmis.client.dialogs.SyncCancelDialog;
import com.evnetia.android.cmis.client.dialogs.SyncDialog;
import com.evnetia.android.cmis.client.dialogs.SynchronizationRetryDialog;
import com.evnetia.android.cmis.client.dialogs.TransferCancelDialog;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.ActivitiesFragment;
import com.evnetia.android.cmis.client.fragments.PreviewFragment;
import com.evnetia.android.cmis.client.notification.SyncNotification;
import com.evnetia.android.cmis.client.notification.TransferNotification;
import com.evnetia.android.cmis.client.notification.UploadNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * Rows are ListItem objects: view type 0 is a header and 1 an activity or transfer row. The items
 * list is sorted again after each add in addItem and each rebuild in refresh.
 */
public class ActivityListAdapter extends BaseAdapter implements TransferObserver
{

	private LayoutInflater inflater;
	private List<ListItem> items = new ArrayList<ListItem>(50);
	/**
	 * Guards ActivityItem.onPrimaryClick so that a finished request opens only one entry at a
	 * time; it stays true until setBusy(false) is called.
	 */
	protected boolean busy = false;
	private ActivitiesFragment host;
	/**
	 * When false, addItem adds no header and removeItem drops none, while refresh keeps header 20
	 * and the transfer headers even when their band is empty.
	 */
	private final boolean withHeaders;

	private static final Log2 log = Log2.getLogger(ActivityListAdapter.class);

	public ActivityListAdapter(ActivitiesFragment host, boolean withHeaders)
	{
		this.host = host;
		this.withHeaders = withHeaders;
		// The inflater is taken once from the host's context; clear drops it together with the
		// host.
		this.inflater = LayoutInflater.from(host.getContext());
	}

	/**
	 * Rebinds the row only when the host finds a view whose id equals the item's current list
	 * index. Items not listed, or without such a view, are left alone until the next getView.
	 */
	private void refreshView(ListItem item)
	{
		int idx = items.indexOf(item);
		if (idx >= 0)
		{
			View view = host.findViewById(idx);
			if (view != null)
			{
				item.bindView(view);
			}
		}
	}

	/**
	 * Right-aligns the value to four characters so percentages line up: -5 gives "  0%", 7 gives "
	 * 7%", 42 gives " 42%" and 100 gives "100%". Values above 999 simply grow wider.
	 */
	public static String formatPercent(int state)
	{
		return state < 0 ? "  0%" : state < 10 ? "  " + String.valueOf(state) + "%" : state < 100 ? " " + String.valueOf(state) + "%" : String.valueOf(state) + "%";
	}

	/**
	 * Removes the items whose key equals the given task or request, keeping the header bands
	 * consistent, and returns whether anything was removed.
	 */
	private boolean removeItem(Object key)
	{
		boolean removed = false;
		for (int i = 0; i < items.size(); i++)
		{
			ListItem item = items.get(i);
			if (item.getKey() != null && item.getKey().equals(key))
			{
				// The neighbour checks read the list before removal. For [header 20, request,
				// header 40, upload], removing the request at index 1 finds a header above and one
				// below, so index 1 goes and then index 0.
				boolean lastItem = withHeaders && i + 1 == items.size();
				boolean hasAbove = withHeaders && i - 1 >= 0 && items.get(i - 1) instanceof HeaderItem;
				boolean hasBelow = withHeaders && !lastItem && items.get(i + 1) instanceof HeaderItem;
				// a header left without entries below it is removed as well
				boolean removeHeader = hasAbove && (hasBelow || lastItem);
				items.remove(i);
				if (removeHeader)
				{
					items.remove(i - 1);
				}
				// Only one 2005 message is queued at a time, so a burst of adds or removals posts
				// a single notice to the host.
				if (!host.getHandler3().hasMessages(2005))
					host.getHandler3().sendEmptyMessage(2005);
				removed = true;
			}
		}
		return removed;
	}

	private ListItem getOrCreateHeader(int groupId)
	{
		// Header keys are the boxed group id, so a header already in the current list is reused
		// and keeps its state; otherwise a fresh one is made.
		ListItem header = findItem(Integer.valueOf(groupId));
		return header == null ? new HeaderItem(groupId) : header;
	}

	/**
	 * An item already listed only has its row rebound. Keys other than Task or SyncRequest create
	 * nothing.
	 */
	private synchronized void addItem(Object item)
	{
		ListItem existing = findItem(item);
		if (existing != null)
		{
			refreshView(existing);
		}
		else
		{
			if (item instanceof Task)
			{
				existing = new TransferItem(this, (Task) item);
			}
			else if (item instanceof SyncRequest)
			{
				existing = new ActivityItem(this, (SyncRequest) item);
			}

			if (existing != null)
			{
				// The item goes under the same band header that refresh uses: 20 for sync
				// requests, 40 for local transfers and 60 for remote transfers.
				int headerId = item instanceof Task ? (((Task) item).isLocal() ? 40 : 60) : 20;
				// With grouping on, the band header is added only once, and the sort below moves
				// both it and the new item into place.
				if (withHeaders && findItem(Integer.valueOf(headerId)) == null)
				{
					items.add(new HeaderItem(headerId));
				}
				items.add(existing);
				// Sorting by rank puts the item after its header: headers rank at their id, sync
				// requests at 30, a local LocalTask at 50 and a non-local RemoteTask at 80.
				Collections.sort(items);
				if (!host.getHandler3().hasMessages(2005))
					host.getHandler3().sendEmptyMessage(2005);
			}
		}
	}

	/**
	 * May be called from the manager's thread, so it only posts the request to the host's handler.
	 * Cancelled requests go as 3000, which removes the row, and all others as 3001, which adds or
	 * rebinds it. Nothing is posted while the host is detached or not visible.
	 */
	@Override
	public void onDirectoryChanged(TransferManager tm, SyncRequest request)
	{
		if (request == null || host == null || !host.isVisible())
			return;
		if (request.isCancelled())
		{
			host.getHandler3().sendMessage(Message.obtain(host.getHandler3(), 3000, request));
		}
		else
		{
			host.getHandler3().sendMessage(Message.obtain(host.getHandler3(), 3001, request));
		}
	}

	/**
	 * Cancelled or stopped tasks are posted for removal (3000). Tasks that are not retryable and
	 * have a state of zero or more are posted for adding or rebinding (3001). Retryable tasks and
	 * negative states post nothing here.
	 */
	@Override
	public void onTaskChanged(TransferManager tm, Task task)
	{
		if (task == null || host == null || !host.isVisible())
			return;
		if (task.isCancelled() || task.isStopped())
		{
			host.getHandler3().sendMessage(Message.obtain(host.getHandler3(), 3000, task));
		}
		else if (!task.isRetryable() && task.getState() >= 0)
		{
			host.getHandler3().sendMessage(Message.obtain(host.getHandler3(), 3001, task));
		}
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	/**
	 * Headers are disabled rows, so the ListView has to ask isEnabled for each position.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	/**
	 * Returns the position of the first row whose document id2 equals itemId, or -1 for a null id
	 * or no match. Header rows have no document and never match.
	 */
	public int indexOfItemId(String itemId)
	{
		if (itemId != null)
		{
			int idx = 0;
			for (ListItem item : items)
			{
				if (item.getDocument() != null && itemId.equals(item.getDocument().getId2()))
				{
					return idx;
				}
				++idx;
			}
		}
		return -1;
	}

	/**
	 * Out-of-range positions yield null instead of throwing, which getItemViewType, getView and
	 * isEnabled rely on.
	 */
	public ListItem itemAt(int position)
	{
		return position < 0 || position >= items.size() ? null : items.get(position);
	}

	/**
	 * Linear search by key using equals. A task or request matches its own row, and a boxed
	 * Integer matches the header with that group id. Returns the first match or null.
	 */
	public ListItem findItem(Object key)
	{
		ListItem result = null;

		for (ListItem i : items)
		{
			if (i.getKey() != null && i.getKey().equals(key))
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * After this the adapter holds no rows. The observer callbacks return early because host is
	 * null, but refresh and row binding read host and so need one.
	 */
	public void clear()
	{
		items.clear();
		host = null;
		inflater = null;
	}

	/**
	 * Applies, on the handler's thread, the messages posted by the callbacks: 3001 adds or rebinds
	 * msg.obj, and 3000 removes it. 2004 rebinds every row whose document comment equals msg.obj.
	 * Messages without obj, and other codes, are ignored.
	 */
	public void handleMessage(Message msg, ListView view)
	{
		switch (msg.what)
		{
		case 3001:
			if (msg.obj != null)
				this.addItem(msg.obj);
			break;
		case 3000:
			if (msg.obj != null)
				this.removeItem(msg.obj);
			break;
		case 2004:
			if (msg.obj != null)
			{
				for (ListItem i : items)
				{
					CmisEntry document = i.getDocument();
					if (document != null && document.getComment() != null && document.getComment().equals(msg.obj))
					{
						refreshView(i);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	public void refresh()
	{
		// Needs an attached host; without a session or registry the list is left unchanged.
		Session sess = host.getServiceHandle();
		if (sess != null && sess.getRegistry() != null)
		{
			TransferManager tm = sess.getRegistry();
			try
			{
				// The local list shadows the field, so findItem below still searches the rows on
				// screen and reuses their items. The capacity is one slot per queued task and
				// directory request.
				List<ListItem> items = new ArrayList<ListItem>(tm != null ? tm.size() + tm.countDirectory(false) : 1);
				try
				{
					if (tm != null)
					{
						// A non-empty directory queue gets header 20 followed by one row per
						// request.
						if (!tm.isDirectoryQueueEmpty())
						{
							items.add(getOrCreateHeader(20));
							for (Iterator<SyncRequest> it = tm.directoryIterator(); it.hasNext();)
							{
								SyncRequest req = it.next();
								ListItem existing = findItem(req);
								items.add(existing == null ? new ActivityItem(this, req) : existing);
							}
						}
						else
						{
							// Without header grouping, header 20 is kept even when there are no
							// requests.
							if (!withHeaders)
								items.add(getOrCreateHeader(20));
						}
						if (!tm.isTaskQueueEmpty())
						{
							// Both transfer bands walk the whole task queue, once for local tasks
							// and once for remote ones, skipping cancelled tasks.
							items.add(getOrCreateHeader(40));
							boolean tranfersAdded = false;
							for (Iterator<Task> it = tm.iterator(); it.hasNext();)
							{
								Task task = it.next();
								if (task.isLocal() && !task.isCancelled())
								{
									ListItem existing = findItem(task);
									items.add(existing == null ? new TransferItem(this, task) : existing);
									tranfersAdded = true;
								}
							}
							// The band header was the last element appended, so when no task
							// joined the band it is dropped again. Without header grouping, the
							// empty band keeps its header.
							if (!tranfersAdded && withHeaders)
							{
								items.remove(items.size() - 1);
							}
							items.add(getOrCreateHeader(60));
							tranfersAdded = false;
							for (Iterator<Task> it = tm.iterator(); it.hasNext();)
							{
								Task task = it.next();
								if (!task.isLocal() && !task.isCancelled())
								{
									ListItem existing = findItem(task);
									items.add(existing == null ? new TransferItem(this, task) : existing);
									tranfersAdded = true;
								}
							}
							if (!tranfersAdded && withHeaders)
							{
								items.remove(items.size() - 1);
							}
						}
					}
					// Sorting after collection puts each band's rows under its header, whatever
					// order the queue gave.
					Collections.sort(items);

					// The field is swapped only once the new list is complete, so the ListView
					// never sees a half-built list.
					this.items = items;
					this.notifyDataSetChanged();
				}
				catch (ConcurrentModificationException e)
				{
					// the queues changed while being read; this refresh is skipped
				}
			}
			catch (Throwable exc)
			{
				// Any other failure is logged, and the previous list stays on screen.
				log.error(exc, exc);
			}
		}
	}

	protected CmisClientApp getApp()
	{
		return CmisClientApp.getInstance();
	}

	protected ServiceRegistry getSettings()
	{
		// Supplies the event logger that the row binders call around icon loading.
		return getApp().getStatsManager();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return itemAt(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an item's id changes whenever rows move.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		ListItem item = itemAt(position);
		// Header rows and positions past the end use type 0 and other rows type 1, matching the
		// two view types below. The ListView therefore hands getView a recycled view carrying the
		// holder its item expects.
		return item == null || item instanceof HeaderItem ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ListItem item = itemAt(position);
		if (item != null)
		{
			// A recycled view is rebound rather than inflated again; with no item, the recycled
			// view is returned as is.
			View view = convertView == null ? item.createView(inflater, parent) : convertView;
			item.bindView(view);
			return view;
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	@Override
	public boolean isEnabled(int position)
	{
		ListItem item = itemAt(position);
		// Headers are never clickable; activity and transfer rows are clickable only while the
		// host has a session.
		return item != null && item.isClickable();
	}

	public boolean isBusy()
	{
		return busy;
	}

	/**
	 * Rows order first by rank (getSortOrder) and, within one rank, by compareSameType. The same
	 * object handles clicks for a row and for its function icon.
	 */
	public static abstract class ListItem implements android.view.View.OnClickListener, Comparable
	{

		protected abstract Object getKey();

		protected abstract int getSortOrder();

		protected abstract View createView(LayoutInflater inflater, ViewGroup parent);

		protected abstract boolean isClickable();

		protected abstract void bindView(View view);

		protected abstract int compareSameType(ListItem other);

		protected abstract void onIconClick();

		protected abstract void onPrimaryClick();

		public int compareItem(ListItem other)
		{
			// For example, a request at rank 30 sorts before a local transfer at 50 without
			// calling compareSameType, while two requests at 30 fall through to it.
			return getSortOrder() < other.getSortOrder() ? -1 : getSortOrder() > other.getSortOrder() ? 1 : compareSameType(other);
		}

		@Override
		public int compareTo(Object other)
		{
			// The cast means the list may hold only ListItem objects.
			return compareItem((ListItem) other);
		}

		/**
		 * Headers have no document; subclasses return the entry their row shows.
		 */
		protected CmisEntry getDocument()
		{
			return null;
		}

		@Override
		public void onClick(View v)
		{
			// the row view carries its view holder as tag, the function icon has none
			if (v.getTag() != null)
			{
				onPrimaryClick();
			}
			else
			{
				onIconClick();
			}
		}

	}

	/**
	 * Band title row whose group id is both its key and its rank, so it sorts ahead of the rows
	 * ranked above it.
	 */
	public static class HeaderItem extends ListItem
	{

		private int type;
		private String subtitle;
		private final int titleRes;

		public HeaderItem(int type)
		{
			this.type = type;
			this.subtitle = "";
			// Id 60 is titled as downloads, 20 as synchronization, and any other id, such as 40,
			// as uploads.
			switch (type)
			{
			case 60:
				titleRes = ResourceIds.StringResources.StrDownloads;
				break;
			case 20:
				titleRes = ResourceIds.StringResources.StrSynchronize;
				break;
			default:
				titleRes = ResourceIds.StringResources.StrUploads;
			}
		}

		@Override
		protected Object getKey()
		{
			// Boxed to an Integer, so findItem(Integer.valueOf(id)) finds it.
			return type;
		}

		@Override
		public boolean equals(Object other)
		{
			return (other == this) || (other instanceof HeaderItem && type == ((HeaderItem) other).type);
		}

		@Override
		protected boolean isClickable()
		{
			return false;
		}

		@Override
		protected int getSortOrder()
		{
			return type;
		}

		@Override
		protected View createView(LayoutInflater inflater, ViewGroup parent)
		{
			View result = inflater.inflate(ResourceIds.LayoutResources.list_item_title, parent, false);
			HeaderViewHolder holder = new HeaderViewHolder();
			holder.titleView = (TextView) result.findViewById(ResourceIds.ViewIdResources.tv_title);
			result.setTag(holder);
			return result;
		}

		@Override
		protected void bindView(View view)
		{
			Object tag = view.getTag();
			if (tag instanceof HeaderViewHolder)
			{
				HeaderViewHolder holder = (HeaderViewHolder) tag;
				// With a non-empty subtitle the text reads "title - subtitle". The constructor
				// sets the subtitle to empty, so the plain title resource is shown.
				if (!StringUtils.isNullOrEmpty(subtitle))
				{
					holder.titleView.setText(CmisClientApp.getInstance().getString(titleRes) + " - " + subtitle);
				}
				else
				{
					holder.titleView.setText(titleRes);
				}
			}
		}

		@Override
		protected int compareSameType(ListItem other)
		{
			// Headers of one rank compare equal. The list holds at most one header per group id,
			// because addItem and refresh both look the header up first.
			return 0;
		}

		@Override
		protected void onIconClick()
		{
		}

		@Override
		protected void onPrimaryClick()
		{
		}

		@Override
		public String toString()
		{
			return String.valueOf(titleRes);
		}

	}

	/**
	 * Row for one SyncRequest, ranked 30 so it sorts after header 20 and ahead of header 40.
	 */
	public class ActivityItem extends BaseItem
	{

		private final SyncRequest activity;
		private int baseRank = 30;

		protected ActivityItem(ActivityListAdapter adapter, SyncRequest item)
		{
			super(adapter);
			this.activity = item;
		}

		@Override
		protected CmisEntry getDocument()
		{
			return activity.getInfo();
		}

		/**
		 * Binds a row built by BaseItem.createView. The listeners are set again on every bind,
		 * because a recycled view may last have served another item.
		 */
		@Override
		protected void bindView(View view)
		{
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			if (holder.functionIcon != null)
			{
				holder.functionIcon.setOnClickListener(this);
			}
			view.setOnClickListener(this);
			Session sess = this.owner.host.getServiceHandle();
			holder.titleView.setText(SyncNotification.describeSync(owner.host.getContext(), activity));
			holder.bottomInfo.setText(SyncNotification.describeSyncState(owner.host.getContext(), activity, sess != null ? sess.getCacheDirectory() : null, true));
			CharSequence summary = SyncNotification.getTimestampText(owner.host.getContext(), activity);
			if (summary != null)
			{
				ViewUtils.setVisibleOrGone(holder.bottomSummary, true);
				holder.bottomSummary.setText(summary);
			}
			else
			{
				ViewUtils.setVisibleOrGone(holder.bottomSummary, false);
			}
			ViewUtils.setVisibleOrGone(holder.iconOverlay, false);
			EventLogger eventLogger = getSettings().getActivitiesFragment();
			// The image load is bracketed by an opening and a closing log call. The closing call
			// and Telemetry.end sit in finally, so they run even when displayImage throws. Without
			// a session no image loads, but both log calls are still made.
			try
			{
				eventLogger.logWithArgs(0L, 1001L, (byte) 70, (byte) 1, new Object[0]);
				if (sess != null)
					sess.getImageLoader().displayImage(owner.host.getContext(), holder.icon, activity.getInfo(), false, 0L);
			}
			finally
			{
				eventLogger.log(0L, 1001L, (byte) 70, (byte) 2);
				Telemetry.end(0L);
			}
			// Progress is shown only while an auto-retrying request is retrying, with getSize used
			// as the percentage. A size of 42 fills the bar to 42 and reads " 42%"; a negative
			// size shows an empty bar and "  0%".
			if (activity.isAutoRetry() && activity.isRetrying())
			{
				ViewUtils.setVisibleOrGone(holder.progressBar, true);
				ViewUtils.setVisibleOrGone(holder.percentView, true);
				holder.progressBar.setProgress(activity.getSize() > 0 ? activity.getSize() : 0);
				holder.percentView.setText(formatPercent(activity.getSize()));
			}
			else
			{
				ViewUtils.setVisibleOrGone(holder.progressBar, false);
				ViewUtils.setVisibleOrGone(holder.percentView, false);
			}
			// The cancel icon is hidden for paused or interrupted requests.
			ViewUtils.setVisibleOrGone(holder.functionIcon, !activity.isPaused() && !activity.isInterrupted());
		}

		@Override
		protected int compareSameType(ListItem other)
		{
			long thisTime = activity.getJob().getCreationTime();
			long otherTime = ((ActivityItem) other).activity.getJob().getCreationTime();
			// Newer requests come first: with creation times 200 and 100, the 200 item gets -1 and
			// is placed above.
			return thisTime < otherTime ? +1 : thisTime > otherTime ? -1 : 0;
		}

		@Override
		protected void onIconClick()
		{
			owner.host.getMainActivity().showDialog(new SyncCancelDialog(activity));
		}

		@Override
		protected void onPrimaryClick()
		{
			// A failed request offers a retry and an unfinished one shows the sync dialog. A
			// finished one opens its folder entry through the host, unless an earlier open still
			// holds the busy flag.
			if (activity.getException() != null)
			{
				owner.host.getMainActivity().showDialog(new SynchronizationRetryDialog(activity));
			}
			else if (!activity.isDone())
			{
				owner.host.getMainActivity().showDialog(new SyncDialog(activity));
			}
			else if (!owner.isBusy())
			{
				owner.setBusy(true);
				CmisFolder info = activity.getInfo();
				owner.host.loadActivityEntry(info.getId2(), info.getWorkspaceId());
			}
		}

		@Override
		protected Object getKey()
		{
			return activity;
		}

		@Override
		public boolean equals(Object other)
		{
			return (other == this) || (other instanceof ActivityItem && activity.equals(((ActivityItem) other).activity));
		}

		@Override
		protected int getSortOrder()
		{
			return baseRank;
		}

		@Override
		public String toString()
		{
			return activity.toString();
		}

	}

	/**
	 * Row for one Task. A local LocalTask ranks 50, between headers 40 and 60, and a non-local
	 * RemoteTask ranks 80, after header 60.
	 */
	public class TransferItem extends BaseItem
	{

		private int baseRank;
		private final Task transfer;

		protected TransferItem(ActivityListAdapter adapter, Task item)
		{
			super(adapter);
			this.transfer = item;
			// Starts at 50 and is raised to 70 for a RemoteTask; getSortOrder then adds 10 for
			// non-local tasks.
			this.baseRank = 50;
			if (item instanceof Task.RemoteTask)
				this.baseRank = 70;
			else if (item instanceof Task.LocalTask)
				this.baseRank = 50;
		}

		@Override
		protected int compareSameType(ListItem other)
		{
			long thisTime = transfer.getDuration();
			long otherTime = ((TransferItem) other).transfer.getDuration();
			// Longer duration first: with durations 900 and 300, the 900 item gets -1 and is
			// listed above.
			return thisTime < otherTime ? +1 : thisTime > otherTime ? -1 : 0;
		}

		@Override
		protected CmisEntry getDocument()
		{
			return transfer.getFilter();
		}

		@Override
		protected Object getKey()
		{
			return transfer;
		}

		@Override
		public boolean equals(Object other)
		{
			return (other == this) || (other instanceof TransferItem && transfer.equals(((TransferItem) other).transfer));
		}

		@Override
		protected int getSortOrder()
		{
			return transfer.isLocal() ? this.baseRank : this.baseRank + 10;
		}

		@Override
		protected void bindView(View view)
		{
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			if (holder.functionIcon != null)
			{
				holder.functionIcon.setOnClickListener(this);
			}
			view.setOnClickListener(this);
			Session sess = this.owner.host.getServiceHandle();
			CharSequence title, summary, text;
			// Uploads take their three texts from UploadNotification and other transfers from
			// TransferNotification. A null summary or text hides its line below.
			if (transfer.isLocal())
			{
				title = UploadNotification.showCompletedNotification(owner.host.getContext(), transfer);
				summary = UploadNotification.getUploadText(owner.host.getContext(), transfer, true);
				text = UploadNotification.showCancellingNotification(owner.host.getContext(), transfer);
			}
			else
			{
				title = TransferNotification.formatSpeedText(owner.host.getContext(), transfer);
				summary = TransferNotification.formatStatus(owner.host.getContext(), transfer);
				text = TransferNotification.formatDate(owner.host.getContext(), transfer);
			}
			holder.titleView.setText(title);
			if (summary != null)
			{
				ViewUtils.setVisibleOrGone(holder.bottomInfo, true);
				holder.bottomInfo.setText(summary);
			}
			else
			{
				ViewUtils.setVisibleOrGone(holder.bottomInfo, false);
			}
			if (text != null)
			{
				ViewUtils.setVisibleOrGone(holder.bottomSummary, true);
				holder.bottomSummary.setText(text);
			}
			else
			{
				ViewUtils.setVisibleOrGone(holder.bottomSummary, false);
			}
			ViewUtils.setVisibleOrGone(holder.iconOverlay, false);
			EventLogger eventLogger = getSettings().getActivitiesFragment();
			try
			{
				eventLogger.logWithArgs(0L, 1001L, (byte) 70, (byte) 1, new Object[0]);
				if (sess != null)
					sess.getImageLoader().displayImage(owner.host.getContext(), holder.icon, transfer.getFilter(), false, 0L);
			}
			finally
			{
				eventLogger.log(0L, 1001L, (byte) 70, (byte) 2);
				Telemetry.end(0L);
			}
			// Finished or stopped transfers show no progress.
			if (transfer.isComplete() || transfer.isStopped())
			{
				ViewUtils.setVisibleOrGone(holder.progressBar, false);
				ViewUtils.setVisibleOrGone(holder.percentView, false);
			}
			else
			{
				ViewUtils.setVisibleOrGone(holder.progressBar, true);
				ViewUtils.setVisibleOrGone(holder.percentView, true);
				// With a known total, the state is the percentage. The bar stays indeterminate
				// until a transfer speed (kept as the attempts count) is reported.
				if (transfer.getTotal() > 0L)
				{
					if (transfer.getAttempts() == 0)
					{
						if (!holder.progressBar.isIndeterminate())
							holder.progressBar.setIndeterminate(true);
					}
					else
					{
						if (holder.progressBar.isIndeterminate())
						{
							holder.progressBar.setIndeterminate(false);
						}
					}
					holder.progressBar.setProgress(transfer.getState() > 0 ? transfer.getState() : 0);
					holder.percentView.setText(formatPercent(transfer.getState()));
				}
				else
				{
					if (!holder.progressBar.isIndeterminate())
						holder.progressBar.setIndeterminate(true);
					// Without a total, only the downloaded amount so far can be shown, as a
					// formatted size.
					holder.percentView.setText(FileUtils.formatSize(transfer.getDownloaded(), 2));
				}
			}

			// The cancel icon stays until the transfer completes. The info line gets no right
			// margin beside the icon and a medium spacer without it. Each bind copies the current
			// layout params, so their other values are kept.
			boolean withIcon = !transfer.isComplete();
			ViewUtils.setVisibleOrGone(holder.functionIcon, withIcon);
			if (holder.bottomInfo != null)
			{
				if (withIcon)
				{
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(holder.bottomInfo.getLayoutParams());
					layout.rightMargin = 0;
					holder.bottomInfo.setLayoutParams(layout);
				}
				else
				{
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(holder.bottomInfo.getLayoutParams());
					layout.rightMargin = view.getResources().getDimensionPixelSize(ResourceIds.DimensionResources.default_spacer_medium);
					holder.bottomInfo.setLayoutParams(layout);
				}
			}
		}

		@Override
		protected void onIconClick()
		{
			owner.host.getMainActivity().showDialog(new TransferCancelDialog(transfer));
		}

		@Override
		protected void onPrimaryClick()
		{
			// Only a completed, unstopped transfer that has an error reaches the retry branch.
			// Every other case opens a preview, except an unfinished local transfer, which shows a
			// toast instead.
			if (!transfer.isComplete() || transfer.isStopped() || transfer.getError() == null)
			{
				if (transfer.isLocal() && !transfer.isComplete())
				{
					owner.host.getMainActivity().showToast(null, ResourceIds.StringResources.StrNotPossible, Toast.LENGTH_SHORT);
				}
				else
				{
					// The preview opens on the id2 of the transfer's entry.
					Bundle args = PreviewFragment.createArguments(null, transfer.getFilter().getId2(), -1);
					owner.host.getMainActivity().openFragment(PreviewFragment.class, args, true, false);
				}
			}
			else
			{
				if (transfer.isLocal())
				{
					// For a local transfer, an HttpException in the error chain that reports a
					// failed precondition shows the ServerEntryChangedDialog. Any other error
					// offers a restart.
					HttpException http = HttpException.findHttpException(transfer.getError());
					if (http != null && http.isPreconditionFailed())
					{
						owner.host.getMainActivity().showDialog(new ServerEntryChangedDialog(transfer));
					}
					else
					{
						owner.host.getMainActivity().showDialog(new RestartTransferDialog(transfer));
					}
				}
				else
				{
					owner.host.getMainActivity().showDialog(new RestartTransferDialog(transfer));
				}
			}
		}

		@Override
		public String toString()
		{
			return transfer.toString();
		}

	}

	/**
	 * Common base for activity and transfer rows: one shared layout, and clickability tied to the
	 * host's session.
	 */
	public static abstract class BaseItem extends ListItem
	{

		protected final ActivityListAdapter owner;

		protected BaseItem(ActivityListAdapter activityItemList)
		{
			this.owner = activityItemList;
		}

		@Override
		protected View createView(LayoutInflater inflater, ViewGroup parent)
		{
			// Looks up every child view once and keeps them in an ItemViewHolder tag, which the
			// subclasses' bindView casts back. That non-null tag also tells onClick that the row
			// was tapped rather than the icon.
			View result = inflater.inflate(ResourceIds.LayoutResources.item_activities_action, parent, false);
			ItemViewHolder holder = new ItemViewHolder();
			holder.titleView = (TextView) result.findViewById(ResourceIds.ViewIdResources.tv_title);
			holder.bottomSummary = (TextView) result.findViewById(ResourceIds.ViewIdResources.tv_bottom_summary);
			holder.bottomInfo = (TextView) result.findViewById(ResourceIds.ViewIdResources.tv_bottom_info);
			holder.icon = (ImageView) result.findViewById(ResourceIds.ViewIdResources.iv_icon);
			holder.iconOverlay = (ImageView) result.findViewById(ResourceIds.ViewIdResources.iv_icon_overlay);
			holder.progressBar = (ProgressBar) result.findViewById(ResourceIds.ViewIdResources.pb_progress);
			holder.percentView = (TextView) result.findViewById(ResourceIds.ViewIdResources.tv_percent);
			holder.functionIcon = (ImageView) result.findViewById(ResourceIds.ViewIdResources.iv_function_icon);
			result.setTag(holder);
			return result;
		}

		@Override
		protected boolean isClickable()
		{
			return owner.host.getServiceHandle() != null;
		}

	}

	/**
	 * Tag for header rows; HeaderItem.bindView skips views that carry any other tag.
	 */
	private static class HeaderViewHolder
	{

		protected TextView titleView = null;

	}

	/**
	 * Child views of an activity or transfer row, looked up once in createView and reused on every
	 * bind.
	 */
	private static class ItemViewHolder
	{

		protected TextView titleView = null;
		protected TextView bottomSummary = null;
		protected TextView bottomInfo = null;
		protected ImageView icon = null;
		protected ProgressBar progressBar = null;
		protected TextView percentView = null;
		protected ImageView functionIcon = null;
		protected ImageView iconOverlay = null;

	}

}
