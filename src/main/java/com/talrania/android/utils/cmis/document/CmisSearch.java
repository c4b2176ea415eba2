/*
 * Represents a saved search as a folder-like entry whose children come from a search job rather
 * than from stored data. The constructor fixes the title, search name, path, result cap and a
 * creation date, and grants the same two child-listing actions that isAllowed reports.
 * refreshChildren and reloadChildren build a job through the session's root store, hand it to
 * session.runJob and keep the returned job in loader. reload, isStale and cancelLoad all inspect
 * that same field. loadEntriesBlocking wraps a refresh in a LoadFuture and then waits on loader,
 * so it depends on the refresh it triggers having set that field.
 */
package com.talrania.android.utils.cmis.document;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.CmisSearchJob;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.ui.Alert;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CmisSearch extends CmisItem
{
    private boolean allowsDeep;
    /**
     * A value of -1 means no cap, because isLimitReached only compares the child count when this
     * is zero or more.
     */
    private int maxItems = -1;
    /**
     * Folder list passed to createSearch by both refresh paths; it stays null until setChildren is
     * called.
     */
    private List<CmisFolder> children = null;
    private String searchName;
    private String path;

    /**
     * The id is the URL's string form, so a null url leaves the id unset. The creation date is
     * taken at construction and is part of equals and hashCode, so searches built in different
     * milliseconds do not compare equal even with the same workspace and name.
     */
    public CmisSearch(String workspaceId, URL url, String title, String searchName, String path, int maxItems, boolean allowsDeep)
    {
        super(workspaceId);

        this.title = title;
        setSearchName( searchName );
        setPath( path );
        if (url != null) {
            setId(url.toString());
        }
        setCreationDate(new Date());
        setAlternateUrl( url );
        setMaxItems(maxItems);
        this.setAllowsDeep(allowsDeep);
        setMaxDepth(0);
        AllowableAction.canGetFolderTree.grantTo(this);
        AllowableAction.canGetChildren.grantTo(this);
    }


    /**
     * With two or more paths, paths[1] fills placeholder {0} and name fills {1}; otherwise name
     * alone fills {0}. For example, paths {"a", "Docs"} with name "x" formats as (fmt, "Docs",
     * "x"). If the resource string is null, the name is returned wrapped in double quotes.
     */
    public static String buildTitle(Context context, String[] paths, String name )
    {
        String fmt = context.getString(ResourceIds.StringRes.StrSearchTitle);
        if( fmt != null )
        {
            if (paths != null && paths.length > 1)
                return MessageFormat.format(fmt, paths[1], name);
            else
                return MessageFormat.format(fmt, name);
        }
        else
            return "\"" + name + "\"";
    }

    private List<CmisFolder> getFolders() {
        return children;
    }

    private void setAllowsDeep(boolean allowsDeep) {
        this.allowsDeep = allowsDeep;
    }

    private void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Delegates to loadEntriesBlocking, so the result is this search once the future finishes, or
     * null if it never finished.
     */
    @Override
    public CmisEntry loadChildren(CmisStorage session, String repositoryId, Uri url, CancellationSignal cancellationSignal, Runnable startedCallback, Runnable finishedCallback, long timeout) throws Throwable
    {
        return loadEntriesBlocking(session, repositoryId, url, cancellationSignal, startedCallback, finishedCallback, timeout);
    }

    @Override
    protected void onAttached(CmisStorage session)
    {

    }

    @Override
    public void createEntry(CmisStorage session, CmisItem parent, String checkedName, String comment, boolean isDirOverwrite, EntryComparator credentials, long timeout, CmisEventListener listener)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshEntry(CmisStorage manager, CmisItem parent, String title, boolean isRefresh, long timeout, CmisEventListener listener)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * An existing loader is reused rather than rebuilt, so the start and fetch size are fixed by
     * the first call. A new job starts at 0 when the entry is already loaded, otherwise at the
     * current child count. It asks for up to start plus the session's thread count, or start plus
     * 5 when that count is not positive. With 12 children, not loaded and 0 threads, it passes
     * start 12 and fetch size 17.
     */
    @Override
    public void refreshChildren(CmisStorage session, String repositoryId, boolean isRefresh, long timeout, CmisEventListener listener) throws RepositoryException, InterruptedException
    {
        if( loader == null) {
            int start = isLoaded() ? 0 : this.getChildCount();
            int maxSize = session.getMaxThreads() > 0 ? session.getMaxThreads() : 5;
            int fetchSize = start + maxSize;

            loader = session.getRootStore().createSearch(session, this, repositoryId, getFolders(), start, fetchSize, isRefresh, timeout, listener);
        }
        // The job returned by runJob replaces the stored one, so later calls see whatever the
        // session hands back.
        loader = (CmisSearchJob) session.runJob(loader);
    }

    @Override
    public void setNameChecked(String value, boolean clean) {
    }

    @Override
    protected void loadFromJson(CmisStorage session, JSONObject json, long startTime)
    {
    }

    @Override
    protected JSONObject toJson(List<CmisEntry> childList)
    {
        return null;
    }

    @Override
    public boolean isAllowed( AllowableAction allowableAction )
    {
        switch ( allowableAction )
        {
            case canGetChildren:
            case canGetFolderTree:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlike refreshChildren, this always builds a fresh job starting at 0 with the thread-based
     * size (5 when the count is not positive) and replaces any loader. It does nothing when the
     * entry is dirty, or when a refresh is asked for on an entry that is already loaded.
     */
    @Override
    public void reloadChildren(CmisStorage session, String repositoryId, boolean isRefresh, long maxAge, CmisEventListener listener) throws RepositoryException, InterruptedException
    {
        if( ! isDirty() && ! ( isRefresh && isLoaded() ) ) {
            int maxSize = session.getMaxThreads() > 0 ? session.getMaxThreads() : 5;
            loader = session.getRootStore().createSearch(session, this, repositoryId, this.getFolders(), 0, maxSize, isRefresh, maxAge, listener);
            loader = (CmisSearchJob) session.runJob(loader);
        }
    }


    /**
     * When a loader exists, this switches it to the given listener if that is non-null, resubmits
     * it through runJob and returns true. With no loader it returns false, which is how
     * loadEntriesBlocking decides to start a refresh.
     */
    public boolean cancelLoad(CmisStorage manager, CmisEventListener listener) throws RepositoryException, InterruptedException
    {
        boolean cancelled = false;
        if( loader != null )
        {
            if( listener != null )
                loader.setListener(listener);
            loader = (CmisSearchJob) manager.runJob(loader);
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * With maxItems 20 this turns true at 20 children; with -1 it is never true.
     */
    public boolean isLimitReached()
    {
        return( maxItems >= 0 && getChildCount() >= maxItems );
    }

    public int getMaxItems()
    {
        return maxItems;
    }


    public boolean isAllowsDeep() {
        return allowsDeep;
    }

    @Override
    public boolean isCachedOnDisk(CmisStorage session)
    {
        return false;
    }

    public void setChildren(List<CmisFolder> children) {
        this.children = children;
    }

    /**
     * Current search job, shared by both refresh paths, cancelLoad, reload, isStale and
     * loadEntriesBlocking; it is null until the first refresh.
     */
    private CmisSearchJob loader;
    /**
     * Failure recorded by the default finished callback of loadEntriesBlocking; that method throws
     * it once, then clears it, at the start of its next call.
     */
    private Throwable error = null;

    /**
     * With a loader present, this cancels that job and reports true. Otherwise it asks the session
     * whether a searchUrl entry exists under this search's job tag. Any throwable is swallowed, so
     * a failed cancel or lookup yields false.
     */
    public boolean reload(CmisStorage session)
    {
        boolean loading = false;
        try
        {
            if( loader != null )
            {
                loader.cancel();
                loading = true;
            }
            else
            {
                final String tag = CmisSearchJob.tagFor(this);
                loading = session.hasEntry( tag, CacheJob.Operation.searchUrl );
            }
        }
        catch ( Throwable e )
        {
        }
        return loading;
    }

    /**
     * A loader's cancelled state decides first. Without a loader, the session's writability check
     * for this search's tag decides. A null session or any throwable counts as stale.
     */
    public boolean isStale(CmisStorage session) {
        try {
            if (loader != null) {
                return loader.isCancelled();
            }
            if( session != null )
            {
                final String tag = CmisSearchJob.tagFor( this );
                return session.isWritable( tag, CacheJob.Operation.searchUrl );
            }
        }
        catch ( Throwable e )
        {
        }
        return true;
    }

    @Override
    public CacheFile getLocalFile(CmisStorage session) {
        return null;
    }

    /**
     * Failures reach the caller in two ways: a throwable stored by an earlier call's callback is
     * thrown here with an alert message, and awaitFinished rethrows a failure recorded on the
     * future.
     */
    public CmisSearch loadEntriesBlocking(CmisStorage manager, String repositoryId, Uri url, CancellationSignal cancellationSignal, Runnable startedCallback, Runnable finishedCallback, long timeout) throws Throwable
    {
        LoadFuture future = new LoadFuture(CacheJob.Operation.searchUrl, url, cancellationSignal);
        future.setStartedCallback(startedCallback);
        // The default callback records a failure only when url is non-null. LoadFuture.complete
        // runs the finished callback only for a completion that carries a failure, so on success
        // this callback is skipped.
        future.setFinishedCallback(finishedCallback != null ? finishedCallback : new Runnable()
        {
            @Override
            public void run()
            {
                if (url != null) {
                    error = future.getFailure();
                }
            }
        });

        if (error != null) {
            Throwable failure = error;
            error = null;
            throw new Exception(new Alert(Alert.ErrorKind.File, failure).getMessage(getApplication()));
        }

        try {
            // A new refresh starts only when the entry is not dirty and no loader exists; with an
            // existing loader, cancelLoad has already resubmitted it with this future as its
            // listener. Exceptions from either step are logged, and the wait below still runs.
            if( ! isDirty() && ! cancelLoad(manager, future) )
                refreshChildren( manager, repositoryId, true, timeout, future );
        }
        catch( Exception x ) {
            LOG.warn( "CmisSearch::blockingLoadEntries:: failed: ", x );
        }

        // Waits on loader, which is still null if the entry was dirty and nothing was ever
        // started.
        future.awaitFinished( loader );

        // getResult is null unless the future finished, so the cast can yield null.
        return (CmisSearch) future.getResult();
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Equality rests on workspace id, name and creation date, the same three values that
        // hashCode combines.
        if (o instanceof CmisSearch) {
            CmisSearch other = (CmisSearch) o;
            if( ! com.google.common.base.Objects.equal( getWorkspaceId(), other.getWorkspaceId() ) )
                return false;
            if( ! com.google.common.base.Objects.equal( getName(), other.getName() ) )
                return false;
            if( ! com.google.common.base.Objects.equal( getCreationDate(), other.getCreationDate()) )
                return false;

            return true;
        } else
            return false;
    }

    /**
     * A missing creation date counts as fresh; otherwise isNotExpired decides, given 300 and the
     * creation time in milliseconds.
     */
    @Override
    public boolean isFresh(CmisStorage manager) {
        return getCreationDate() != null ? isNotExpired(300, getCreationDate().getTime()) : true;
    }

    @Override
    public void setName(final String name)
    {
    }

    protected void setSearchName(String searchName)
    {
        this.searchName = searchName;
    }

    public String getSearchName()
    {
        return searchName;
    }


    public String getPath()
    {
        return path;
    }


    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Reflects only the folder list set through setChildren, not the loaded child count used by
     * isLimitReached.
     */
    public boolean hasChildren()
    {
        return children != null && !children.isEmpty();
    }

    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode( getWorkspaceId(), getName(), getCreationDate() );
    }

}
