/*
 * Backs the invitations list with a sorted list of rows: TitleItem rows head groups, and
 * InvitationItem rows show TeamRoomEntry invitations. rebuildItems builds a fresh list from the
 * current session's TeamRoom and the app's pending messages, sorts it by each item's order and
 * swaps it in before notifying the list. Request results arrive in onResult, which posts message
 * codes to the host fragment's handler; handleMessage rebinds visible rows for code 2004 and
 * rebuilds for 3000. Refresh requests run on a private HandlerThread started in the constructor
 * and stopped by reset, which also clears the host and inflater.
 */
package com.evnetia.android.cmis.client.adapter;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.InvitationsFragment;
import com.evnetia.android.cmis.client.notification.InvitationNotification;
import com.evnetia.teamroom.TeamRoom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter of invitation items in an {@linkplain InvitationsFragment}.
 */
public class InvitationListAdapter extends BaseAdapter implements ResultListener {
    private static final Log2 LOG = Log2.getLogger(InvitationListAdapter.class);
    /**
     * Started by initHandlerThread and quit by reset; postToHandler runs work on its looper.
     */
    private HandlerThread handlerThread = null;
    /**
     * Swapped for a new list by rebuildItems instead of being edited in place. The capacity of 50
     * is only an initial size.
     */
    private List<ListItem> items = new ArrayList<ListItem>(50);
    /**
     * The constructor replaces this with a Handler bound to handlerThread's looper, so posted
     * runnables run on that thread.
     */
    private Handler handler = new Handler();

    private InvitationsFragment host;
    private LayoutInflater inflater;
    /**
     * Set by InvitationItem.performAction to block further taps while details load; it is cleared
     * only through setBusy(false).
     */
    protected boolean busy = false;

    /**
     * Creates a new {@code InvitationListAdapter}.
     *
     * @param frag the invitations fragment
     */
    public InvitationListAdapter(InvitationsFragment frag) {
        host = frag;
        // The thread has to start before the inflater and any postToHandler call, because the
        // handler is bound to its looper here.
        initHandlerThread();
        inflater = LayoutInflater.from(host.x_());
    }

    /**
     * Refreshes a list item view in case it is currently visible.
     *
     * @param item the list item
     */
    private void refreshItemView(ListItem item) {
        // The adapter index is passed to ViewUtils.getChildViewAt; a null view means there is
        // nothing to rebind.
        int index = items.indexOf(item);
        if (index >= 0) {
            View v = ViewUtils.getChildViewAt(host.getListView(), index);
            if (v != null) {
                item.bindView(v);
            }
        }
    }

    /**
     * Gets the index of the item with a specific key.
     *
     * @param id the key to be found
     * @return the index of the item with the given key or <code>-1</code>
     */

    public int indexOfKey(String id) {
        int result = -1;
        if (id != null) {
            int idx = 0;
            for (ListItem item : items) {
                String key;
                // The key is the entry's getId2 when the item carries a CmisEntry, otherwise the
                // invitation's team room. Title items yield a null key and never match.
                if (item.getObject() != null) {
                    key = item.getObject().getId2();
                } else if (item.getKeyObject() instanceof TeamRoomEntry) {
                    TeamRoomEntry invitation = (((TeamRoomEntry) item.getKeyObject()));
                    key = (invitation == null) ? null : invitation.getTeamRoom();
                } else {
                    key = null;
                }
                // The first matching item wins, so a duplicate key later in the list is never
                // reported.
                if (id.equals(key)) {
                    result = idx;
                    break;
                }
                idx++;
            }
        }
        return result;
    }


    /**
     * Gets an item at a specific index.
     *
     * @param position the position of the item
     * @return the item at the given position or <code>null</code>
     */
    public ListItem itemAt(int position) {
        // Out-of-range positions, including negative ones, give null instead of throwing.
        return (position >= 0) && (position < items.size()) ? items.get(position) : null;
    }

    /**
     * Searches for an item with a specific value.
     *
     * @param value the value to be searched
     * @return the item with the specified value or <code>null</code> if no such item exists
     */
    public ListItem findItemByValue(Object value) {
        Iterator<ListItem> iter = items.iterator();
        ListItem res = null;
        ListItem cur;
        while (iter.hasNext()) {
            cur = iter.next();
            if (cur.getKeyObject() != null) {
                // Matching uses the key object's equals: a TeamRoomEntry for invitations and the
                // Integer key for titles.
                if (cur.getKeyObject().equals(value)) {
                    res = cur;
                    break;
                }
            }
        }
        return res;
    }

    protected void initHandlerThread() {
        handlerThread = new HandlerThread("CmisInvitationHandlerThrea");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    /**
     * Handles a message.
     *
     * @param msg  the message
     * @param view the list view
     */
    public void handleMessage(Message msg, ListView view) {
        switch (msg.what) {
            case 2004: {
                // refresh the items whose comment matches the message object
                if (msg.obj != null) {
                    // Every item whose entry comment equals the message object is rebound, not
                    // only the first.
                    for (ListItem finalizedItem : items) {
                        CmisEntry entry = finalizedItem.getObject();
                        if (entry != null && entry.getComment() != null && entry.getComment().equals(msg.obj)) {
                            refreshItemView(finalizedItem);
                        }
                    }
                }
            }
            break;
            case 3000:
                // rebuild all items
                if (msg.obj != null) {
                    // The message object is only checked for null; the rebuild reads the current
                    // session, not the payload.
                    rebuildItems();
                }
                break;

        }
    }

    @Override
    public void onResult(RequestEvent req) {
        // The kind must be exactly a RequestEvent.RequestType before it is cast for the switch;
        // other kinds, a missing host or a host that is not ready are ignored.
        if (host != null && host.isReady() && req != null && req.getRequestKind() != null && req.getRequestKind().getClass() == RequestEvent.RequestType.class) {
            switch ((RequestEvent.RequestType) req.getRequestKind()) {
                case RequestInvitation: {
                    // Code 2005 is sent only when none is queued yet, so bursts of invitation
                    // results collapse into one message.
                    if (!host.getHandler3().hasMessages(2005)) {
                        host.getHandler3().sendEmptyMessage(2005);
                    }
                }

                break;
                case AnswerInvitation: {
                    if (!req.hasError()) {
                        // Only successful answers post code 3000, with the request payload as the
                        // message object; failed answers change nothing.
                        host.getHandler3().sendMessage(Message.obtain(host.getHandler3(), 3000, req.getPayload()));
                    }
                }
                break;
            }
        }

    }


    public void postToHandler(Runnable runnable) {
        if (runnable != null) {
            // Null runnables are ignored. After reset the looper has quit, so Handler.post drops
            // any further runnables.
            handler.post(runnable);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Title rows exist and cannot be selected, so not every item is enabled.
        return false;
    }

    /**
     * Resets the list.
     */
    public void reset() {
        // Afterward, host is null, so methods that read it through getCurrentView, such as
        // rebuildItems and hasPendingTask, require a non-null host and belong before reset.
        items.clear();
        host = null;
        inflater = null;
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }


    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean hasPendingTask() {
        Session tab = getCurrentView();
        TeamRoom team = (tab == null) ? null : tab.getTeamRoom();
        // Reports false when there is no session or no team room, otherwise whether the team room
        // is still requesting.
        return (team == null) ? false : team.isRequesting();
    }

    protected Session getCurrentView() {
        return host.getServiceHandle();
    }


    public void rebuildItems() {
        Session tab = getCurrentView();
        // Without a session or a root object, the current items stay as they are.
        if (tab != null && tab.getRootObject() != null) {
            TeamRoom team = tab.getTeamRoom();
            try {
                List<ListItem> newList = new ArrayList<ListItem>((team != null) ? team.size() : 1);
                // The pending messages are read from a copy, so changes made while the loop runs
                // do not affect it.
                Map<String, String> copyOfPendingMessage = CmisClientApp.getInstance().copyPendingMessages();
                int index = 0;
                // When there is no team room or it has no invitations, an empty list is sorted and
                // swapped in, which clears the rows.
                if (team != null && !team.hasNoInvitations()) {
                    Iterator<Map.Entry<String, String>> it = copyOfPendingMessage.entrySet().iterator();
                    Map.Entry<String, String> pendingEntry;
                    while (it.hasNext()) {
                        pendingEntry = it.next();
                        // Titles are added only when more than one pending entry exists; with a
                        // single entry, its invitations appear without a heading.
                        int group = (copyOfPendingMessage.size() > 1) ? 1 : 0;
                        for (TeamRoomEntry entry : team) {
                            // An invitation belongs to a pending entry when that entry's key
                            // contains the invitation's user string; an invitation can match
                            // several entries and then appears under each.
                            if (pendingEntry.getKey().contains(entry.getUser())) {
                                // one title per group, before its first invitation
                                if (group > 0) {
                                    TitleItem item = new TitleItem(index);
                                    item.setTitle(pendingEntry.getValue());
                                    newList.add(item);
                                    index++;
                                    group = 0;
                                }
                                // Existing items are reused only while their order value still
                                // matches the current index.
                                ListItem item = findItemByValue(entry);
                                // An existing item is reused only if its order still equals the
                                // current index; otherwise a new InvitationItem is created at this
                                // index.
                                if (item == null || item.getOrder() != index) {
                                    item = new InvitationItem(this, entry, index);
                                }
                                newList.add(item);
                            }
                        }
                        // Each pending entry consumes one index for its invitations, after any
                        // index used by its title.
                        index++;
                    }
                }
                // Example with two pending entries, the first matching e1 and e2 and the second
                // matching e3: Title(0), e1 and e2 at 1, then index 2; Title(2), e3 at 3. The sort
                // keeps that order and orders e1 and e2 by date. Titles take their own index, so
                // equal orders occur only between invitations, which
                // InvitationItem.compareSubtype's cast depends on.
                Collections.sort(newList);
                items = newList;
                notifyDataSetChanged();
            } catch (ConcurrentModificationException e) {
                // ignored: the team room was modified while iterating
            } catch (Throwable e) {
                // On any failure the old list stays in place and no change is notified.
                LOG.error(e, e);
            }
        }


    }

    /**
     * Requests a refresh of the team room invitations in the background.
     */
    public void requestRefresh() {
        postToHandler(new Runnable() {
            public void run() {
                // The host is read when the runnable runs, so a refresh queued before reset finds
                // null and does nothing.
                InvitationsFragment frag = host;
                Session tab = (frag == null) ? null : frag.getServiceHandle();
                TeamRoom team = (tab == null) ? null : tab.getTeamRoom();
                // A request is skipped while the team room is already requesting, so repeated
                // calls do not stack requests.
                if (team != null && !team.isRequesting()) {
                    team.requestInvitations(tab, false, true, null);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rebuildItems reorders items.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = itemAt(position);
        // Type 0 covers titles and out-of-range positions, and type 1 covers invitations; this
        // keeps each recycled view's tag holder matching the cast in bindView.
        return (item == null) || (item instanceof TitleItem) ? 0 : 1;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ListItem item = itemAt(position);
        if (item != null) {
            if (v == null) {
                // A recycled view is reused as is, which relies on getItemViewType giving it the
                // layout of the same item type.
                v = item.createView(inflater, parent);
            }
            item.bindView(v);
        }
        return v;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values getItemViewType returns.
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        ListItem item = itemAt(position);
        // Out-of-range positions and items whose canSelect is false are disabled.
        return (item != null) && item.canSelect();
    }

    public abstract static class ListItem implements View.OnClickListener, Comparable {
        public int compareWith(ListItem other) {
            int order = getOrder();
            int otherORder = other.getOrder();
            // Lower order sorts first, and subtype comparison breaks ties. For example, orders 1
            // and 3 give -1 without calling compareSubtype.
            return (order < otherORder) ? -1 : (order > otherORder) ? 1 : compareSubtype(other);
        }

        protected abstract View createView(LayoutInflater inflater, ViewGroup parent);

        protected CmisEntry getObject() {
            return null;
        }

        protected abstract void bindView(View view);

        protected abstract int compareSubtype(ListItem other);

        protected abstract void performAction();

        protected abstract boolean canSelect();

        @Override
        public int compareTo(Object another) {
            return compareWith((ListItem) another);
        }

        protected abstract Object getKeyObject();

        protected abstract int getOrder();

        @Override
        public void onClick(View v) {
            // The views built by both createView methods carry a holder tag, so a tagless view
            // never triggers an action.
            if (v.getTag() != null) {
                performAction();
            }
        }
    }

    public static class InvitationItem extends ListItem {
        private final TeamRoomEntry invitation;
        private final InvitationListAdapter adapter;
        private int position;

        protected InvitationItem(InvitationListAdapter adapter, TeamRoomEntry comment, int position) {
            invitation = comment;
            this.adapter = adapter;
            this.position = position;
        }

        protected View createView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(ResourceIds.LayoutResources.item_activities_invitation, parent, false);
            InvitationViewHolder holder = new InvitationViewHolder();
            holder.titleView = (TextView) v.findViewById(ResourceIds.ViewIdResources.tv_title);
            holder.summaryView = (TextView) v.findViewById(ResourceIds.ViewIdResources.tv_bottom_summary);
            holder.infoView = (TextView) v.findViewById(ResourceIds.ViewIdResources.tv_bottom_info);
            v.setTag(holder);
            return v;
        }

        @Override
        protected void bindView(View view) {
            // The item sets itself as the listener on every bind, so a recycled row's click goes
            // to the invitation currently shown.
            view.setOnClickListener(this);
            InvitationViewHolder holder = (InvitationViewHolder) view.getTag();
            // A missing subject shows an empty title rather than leaving the old text of a
            // recycled view.
            holder.titleView.setText((invitation.getSubject() != null) ? invitation.getSubject() : "");
            holder.infoView.setText(InvitationNotification.formatInvitationSubtitle(adapter.host.x_(), invitation));
            // The summary line is always hidden for invitations.
            ViewUtils.setVisibleOrGone(holder.summaryView, false);
        }

        @Override
        protected int compareSubtype(ListItem other) {
            return invitation.compareByDate(((InvitationItem) other).invitation);
        }

        protected void performAction() {
            // The busy flag is set before details are requested, so taps that follow are ignored
            // until setBusy(false).
            if (canSelect() && !adapter.isBusy()) {
                adapter.setBusy(true);
                adapter.host.loadEntryDetails(invitation.getTeamRoom(), invitation.getUser());
            }
        }

        @Override
        protected boolean canSelect() {
            // Selection needs a current session on the host; without one, the row is disabled and
            // clicks do nothing.
            return adapter.host.getServiceHandle() != null;
        }

        protected Object getKeyObject() {
            return invitation;
        }

        @Override
        protected int getOrder() {
            return position;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when their invitations are equal; the position is not compared.
            return (o == this) || ((o instanceof InvitationItem) && invitation.equals(((InvitationItem) o).invitation));
        }

        @Override
        public String toString() {
            return invitation.toString();
        }
    }

    public static class TitleItem extends ListItem {
        private int titleKey;
        private String title;
        private final int defaultTitle;

        public TitleItem(int key) {
            // The key is the list index where rebuildItems placed the title, and it also serves as
            // the sort order.
            this.titleKey = key;
            this.title = "";
            defaultTitle = ResourceIds.StringResources.StrInvitations;
        }

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(ResourceIds.LayoutResources.list_item_title, parent, false);
            TitleViewHolder holder = new TitleViewHolder();
            holder.titleView = (TextView) v.findViewById(ResourceIds.ViewIdResources.tv_title);
            v.setTag(holder);
            return v;
        }

        @Override
        protected void bindView(View view) {
            TitleViewHolder holder = (TitleViewHolder) view.getTag();
            // A null or empty title falls back to the StrInvitations string resource.
            if (!StringUtils.isNullOrEmpty(title)) {
                holder.titleView.setText(title);
            } else {
                holder.titleView.setText(defaultTitle);
            }
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        protected int compareSubtype(ListItem other) {
            // Titles never share an order with another item, so ties are never decided here.
            return 0;
        }

        @Override
        protected void performAction() {

        }

        @Override
        protected boolean canSelect() {
            return false;
        }

        @Override
        protected Object getKeyObject() {
            return titleKey;
        }

        @Override
        protected int getOrder() {
            return titleKey;
        }

        @Override
        public boolean equals(Object o) {
            return (o == this) || ((o instanceof TitleItem) && titleKey == ((TitleItem) o).titleKey);
        }

        @Override
        public String toString() {
            return String.valueOf(defaultTitle);
        }
    }

    private static class InvitationViewHolder {
        protected TextView titleView = null;
        protected TextView summaryView = null;
        protected TextView infoView = null;
    }

    private static class TitleViewHolder {
        protected TextView titleView = null;

    }


}
