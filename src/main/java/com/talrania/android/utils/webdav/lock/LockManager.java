/*
 * Keeps one ResourceLock per CMIS entry in a map keyed by the entry's hashCode, holding each
 * through a WeakReference so a lock lives only while something else refers to it. createUsage
 * hands out these locks, and findState reports a lock either from the map or by asking the server
 * with a PROPFIND lockdiscovery request. onUpdate and expire reset all the locks. The locks call
 * back into getSession, getResourceHref, isEnabled and the notify methods, which schedule or
 * cancel their refresh jobs on the JobManager. Every access to the map goes through one
 * ReentrantLock.
 */
package com.talrania.android.utils.webdav.lock;

public class LockManager implements com.talrania.android.utils.cache.usage.UsageTracker
{
    /**
     * Entries are removed only by expire's clear, so a slot may point to a collected lock; every
     * reader checks both the reference and its referent for null.
     */
    private final com.talrania.android.utils.common.SparseMap<java.lang.ref.WeakReference<ResourceLock>> cache = new com.talrania.android.utils.common.SparseMap<>(50);
    private final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * Set by expire and never reset; once true, notifyLockRefreshed no longer schedules refresh
     * jobs.
     */
    private boolean closed = false;
    /**
     * Weak, so getSession returns null once the session is collected; ResourceLock then treats the
     * lock as absent and skips server requests.
     */
    private java.lang.ref.WeakReference<com.talrania.android.utils.cmis.document.CmisStorage> sessionRef = null;
    private java.lang.ref.WeakReference<com.talrania.android.utils.cache.usage.Listener> listenerRef = null;
    /**
     * Idle limit in milliseconds read by ResourceLock.execute: a refresh stops once the time since
     * the lock's last acquire reaches it, and -1 or any value not above zero means no limit.
     */
    private long timeout = -1;
    private final com.talrania.android.utils.job.JobManager callback;
    private final com.talrania.android.utils.cmis.UrlTemplate keyGenerator;
    private final boolean enabled;
    
    public LockManager(com.talrania.android.utils.cmis.document.CmisStorage session, com.talrania.android.utils.job.JobManager callback, com.talrania.android.utils.cmis.UrlTemplate keyGenerator, boolean enabled)
    {
        this.callback = callback;
        this.keyGenerator = keyGenerator;
        this.sessionRef = new java.lang.ref.WeakReference<>(session);    
        this.enabled = enabled;
    }

    @Override
    public void setLastTouched(long ts)
    {
        // The value is kept as the idle limit returned by getTimeout.
        timeout = ts;
    }

    public long getTimeout()
    {
        return timeout;
    }

    @Override
    public void expire(long tag)
    {
        // Set first, so refresh scheduling is refused even before the reset below gets the lock.
        closed = true;
        lock.lock();

        try
        {
            // A null caller skips the cancellation check, so every live lock is reset, and
            // unlocked on the server where possible, before the map is emptied.
            this.onUpdate(null, tag);
            cache.clear();
        }
        finally
        {
            lock.unlock();
        }
    }

    protected void notifyLockRefreshed(com.talrania.android.utils.webdav.lock.ResourceLock lockObj, int initialDelayMillis, long tag)
    {
        if (callback != null && !closed)
        {
            try
            {
                // A failure to schedule is swallowed; the lock is then simply not refreshed.
                callback.scheduleDelayed(lockObj, initialDelayMillis, tag);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    protected void notifyLockAcquired(com.talrania.android.utils.webdav.lock.ResourceLock lockObj)
    {
        if (callback != null)
        {
            try
            {
                // Cancels any refresh job queued for this lock; ResourceLock.unlock calls this
                // before sending UNLOCK so no refresh runs against a token being given up.
                callback.cancel(lockObj);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    @Override
    public void setListener(com.talrania.android.utils.cache.usage.Listener listener)
    {
        this.listenerRef = new java.lang.ref.WeakReference<>(listener);
    }

    @Override
    public com.talrania.android.utils.cache.usage.Listener getListener()
    {
        // listenerRef stays null until setListener is called, so calling this earlier throws
        // NullPointerException.
        return listenerRef.get();
    }

    @Override
    public void onUpdate(com.talrania.android.utils.job.Job caller, long tag)
    {
        lock.lock();

        try
        {
            for (final java.lang.ref.WeakReference<com.talrania.android.utils.webdav.lock.ResourceLock> wr : cache.values())
            {
                if (wr != null)
                {
                    final com.talrania.android.utils.webdav.lock.ResourceLock lockObj = wr.get();

                    // Once the caller job is cancelled, the remaining locks are skipped; an
                    // exception from one reset is dropped so the others still run.
                    if (lockObj != null && (caller == null || !caller.isCancelled()))
                    {
                        try
                        {
                            lockObj.reset(tag);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public com.talrania.android.utils.cache.usage.Usage createUsage(com.talrania.android.utils.cmis.document.CmisEntry entry, long tag)
    {
        lock.lock();

        try
        {
            // Get-or-create: an empty slot and a collected lock both lead to a new ResourceLock,
            // stored under the same hashCode key that findState reads.
            final java.lang.ref.WeakReference<com.talrania.android.utils.webdav.lock.ResourceLock> wr = cache.valueAt(entry.hashCode());

            com.talrania.android.utils.webdav.lock.ResourceLock lockObj = wr != null ? wr.get() : null;
            
            if (lockObj == null)
            {
                lockObj = new ResourceLock(this, entry, tag);
                cache.putValue(entry.hashCode(), new java.lang.ref.WeakReference<>(lockObj));
            }

            return lockObj;
        }
        finally
        {
            lock.unlock();
        }
    }

    protected String getResourceHref(com.talrania.android.utils.cmis.document.CmisEntry entry)
    {
        // Uses template index 0, the same rendering discoverLock uses for its PROPFIND target.
        return keyGenerator.renderEntry(0, this.getSession(), entry).toString();
    }

    protected com.talrania.android.utils.cmis.document.CmisStorage getSession()
    {
        return this.sessionRef.get();
    }

    protected boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public boolean handleError(Throwable exception)
    {
        com.talrania.android.utils.download.HttpException he = com.talrania.android.utils.download.HttpException.findHttpException(exception);
        // 423 is the WebDAV Locked status; any other status, or no HttpException found, means the
        // error is not handled here.
        return he != null && he.getStatusCode() == 423;
    }
    
    @Override
    public boolean isRetryable(boolean load)
    {
        lock.lock();

        try
        {
            // With load set, a retry is allowed only while no live lock is in use; otherwise only
            // when the map has no entries at all, live or collected.
            if (load)
            {
                for (final java.lang.ref.WeakReference<com.talrania.android.utils.webdav.lock.ResourceLock> wr : cache.values())
                {
                    if (wr != null)
                    {
                        final com.talrania.android.utils.webdav.lock.ResourceLock lockObj = wr.get();

                        if (lockObj != null && lockObj.isInUse())
                            return false;
                    }
                }

                return true;
            }
            else
                return cache.isEmpty();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public com.talrania.android.utils.cache.usage.LoadState findState(com.talrania.android.utils.cmis.document.CmisEntry entry, long tag)
    {
        lock.lock();

        try
        {
            final java.lang.ref.WeakReference<com.talrania.android.utils.webdav.lock.ResourceLock> r = cache.valueAt(entry.hashCode());
            com.talrania.android.utils.webdav.lock.ResourceLock lockObj = r != null ? r.get() : null;

            // A lock in state 1 or 2, whether it holds a server token or is a local read lock, is
            // reported straight from memory.
            if (lockObj != null && lockObj.isInUse())
                return new LockInfo(getSession(), lockObj);
        }
        finally
        {
            lock.unlock();
        }

        // lock info may still exist on the server
        try
        {
            // Runs after the manager lock is released, so the network request does not block other
            // lock operations; any failure, including a missing session, yields null.
            return discoverLock(entry, tag);
        } catch (Throwable e) {
            return null;
        }
    }

    private LockInfo discoverLock(com.talrania.android.utils.cmis.document.CmisEntry entry, long tag) throws com.talrania.android.utils.download.HttpException, java.io.IOException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException
    {
        com.talrania.android.utils.webdav.lock.LockInfo lockInfo = null;
        final com.talrania.android.utils.cmis.CmisConnection connection = getSession().getConfig();
        final java.util.Map<String, String> params = new java.util.HashMap<>(10);

        if (connection.getExtraHeaders() != null)
            params.putAll(connection.getExtraHeaders());

        final String itemId = keyGenerator.renderEntry(0, getSession(), entry).toString();
        // The PROPFIND body asks only for the lockdiscovery property; the connection's extra
        // headers are sent with it.
        com.talrania.android.utils.download.DownloadResponse response = connection.invokeOperation(getSession(), new com.talrania.android.utils.download.Downloader.HttpMethod("PROPFIND"), itemId, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:lockdiscovery/></D:prop></D:propfind>", "application/xml", params, tag, null);

        // A response for which isCached is false, or one without a stream, leaves lockInfo null.
        if (response.isCached())
        {
            final com.talrania.android.utils.xml.XmlParser parser = getSession().getTaskRunner().createParser();

            final java.io.InputStream is = response.getStream();

            if (is != null)
            {
                try
                {
                    final com.talrania.android.utils.webdav.props.LockDiscoveryHandler handler = new com.talrania.android.utils.webdav.props.LockDiscoveryHandler();
                    parser.parse(is, handler);
                    lockInfo = handler.getLockInfo();
                }
                catch (org.xml.sax.SAXException e)
                {
                    // The parse error is replaced by a new SAXException whose message is the
                    // response encoding.
                    throw new org.xml.sax.SAXException(response.getEncoding());
                } finally {
                    try
                    {
                        is.close();
                    } catch (java.io.IOException e) {
                        // nothing to do
                    }
                }
            }
        }
        
        return lockInfo;
    }

    @Override
    public java.util.List<com.talrania.android.utils.cache.usage.Usage> getUsages(boolean activeOnly)
    {
        lock.lock();

        try
        {
            // activeOnly drops locks in state 0; collected locks are always skipped.
            final java.util.ArrayList<com.talrania.android.utils.cache.usage.Usage> list = new java.util.ArrayList<>(cache.size());
            
            for (final java.lang.ref.WeakReference<com.talrania.android.utils.webdav.lock.ResourceLock> wr : cache.values())
            {
                if (wr != null)
                {
                    final com.talrania.android.utils.webdav.lock.ResourceLock lockObj = wr.get();

                    if (lockObj != null)
                    {
                        if (activeOnly && !lockObj.isInUse())
                            continue;

                        list.add(lockObj);
                    }
                }                
            }

            return list;
        }
        finally
        {
            lock.unlock();
        }
    }
}
