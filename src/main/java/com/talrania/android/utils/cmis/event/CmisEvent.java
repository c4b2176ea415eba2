/*
 * Carries the outcome of a storage operation: the operation kind, the session as event source, the
 * entry, a message, success and failure flags and a cause. Listeners such as LoadFuture read the
 * loading source and the two flags to decide whether an event completes a load. Consumed and
 * handled are the only fields with setters.
 */
package com.talrania.android.utils.cmis.event;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cache.job.CacheJob;

import java.util.EventObject;

public class CmisEvent extends EventObject
{
    private final CacheJob.Operation loadingSource;
    private final String message;
    private final CmisEntry entry;
    private final Throwable cause;
    private final boolean failed;
    private final boolean successful;
    private int progressPercent = -1;
    private boolean consumed;
    private boolean handled = false;

    /**
     * Sets both successful and failed to true, so a listener testing either flag treats this as a
     * final event; LoadFuture then records the cause, which may be null, as the failure.
     */
    public CmisEvent( CacheJob.Operation loadingSource, CmisStorage session, CmisEntry entry, String message, Throwable cause )
    {
        this( loadingSource, session, entry, message, true, true, cause );
    }

    public CmisEvent( CacheJob.Operation loadingSource, CmisStorage session, CmisEntry entry, String message, boolean successful, boolean failed, Throwable cause )
    {
        // The session becomes the EventObject source, which getSession casts back.
        super( session );
        this.entry = entry;
        this.cause = cause;
        this.failed = failed;
        this.successful = successful;
        this.message = message;
        this.loadingSource = loadingSource;
        consumed = false;
    }

    public CmisEntry getObject()
    {
        return entry;
    }

    public void setConsumed( boolean isConsumed )
    {
        this.consumed = isConsumed;
    }

    public void setHandled( boolean isHandled )
    {
        this.handled = isHandled;
    }

    public boolean isSuccessfulFlag()
    {
        return successful;
    }

    public boolean isFailed()
    {
        return failed;
    }

    public Throwable getCause()
    {
        return cause;
    }

    public boolean isConsumed()
    {
        return consumed;
    }

    public int getProgress()
    {
        return progressPercent;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public Object getSource()
    {
        return getSession();
    }

    /**
     * These are defaults for plain events; ObjectEvent answers both from its job.
     */
    public boolean isSilent()
    {
        return false;
    }

    public boolean isCancelled()
    {
        return false;
    }

    public CacheJob.Operation getLoadingSource()
    {
        return loadingSource;
    }

    public boolean isHandled()
    {
        return handled;
    }

    public CmisStorage getSession()
    {
        return (CmisStorage) super.getSource();
    }

    @Override
    public String toString()
    {
        // The failed flag alone picks the wording, so an event flagged both successful and failed
        // prints as failed.
        return failed ? getClass().getSimpleName() + " " + getSession().getName() + " " + getObject().getName() + " failed - " + cause : getClass().getSimpleName() + " " + getSession().getName() + " " + getObject().getName() + " successful";
    }
}
