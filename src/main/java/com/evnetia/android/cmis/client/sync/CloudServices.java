/*
 * Stores, lists, edits and shows the saved cloud services in the "cloud_service" table. Loading
 * for the list runs in ServiceListLoader: it reads rows through CursorReader callbacks, then posts
 * itself to a Handler, where it refills a ServiceAdapter. Saves and deletes run as ClientJob
 * tasks. Each one looks up the row id first, then writes, then tells the session through
 * onServiceSaved or onServiceDeleted. listServices reads the same columns on the calling thread,
 * and findSelectedService builds on it. Both list paths put defaultService at the front, but only
 * when the stored list is not empty.
 */
package com.evnetia.android.cmis.client.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrania.android.utils.webservice.messages.ErrorLogger;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.db.Column;
import com.talrania.android.utils.db.CursorReader;
import com.talrania.android.utils.db.Table;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.webservice.CertificateSource;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CloudServices
{
    /** Standard-CloudService */
    public static CloudService defaultService() {
        // Fetched from the application singleton on each call; it is the fallback in
        // findSelectedService and the entry placed first in non-empty lists.
        return CmisClientApp.getInstance().initDebugFlag();
    }

    /**
     * Booleans are kept in the integer columns "proxy" and "unsecure" and read back as true when
     * non-zero. "server" is declared unique, which matches the save task's lookup of one row per
     * server.
     */
    protected static final Table TABLE = new Table("cloud_service", 20,


            Column.autoIncrementKey(BaseColumns._ID),

            Column.integerField("date"),

            Column.varchar("name", 255),
            Column.uniqueVarchar("server", 255, true, true),
            Column.integer("proxy"),
            Column.integer("unsecure")

    );

    /**
     * Immutable value for one stored row. It can travel in a Parcel or be serialized, and it sorts
     * by its "date" field.
     */
    public static class CloudService implements Parcelable, BaseColumns, Serializable, Comparable
    {
        private final long rowId;
        private final String name;
        private final String server;
        private final boolean proxy;
        private final boolean unsecure;
        private final long date;

        public CloudService(long rowId, String name, String server, boolean isProxy, boolean isUnsecure, long date)
        {
            this.rowId = rowId;
            this.name = name;
            this.server = server;
            proxy = isProxy;
            unsecure = isUnsecure;
            this.date = date;
        }

        public static final Creator<CloudService> CREATOR = new Creator<CloudService>() {
            @Override
            public CloudService createFromParcel(Parcel in) {
                return new CloudService(in);
            }

            @Override
            public CloudService[] newArray(int size) {
                return new CloudService[size];
            }
        };

        public int compareDate(CloudService service) {
            // Orders by date ascending without subtraction overflow, e.g. date 500 against 300
            // gives 1, equal dates give 0, and 300 against 500 gives -1.
            return date > service.date ? 1 : date == service.date ? 0 : -1;
        }

        public long getRowId() {
            return rowId;
        }

        public String getName() {
            return name;
        }

        public String getServer() {
            return server;
        }

        @Override
        public int compareTo(Object service) {
            // The cast throws ClassCastException for any argument that is not a CloudService.
            return compareDate((CloudService) service);
        }

        public boolean isProxy() {
            return proxy;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isUnsecure() {
            return unsecure;
        }

        protected CloudService(Parcel in)
        {
            // Reads fields in exactly the order writeToParcel writes them: rowId, name, server,
            // proxy byte, unsecure byte, date. Changing one side alone garbles every later field.
            this.rowId = in.readLong();
            this.name = in.readString();
            this.server = in.readString();
            this.proxy = in.readByte() != 0;
            this.unsecure = in.readByte() != 0;
            this.date = in.readLong();
        }

        @Override
        public boolean equals(Object obj)
        {
            if(obj == this) return true;
            if(obj == null) return false;
            if(!(obj instanceof CloudService)) return false;

            CloudService other = (CloudService)obj;

            // Row id and date are ignored, so a reloaded row equals the earlier copy of itself as
            // long as name, server and both flags match.
            return com.google.common.base.Objects.equal(this.name, other.name)
                    && com.google.common.base.Objects.equal(this.server, other.server)
                    && com.google.common.base.Objects.equal(this.proxy, other.proxy)
                    && com.google.common.base.Objects.equal(this.unsecure, other.unsecure);
        }

        @Override
        public int hashCode()
        {
            // Hashing only name and server stays consistent with equals, because equal services
            // always share those two fields.
            return com.google.common.base.Objects.hashCode(new Object[]{this.name, this.server});
        }

        @Override
        public String toString()
        {
            return this.name;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Booleans go out as one byte each, 1 or 0, which the Parcel constructor turns back
            // into booleans with != 0.
            dest.writeLong(this.rowId);
            dest.writeString(this.name);
            dest.writeString(this.server);
            dest.writeByte((byte) (this.proxy ? 1 : 0));
            dest.writeByte((byte) (this.unsecure ? 1 : 0));
            dest.writeLong(this.date);
        }
    }

    /**
     * Caches the child views of one list row so a recycled row needs no new findViewById lookups;
     * item and position are overwritten on every bind.
     */
    protected static class ServiceViewHolder
    {
        protected LinearLayout listEntry = null;
        protected TextView nameView = null;
        protected TextView serverView = null;
        protected ImageView menuIcon = null;

        protected ServiceItem item = null;
        protected int index = -1;
        protected int position = -1;
    }

    public static class ServiceAdapter extends ArrayAdapter<ServiceItem>
    {
        protected boolean busy = false;
        final CloudServiceFragment activity;

        public ServiceAdapter(CloudServiceFragment activity, List<ServiceItem> list)
        {
            // ArrayAdapter fills tv_name from each item's toString, which ServiceItem gives as the
            // service name. bindView fills only the server line.
            super(activity.getActivity(), LayoutResources.cloud_service_item, ViewIdResources.tv_name, list);
            this.activity = activity;
        }

        protected ServiceViewHolder getViewHolder(View entry)
        {
            // The holder lives in the view's tag, so a recycled row reuses it, and only a freshly
            // inflated row builds one.
            ServiceViewHolder holder = (ServiceViewHolder)entry.getTag();
            if(holder == null)
            {
                holder = new ServiceViewHolder();

                holder.listEntry = (LinearLayout)entry.findViewById(ViewIdResources.list_entry);
                holder.nameView = (TextView)entry.findViewById(ViewIdResources.tv_name);
                holder.serverView = (TextView)entry.findViewById(ViewIdResources.tv_server);
                holder.menuIcon = (ImageView)entry.findViewById(ViewIdResources.iv_menu_icon);
                entry.setTag(holder);
            }

            return holder;
        }

        protected void bindView(View entry, ServiceItem item, int position)
        {
            ServiceViewHolder holder = getViewHolder(entry);

            holder.position = position;
            holder.item = item;
            // Links the item to the holder now showing it; a recycled holder moves to the new
            // item.
            item.updateHolder(holder);

            CloudService service = item.getService();

            if(holder.menuIcon != null)
            {
                // The menu icon appears only when filterOpenedService returns non-null for this
                // service.
                if(CloudServiceFragment.filterOpenedService(getApplication(), service) == null)
                {
                    ViewUtils.setVisibleOrGone(holder.menuIcon, false);
                    // A hidden icon loses its listener, so a recycled row cannot fire for the item
                    // it showed before.
                    holder.menuIcon.setOnClickListener(null);
                }
                else
                {
                    ViewUtils.setVisibleOrGone(holder.menuIcon, true);
                    holder.menuIcon.setOnClickListener(item);
                }
            }
            // The item is the listener for both click kinds, so the callbacks always get the item
            // currently bound to this row.
            entry.setOnClickListener(item);
            entry.setOnLongClickListener(item);
            holder.serverView.setText(service.getServer());
        }

        protected void onMenuClick(ServiceItem item)
        {
            // Each handler ignores the event when there is no fragment or service, when the main
            // activity is locked, or when the adapter is busy.
            if(activity == null || item.getService() == null) return;
            if(activity.getMainActivity().isLocked() || isBusy()) return;
            // Busy is set before the callback and stays set until setBusy(false) is called. Until
            // then, every further click on the list is ignored.
            setBusy(true);
            activity.onServiceSelected(item.getService());
        }

        protected void onItemClick(ServiceItem item)
        {
            if(activity == null || item.getService() == null) return;
            if(activity.getMainActivity().isLocked() || isBusy()) return;
            setBusy(true);
            // A plain click on the row asks the fragment to remove the service.
            activity.onServiceRemoveRequested(item.getService());
        }

        protected void onItemLongClick(ServiceItem item)
        {
            if(activity == null || item.getService() == null) return;
            if(activity.getMainActivity().isLocked() || isBusy()) return;
            setBusy(true);
            // A long click on the row asks the fragment to open the service.
            activity.onServiceOpenRequested(item.getService());
        }

        public void setBusy(boolean value) {
            this.busy = value;
        }

        public boolean isBusy() {
            return busy;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The superclass inflates or recycles the row and sets the name text; bindView then
            // adds the server line, icon state and listeners.
            View view = super.getView(position, convertView, parent);
            ServiceItem item = getItem(position);
            if(item != null)
            {
                bindView(view, item, position);
            }
            return view;
        }
    }

    /**
     * Reads the table through CursorReader callbacks on the job's thread. run then applies the
     * result to the adapter on the handler's thread.
     */
    public static class ServiceListLoader extends ClientJob implements CursorReader, Runnable
    {
        private List<ServiceItem> items = null;
        private final Handler handler;
        private final ServiceAdapter adapter;
        protected final byte[] token;

        public ServiceListLoader(Handler handler, ServiceAdapter adapter, long token)
        {
            super(ServiceListLoader.class.getSimpleName());
            this.handler = handler;
            this.adapter = adapter;
            com.app.telemetry.Telemetry.getInstance();
            // Keeps only the bytes Telemetry.readBytes returns for the token; execute hands them
            // back to logBytes.
            this.token = com.app.telemetry.Telemetry.readBytes(token);
        }

        @Override
        public boolean readRow(Cursor cursor)
        {

            // Column indexes follow the projection passed in execute: _ID, name, server, proxy,
            // unsecure, date.
            int rowId = cursor.getInt(0);
            String name = cursor.getString(1);
            String server = cursor.getString(2);
            int proxy = cursor.getInt(3);
            int unsecure = cursor.getInt(4);
            long date = cursor.getLong(5);

            // Rows with a null name or server are skipped, but reading continues because the
            // method still returns true.
            if(name != null && server != null) {
                CloudService service = new CloudService(rowId, name, server, proxy != 0, unsecure != 0, date);
                items.add(new ServiceItem(adapter, service));
            }

            return true;
        }

        @Override
        public boolean readFirstRow(Cursor cursor, long token)
        {
            if(cursor != null)
            {
                // Sizes the list to the cursor's row count, so adding rows never grows it.
                items = new ArrayList<ServiceItem>(cursor.getCount());
            }
            else
            {
                // With no cursor, run is posted at once; items may still be null, so the adapter
                // is simply cleared.
                handler.post(this);
            }
            return true;
        }

        @Override
        public void finish(Cursor cursor)
        {
            // Posting keeps every adapter change on the handler's thread rather than the job's
            // thread.
            handler.post(this);
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException
        {
            super.execute();
            com.app.telemetry.Telemetry.getInstance();
            // The handle from logBytes goes to readRows and is always closed with Telemetry.end in
            // the finally block, even when the read throws.
            long log = com.app.telemetry.Telemetry.logBytes(0L, token);
            try
            {
                CloudDatabase cacheManager = getClient().getCacheManager();

                // Reads all rows with no filter, ordered by date ascending, with this object as
                // the row reader.
                cacheManager.readRows(TABLE,
                        new String[] { BaseColumns._ID, "name", "server", "proxy", "unsecure", "date" },
                        null,
                        null,
                        null,
                        null,
                        "date",
                        log,
                        this);
            }
            finally
            {
                com.app.telemetry.Telemetry.getInstance();
                com.app.telemetry.Telemetry.end(log);
            }
            return true;
        }

        @Override
        public void run()
        {
            if(adapter != null)
            {
                // Turning off per-change notification stops the clear and each add from redrawing
                // the list. notifyDataSetChanged below redraws once and turns notification back
                // on.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                if(items != null)
                {
                    for(ServiceItem item : items)
                    {
                        adapter.add(item);
                    }
                }
                // The default entry goes in front only when at least one stored service was added,
                // e.g. two rows show as three entries and zero rows show none.
                if(!adapter.isEmpty())
                {
                    adapter.insert(createDefaultItem(adapter), 0);
                }
                adapter.notifyDataSetChanged();
            }
            // Message 2005 is sent only when it is not already queued, so repeated loads leave at
            // most one such message waiting.
            if(!handler.hasMessages(2005))
                handler.sendEmptyMessage(2005);
        }
    }

    private static ServiceItem createDefaultItem(ServiceAdapter adapter) {
        return new ServiceItem(adapter, defaultService());
    }

    private static CmisClientApp getApplication()
    {
        return CmisClientApp.getInstance();
    }



    public static void scheduleListLoad(CertificateSource ui, Handler handler, ServiceAdapter adapter, long token)
    {
        // The loader runs only when CertificateSource.checkAccess starts it with the same token;
        // nothing runs it here.
        final ServiceListLoader task = new ServiceListLoader(handler, adapter, token);

        ui.checkAccess(task, token);
    }





    /** Aktuellen Cloud-Service holen */
    public static CloudService findSelectedService()
    {
        // The selected service is known only by its server URL kept in the app settings.
        AppSettings session = getApplication().getSession();

        String serverUrl = session.getCloudServiceUrl();

        CloudService foundService = null;

        // With no stored URL the table is not read at all.
        if(!StringUtils.isNullOrEmpty(serverUrl)) {
            List<CloudService> cloudServices = listServices();

            for (CloudService service : cloudServices) {
                // Takes the first service in date order whose server equals the stored URL.
                if (StringUtils.equalsNullSafe(service.getServer(), serverUrl)) {
                    foundService = service;
                    break;
                }
            }
        }

        // Falls back to the default service when nothing matches, e.g. a stored URL that was
        // deleted from the table.
        return foundService == null ? defaultService() : foundService;
    }

    /** Cloud-Service */
    public static class ServiceItem implements View.OnClickListener, View.OnLongClickListener, Comparable
    {
        /**
         * Wraps one service for the list and listens for clicks on both the row and its menu icon,
         * passing them on to the adapter.
         */
        private final ServiceAdapter adapter;
        private final CloudService service;

        public ServiceItem(ServiceAdapter adapter, CloudService service)
        {
            this.adapter = adapter;
            this.service = service;
        }

        public int compareService(ServiceItem other) {
            // Returns -1 when either side has no service, whichever side is asked; otherwise it
            // compares service dates.
            if(this.service == null || other == null || other.getService() == null)
                return -1;
            return this.service.compareDate(other.getService());
        }

        public CloudService getService() {
            return service;
        }

        /**
         * The holder currently showing this item, set through updateHolder during binding.
         */
        private ServiceViewHolder holder = null;

        public boolean updateHolder(ServiceViewHolder holder)
        {
            boolean result;

            // Returns false when nothing changes: both holders null, or the stored holder equals
            // the new one. Otherwise it stores the new holder and returns true.
            if((this.holder == null && holder == null)
                    || (this.holder != null && this.holder.equals(holder)))
            {
                result = false;
            }
            else
            {
                this.holder = holder;
                result = true;
            }

            return result;
        }

        @Override
        public int compareTo(Object another) {
            return compareService((ServiceItem) another);
        }

        @Override
        public boolean equals(Object o)
        {
            // Two items are equal only when both carry a service and those services are equal; an
            // item without a service equals only itself.
            return (o == this) || ((o instanceof ServiceItem)
                    && (this.service != null)
                    && (((ServiceItem)o).getService() != null)
                    && (this.service.equals( ((ServiceItem)o).getService() ))
            );
        }

        @Override
        public void onClick(View view)
        {
            // The menu icon is the only ImageView that gets this listener, so an ImageView means a
            // menu click and any other view means a row click.
            if(view instanceof ImageView)
                adapter.onMenuClick(this);
            else
                adapter.onItemClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            adapter.onItemLongClick(this);
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }

        @Override
        public String toString() {
            return (this.service != null)
                    ? this.service.getName()
                    : super.toString();
        }
    }

    /** Der CloudService wird lokal gespeichert */
    public static void saveService(CertificateSource certSrc, boolean runDirect, String name, String server, boolean proxy, boolean unsecure, long blockId)
    {
        // The task normalizes the server when it is built, so the lookup and the stored value both
        // use the lowered form.
        ServiceSaveTask editTask = new ServiceSaveTask(name, server, proxy, unsecure, blockId);

        if(runDirect)
        {
            try
            {
                // Running directly blocks the caller's thread, and any throwable from execute is
                // dropped, so the caller gets no error back.
                editTask.execute();
            }
            catch (Throwable t){}
        }
        else
        {
            // Otherwise the task goes to CertificateSource.checkAccess with blockId as its token.
            certSrc.checkAccess(editTask, blockId);
        }
    }

    /** Speichert einen Cloud-Service lokal */
    public static class ServiceSaveTask extends ClientJob
    {
        private final String name;
        private final String server;
        private final boolean proxy;
        private final boolean unsecure;
        protected final byte[] token;

        protected ServiceSaveTask(String name, String server, boolean proxy, boolean unsecure, long token)
        {
            // The timestamp suffix gives each task its own job name.
            super(ServiceSaveTask.class.getName()+"_"+System.currentTimeMillis());

            this.name = name;
            // Lowercasing and normalizing before both lookup and storage makes spelling variants
            // of one server reuse a single row; the scheme's "//" stays.
            final String lower = StringUtils.toLower(server, false);
            final int path = lower != null && lower.contains("://") ? lower.indexOf("://") + 3 : 0;
            this.server = path > 0 ? lower.substring(0, path) + StringUtils.normalizePath(lower.substring(path))
                    : StringUtils.normalizePath(lower);
            this.proxy = proxy;
            this.unsecure = unsecure;
            com.app.telemetry.Telemetry.getInstance();
            this.token = com.app.telemetry.Telemetry.readBytes(token);
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException
        {
            super.execute();

            com.app.telemetry.Telemetry.getInstance();
            long log = com.app.telemetry.Telemetry.logBytes(0L, token);

            try
            {
                long rowId = -1;

                String publicUrl = getClient().getSession().getPublicCloudServiceUrl();

                // A server equal to the public service URL is never written, and no session
                // callback fires for it.
                if(!StringUtils.equalsNullSafe(this.server, publicUrl)) {
                    CloudDatabase db = getClient().getCacheManager();

                    // Ist der Eintrag schon vorhanden
                    Cursor cursor = null;

                    try
                    {
                        // Finds the row for this normalized server; with the unique server column
                        // there is at most one.
                        cursor = db.query2(TABLE,
                                new String[] { BaseColumns._ID, },
                                "server=?",
                                new String[]{ server },
                                null, null, null);

                        if (cursor != null)
                        {
                            if (cursor.moveToFirst())
                            {
                                rowId = cursor.getLong(0);
                            }
                        }
                    }
                    catch (SQLiteException ex)
                    {
                        // A failed lookup is logged and rowId stays -1, so an insert is attempted
                        // below.
                        ErrorLogger.logWithCause(ex, ex);
                    }
                    catch (Throwable t)
                    {
                        ErrorLogger.logWithCause(t, t);
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }

                    // The date is reset to now on every save, so a saved service moves to the end
                    // of the date-ordered lists.
                    long now = System.currentTimeMillis();

                    ContentValues values = new ContentValues();

                    values.put("name", this.name);
                    values.put("server", this.server);
                    values.put("date", now);
                    // ContentValues stores the booleans as 1 or 0, which the readers turn back
                    // into booleans with != 0.
                    values.put("proxy", this.proxy);

                    values.put("unsecure", this.unsecure);

                    // No row found means insert, and insertRow's return value becomes the id
                    // passed to the session. Otherwise the existing row is updated by id.
                    if (rowId < 0) {
                        rowId = db.insertRow(TABLE, values);
                    } else {
                        db.updateRows(TABLE, values, BaseColumns._ID + "=?", new String[]{String.valueOf(rowId)});
                        AppSettings session = getClient().getSession();

                        String selected_service_url = session.getCloudServiceUrl();


                        // Einstellungen uebernehmen, wenn der Service gerade ausgewaehlt ist
                        if (!StringUtils.isNullOrEmpty(selected_service_url) && StringUtils.equalsNullSafe(this.server, selected_service_url)) {
                            // The session copies name, proxy and trust flags only for an update,
                            // and only when the updated server is the one currently selected.
                            session.setCloudServiceName(this.name);
                            session.setProxyAllowedByCloudService(this.proxy);
                            session.setTrustServer(this.unsecure);
                        }
                    }

                    Session tracker = getSession();
                    // The session gets a fresh CloudService holding the new or existing row id and
                    // the same date that was written.
                    if (tracker != null)
                        tracker.onServiceSaved(new CloudService(rowId, this.name, this.server, this.proxy, this.unsecure, now), log);
                }
            }
            finally
            {
                com.app.telemetry.Telemetry.getInstance();
                // Closes the Telemetry handle whether the save succeeded or threw.
                com.app.telemetry.Telemetry.end(log);
            }
            return true;
        }
    }


    /** Der CloudService wird lokal geloescht */
    public static void deleteService(CertificateSource certSrc, boolean runDirect, String name, String server, long blockId)
    {

        // Same flow as saveService: run at once with throwables dropped, or hand the task to
        // checkAccess.
        ServiceDeleteTask task = new ServiceDeleteTask(name, server, blockId);
        if(runDirect)
        {
            try
            {
                task.execute();
            }
            catch (Throwable t){}
        }
        else
        {
            certSrc.checkAccess(task, blockId);
        }
    }

    /** Loescht einen Cloud-Service lokal */
    public static class ServiceDeleteTask extends ClientJob
    {
        private final String name;
        private final String server;
        protected final byte[] token;

        protected ServiceDeleteTask(String name, String server, long token)
        {
            super(ServiceSaveTask.class.getName()+"_"+System.currentTimeMillis());

            this.name = name;
            this.server = server;
            com.app.telemetry.Telemetry.getInstance();
            this.token = com.app.telemetry.Telemetry.readBytes(token);
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException
        {
            super.execute();

            com.app.telemetry.Telemetry.getInstance();
            long log = com.app.telemetry.Telemetry.logBytes(0L, token);

            try
            {
                // Nothing is read or deleted unless both name and server are non-empty.
                if(!StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(server)) {
                    CloudDatabase db = getClient().getCacheManager();

                    // Ist der Eintrag vorhanden
                    long rowId = -1;

                    Cursor cursor = null;

                    try
                    {
                        // Matches both name and server exactly. Unlike the save task, this one
                        // does not normalize the server, so the caller must pass the stored form.
                        cursor = db.query2(TABLE,
                                new String[] { BaseColumns._ID, },
                                "name=? AND server=?",
                                new String[]{ name, server },
                                null, null, null);

                        if(cursor != null)
                        {
                            if(cursor.moveToFirst())
                            {
                                rowId = cursor.getLong(0);
                            }
                        }
                    }
                    catch (SQLiteException ex)
                    {
                        ErrorLogger.log(ex);
                    }
                    catch (Throwable t)
                    {
                        ErrorLogger.logWithCause(t, t);
                    }
                    finally
                    {
                        if(cursor != null)
                        {
                            cursor.close();
                        }
                    }

                    // A row is deleted only when the lookup found one.
                    if(rowId >= 0)
                    {
                        db.deleteRows(TABLE, BaseColumns._ID + "=?", new String[]{String.valueOf(rowId)});
                    }

                    Session tracker = getSession();
                    // The session is told even when no row matched. The service then carries rowId
                    // -1, false flags and the current time.
                    if(tracker != null) tracker.onServiceDeleted(new CloudService(rowId, this.name, this.server, false, false, System.currentTimeMillis()), log);
                }
            }
            finally
            {
                com.app.telemetry.Telemetry.getInstance();
                com.app.telemetry.Telemetry.end(log);
            }

            return true;
        }
    }

    public static List<CloudService> listServices()
    {
        // Starts with room for 30 entries; once the cursor has rows, ensureCapacity grows it to
        // the row count.
        ArrayList<CloudService> list = new ArrayList<CloudService>(30);

        try
        {
            CloudDatabase cacheMgr = getApplication().getCacheManager();

            String[] columns = { BaseColumns._ID, "name", "server", "proxy", "unsecure", "date" };

            String groupBy = null;
            String having = null;
            String orderBy = "date";
            Table table = TABLE;
            String selection = null;
            String[] selectionArgs = null;

            // Same columns and date ordering as the loader, but read on the calling thread.
            Cursor cursor = cacheMgr.query2(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            if(cursor != null)
            {
                try
                {
                    if(cursor.moveToFirst())
                    {
                        list.ensureCapacity(cursor.getCount());

                        do
                        {
                            int rowId = cursor.getInt(0);
                            String name = cursor.getString(1);
                            String server = cursor.getString(2);
                            int proxy = cursor.getInt(3);
                            int unsecure = cursor.getInt(4);
                            long date = cursor.getLong(5);

                            // Rows with a null name or server are left out, the same as in the
                            // loader.
                            if(name != null && server != null) {
                                CloudService service = new CloudService(rowId, name, server, proxy != 0, unsecure != 0, date);
                                list.add(service);
                            }
                        }
                        while(cursor.moveToNext());
                    }
                }
                finally
                {
                    // The cursor is closed even when reading a row throws.
                    cursor.close();
                }
            }
        }
        catch (Throwable t)
        {

        }

        // Standard-Service voranstellen
        if(!list.isEmpty()) list.add(0, defaultService());

        // Any throwable is caught quietly, so a failed read gives an empty list, or a partial one
        // with the default in front. An empty table also gives an empty list, since the default is
        // added only to a non-empty one.
        return list;
    }


}
