/*
 * Keeps a per-user history of search strings in a SQLite table and feeds it back as suggestions to
 * an ArrayAdapter. The user name comes from the session in onOpenedDelayed and is shared by the
 * three nested jobs; while it is null, loading, saving and trimming all do nothing. Loading and
 * saving go through the JobManager when one was given, otherwise they run inline on the caller's
 * thread, while trimming always runs inline from onFailed or onClosed. Trimming caps the user's
 * rows at maxEntries and then clears the user name, so another onOpenedDelayed is needed before
 * the history is used again.
 */
package com.evnetia.android.cmis.client.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.webservice.messages.ErrorLogger;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.db.Column;
import com.talrania.android.utils.db.CursorReader;
import com.talrania.android.utils.db.Table;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;

import java.util.ArrayList;
import java.util.List;

public class SearchHistory implements JobListener
{
    private static final Log2 LOG               = Log2.getLogger(SearchHistory.class);

    /**
     * Rows hold an auto-increment id, a millisecond timestamp written from
     * System.currentTimeMillis, the user name and the search text; the timestamp orders
     * suggestions and decides which rows trimming removes.
     */
    protected static final Table SEARCH_TABLE   = new Table("search_text", 19,
            Column.autoIncrementKey("_id"), Column.integerField("date"), Column.varchar("user", 255),
            Column.varchar("text", 255));

    protected final CloudDatabase database;
    /**
     * Gate for every job: set only in onOpenedDelayed and set back to null by TrimOldEntries after
     * a trim.
     */
    protected String userName;
    /**
     * Used both as the LIMIT of the suggestion query and as the OFFSET of the trim query, so it is
     * the number of entries shown and the number kept.
     */
    protected int maxEntries = 200;

    private final JobManager scheduler;

    public SearchHistory(CloudDatabase database, JobManager scheduler)
    {
        this.database = database;
        this.scheduler = scheduler;
    }

    /**
     * No range check; the number goes straight into SQL text, so 0 yields no suggestions and makes
     * a trim delete every row of the user dated at or before the newest one.
     */
    public void setMaxEntries(int num)
    {
        this.maxEntries = num;
    }

    /**
     * Load suggestions from database into adapter
     * @param pHandler handler to use for adapter messages
     * @param pAdapter the array adapter
     * @param pOperation the operation id
     */
    public void loadSuggestions(Handler pHandler, ArrayAdapter<String> pAdapter, long pOperation)
    {
        // Without a known user nothing is scheduled and the adapter is left as it is.
        if (userName != null)
        {
            final SuggestionLoader action = new SuggestionLoader(this, pHandler, pAdapter, pOperation);
            try
            {
                if (scheduler != null)
                {
                    scheduler.schedule(action, pOperation);
                }
                else
                {
                    action.execute();
                }
            }
            catch (Exception e)
            {
                // Scheduling or inline execution failures are only logged; the caller gets no
                // signal and the adapter stays unchanged.
                LOG.error(e, e);
            }
        }


    }


    @Override
    public void onStarted(Session pSession, boolean pIsUpload)
    {
    }

    @Override
    public void onOpened(Session pSession, CmisStorage pDocument)
    {
    }

    @Override
    public void onOpenedDelayed(Session pSession, CmisStorage pDocument, long pOperation)
    {
        // Resolved per document and operation; all later loads, saves and trims use this name.
        userName = pSession.resolveUserName(pDocument, pOperation);
    }

    @Override
    public void onSaved(Session pSession, CmisStorage pDocument, String pFilePath, long pOperation)
    {
    }

    @Override
    public void onClosed(Session pSession, CmisStorage pDocument, boolean pSaved, boolean pCancelled,
            long pOperation)
    {
        // A close, saved or not, trims the history the same way a failure does.
        onFailed(pSession, pDocument);
    }

    @Override
    public void onCancelled(Session pSession, boolean pUpload)
    {
    }

    @Override
    public void onFailed(Session pSession, CmisStorage pDocument)
    {
        // Runs on the calling thread even when a scheduler exists.
        final TrimOldEntries trimmer = new TrimOldEntries(this);
        try
        {
            trimmer.execute();
        }
        catch (Exception e)
        {
            LOG.error(e, e);
        }
    }

    @Override
    public void onMailed(Session pSession, CloudService pMailProvider, long pOperation)
    {
    }

    @Override
    public void onSent(Session pSession, CloudService pMailProvider, long pOperation)
    {
    }

    /**
     * Save user's search text to database, in order to use it for later suggestions
     * @param searchText the text to save
     */
    public void saveSearchText(String searchText)
    {
        final SaveSearchText saver = new SaveSearchText(this, searchText);
        try
        {
            if (scheduler != null)
            {
                // Scheduled with operation id 0.
                scheduler.schedule(saver, 0);
            }
            else
            {
                saver.execute();
            }
        }
        catch (Exception e)
        {
            LOG.error(e, e);
        }
    }


    /**
     * Reads the newest texts of the current user and then, on the given handler's thread, merges
     * them into the adapter; it acts as the cursor reader for its own query and as the Runnable it
     * posts.
     */
    private static class SuggestionLoader extends ClientJob implements CursorReader, Runnable
    {
        private List<String> results = null;

        private final SearchHistory owner;
        private final Handler handler;
        private final ArrayAdapter<String> adapter;
        protected final byte[] token;

        public SuggestionLoader(SearchHistory pOwner, Handler pHandler, ArrayAdapter<String> pAdapter, long pOperation)
        {
            super(SuggestionLoader.class.getSimpleName());
            owner = pOwner;
            handler = pHandler;
            adapter = pAdapter;
            // The operation id is turned into bytes here and back into a fresh id in execute,
            // which is the id passed with the read.
            token = Telemetry.getInstance().readBytes(pOperation);
        }

        @Override
        public boolean readRow(Cursor pCursor)
        {
            // Column 0 is "text", the only column requested.
            results.add(pCursor.getString(0));
            return true;
        }


        @Override
        public boolean readFirstRow(Cursor pCursor, long pOperation)
        {
            if (pCursor != null)
            {
                // The list is created only for a non-null cursor, sized to its row count; finish
                // posts only when it exists, so run never iterates a null list.
                results = new ArrayList<String>(pCursor.getCount());
            }
            return true;
        }

        @Override
        public void finish(Cursor pCursor)
        {
            if (results != null)
            {
                // Posting moves the adapter update onto the handler's thread.
                handler.post(this);
            }
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException
        {
            super.execute();
            if (owner.userName != null)
            {
                // The id is ended in the finally block even if the read throws.
                long operId = Telemetry.getInstance().logBytes(0, token);
                try
                {

                    // Newest first, at most maxEntries rows for this user.
                    owner.database.readRows(
                        SEARCH_TABLE,
                        new String[] { "text" },
                        "user=?",
                        new String[] {
                            owner.userName,
                        },
                        null,
                        null,
                        "date DESC LIMIT " + owner.maxEntries,
                        operId,
                        this);
                }
                finally
                {
                    Telemetry.getInstance().end(operId);
                }
            }
            return true;
        }

        public void run()
        {
            // Notifications are switched off during the merge so listeners get one
            // notifyDataSetChanged at the end instead of one per add.
            adapter.setNotifyOnChange(false);

            for (String s : results)
            {
                boolean gotIt = false;
                // Linear case-insensitive search: with "Report" already in the adapter, "report"
                // is skipped; texts added earlier in this loop are also found, so duplicates
                // within the results are dropped too.
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    String item = adapter.getItem(i);
                    if (item.equalsIgnoreCase(s))
                    {
                        gotIt = true;
                        break;
                    }
                }

                if (!gotIt)
                {
                    adapter.add(s);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Trim the database to comprise only <code>maxEntries</code> items.
     */
    private static class TrimOldEntries extends ClientJob
    {
        private final SearchHistory owner;

        protected TrimOldEntries(final SearchHistory pOwner)
        {
            // The current time in the name gives each trim job its own name.
            super(TrimOldEntries.class.getName() + "_" + System.currentTimeMillis());
            owner = pOwner;
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException
        {
            super.execute();
            if (owner.userName != null)
            {
                long minDate = 0;
                Cursor c = null;
                try
                {
                    // Fetches the date of the row just past the limit: with maxEntries 200 this is
                    // the 201st newest entry of the user.
                    c = owner.database.query2(
                        SEARCH_TABLE,
                        new String[] {
                            "date",
                        },
                        "user=?",
                        new String[] {
                            owner.userName,
                        },
                        null,
                        null,
                        "date DESC LIMIT 1 OFFSET " + owner.maxEntries);

                    // The user has at most maxEntries rows, so nothing is deleted and userName
                    // stays set.
                    if (c == null || !c.moveToFirst())
                    {
                        // no more than maxEntries entries, nothing to trim
                        return true;
                    }
                    minDate = c.getLong(0);
                }
                catch (SQLiteException e)
                {
                    ErrorLogger.log(e);
                    // On a query error nothing is deleted and userName is kept.
                    return true;
                }
                catch (Throwable e)
                {
                    ErrorLogger.logWithCause(e, e);
                    return true;
                }
                finally
                {
                    if (c != null)
                    {
                        c.close();
                    }
                }

                // A date of 0 or less deletes nothing but still falls through to clear userName.
                if (minDate > 0)
                {
                    // Deletes the cut-off row and everything older; with 250 rows and maxEntries
                    // 200, the 50 oldest go, and more if several rows share the cut-off date.
                    owner.database.deleteRows(
                        SEARCH_TABLE,
                        "user=? AND date<=?",
                        new String[] {
                            owner.userName,
                            String.valueOf(minDate),
                        });
                }

                // After a trim, loads and saves do nothing until onOpenedDelayed sets a user
                // again.
                owner.userName = null;
            }
            return true;
        }
    }




    /**
     * Saves search text to database as search history
     */
    private static class SaveSearchText extends ClientJob
    {
        /**
         * Text exactly as passed in; it is matched against stored rows by equality.
         */
        private final String text;
        private final SearchHistory owner;

        protected SaveSearchText(final SearchHistory pOwner, String pText)
        {
            super(SaveSearchText.class.getName() + "_" + System.currentTimeMillis());
            owner = pOwner;
            text = pText;
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException
        {
            super.execute();
            if (owner.userName != null)
            {
                // One-element holder for the id of an existing row; -1 means no row with the same
                // user and text.
                long[] ids = new long[] {
                    -1,
                };
                Cursor c = null;
                try
                {
                    // Looks up a row of this user with the same text; if several match, the first
                    // returned is used.
                    c = owner.database.query2(
                        SEARCH_TABLE,
                        new String[] {
                            "_id",
                        },
                        "user=? AND text=?",
                        new String[] {
                                owner.userName, text
                        },
                        null,
                        null,
                        null);

                    if (c != null)
                    {
                        if (c.moveToFirst())
                        {
                            ids[0] = c.getLong(0);
                        }
                    }
                }
                catch (SQLiteException e)
                {
                    ErrorLogger.log(e);
                }
                catch (Throwable e)
                {
                    // A failed lookup is only logged; ids[0] stays -1, so a new row is inserted.
                    ErrorLogger.logWithCause(e, e);
                }
                finally
                {
                    if (c != null)
                    {
                        c.close();
                    }
                }

                ContentValues v = new ContentValues();
                v.put("user", owner.userName);
                v.put("text", text);
                // A fresh timestamp moves the entry to the top of the suggestions and out of reach
                // of the next trim.
                v.put("date", System.currentTimeMillis());

                if (ids[0] < 0)
                {
                    owner.database.insertRow(SEARCH_TABLE, v);
                }
                else
                {
                    // A repeated search rewrites the existing row instead of adding a duplicate.
                    owner.database.updateRows(SEARCH_TABLE, v, "_id=?", new String[] {
                        String.valueOf(ids[0]),
                    });
                }
            }
            return true;
        }
    }
}
