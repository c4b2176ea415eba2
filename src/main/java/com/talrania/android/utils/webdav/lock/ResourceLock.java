/*
 * Tracks one entry's WebDAV lock as a counted read/write usage and as a job that keeps the server
 * lock refreshed. acquire and release adjust readCount and writeCount and call lock or unlock so
 * that lockState follows them: 0 for no lock, 1 for a shared lock (or a local one without a token
 * when the manager is disabled), 2 for an exclusive lock. lock sends a LOCK request and reads the
 * token and timeout through LockResponseHandler. It also schedules execute through the manager,
 * and execute re-sends LOCK until the lock is dropped or idle. acquire, release, reset, execute
 * and the state queries run under the instance's ReentrantLock.
 */
package com.talrania.android.utils.webdav.lock;

import com.app.telemetry.Telemetry;

public class ResourceLock extends com.talrania.android.utils.job.BaseJob implements com.talrania.android.utils.cache.usage.Usage
{
    private final com.talrania.android.utils.webdav.lock.LockManager manager;
    private final com.talrania.android.utils.cmis.document.CmisEntry resource;
    /**
     * Nesting counts: each acquire raises one and each release lowers it, clamped at 0, and the
     * lock is given up only when both are 0.
     */
    private int readCount = 0;
    private int writeCount = 0;
    private final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * 0 = none, 1 = shared/read, 2 = exclusive/write.
     */
    private byte lockState = 0;
    /**
     * Milliseconds of the last acquire, compared with the manager's idle limit in execute.
     */
    private long lastAccess = -1;    
    private final byte[] tag3;
    /**
     * Server lock timeout in milliseconds: 0 for Infinite, -1 when unknown or unparsable.
     */
    protected int timeout = -1;
    /**
     * Stored without the surrounding angle brackets; process and unlock add them back.
     */
    protected String lockToken = null;

    protected ResourceLock(com.talrania.android.utils.webdav.lock.LockManager manager, com.talrania.android.utils.cmis.document.CmisEntry resource, long tag)
    {
        super(ResourceLock.class.getSimpleName() + "_" + resource.getId2());
        this.manager = manager;
        this.resource = resource;
        final Telemetry telemetry = Telemetry.getInstance();
        this.tag3 = telemetry.readBytes(tag);
    }

    private void unlock(com.talrania.android.utils.cmis.document.CmisEntry resource, long tag) throws com.talrania.android.utils.download.HttpException
    {
        // UNLOCK is sent only when a session exists, a lock with a token is held and the session
        // is not active; in every other case only the local state drops to 0 and the token is
        // kept.
        if (manager.getSession() != null && lockState != 0 && lockToken != null && !manager.getSession().isActive())
        {
            manager.notifyLockAcquired(this);

            final com.talrania.android.utils.cmis.CmisConnection connection = manager.getSession().getConfig();
            final java.util.Map<String, String> params = new java.util.HashMap<>(10);

            if (connection.getExtraHeaders() != null)
                params.putAll(connection.getExtraHeaders());

            params.put("Lock-Token", "<" + lockToken + ">");

            try
            {
                final com.talrania.android.utils.download.DownloadResponse response = connection.invokeOperation(manager.getSession(), com.talrania.android.utils.download.Downloader.HttpMethod.UNLOCK, this.manager.getResourceHref(resource), null, null, params, tag, null);

                // If isCached is false, the token and state are left as they were.
                if (response.isCached())
                {
                    lockToken = null;
                    lockState = 0;
                }
            } catch (com.talrania.android.utils.download.HttpException e) {
                // A not-found reply means the server no longer has the lock, so it counts as
                // released; other HTTP errors propagate with state and token unchanged.
                if (e.isNotFound())
                {
                    lockToken = null;
                    lockState = 0;
                }
                else
                    throw e;
            }
        }
        else
            lockState = 0;
    }

    /**
     * Handler for the LOCK reply. It takes the timeout value anywhere and the href only while
     * inside a locktoken element, and writes both straight into the owning ResourceLock.
     */
    private static class LockResponseHandler extends com.talrania.android.utils.xml.XmlElementHandler
    {
        private final ResourceLock owner;
        private boolean inLockToken = false;

        public LockResponseHandler(ResourceLock owner)
        {
            this.owner = owner;
        }

        @Override
        public com.talrania.android.utils.xml.XmlElementHandler beginElement(String elementName, org.xml.sax.Attributes attributes)
        {
            if (qNameMatches(elementName, "locktoken"))
            {
                inLockToken = true;
            }

            return null;
        }

        @Override
        public void onValue(String contentName, String value)
        {
            if (qNameMatches(contentName, "timeout"))
            {
                if (value.equalsIgnoreCase("Infinite"))
                    owner.timeout = 0;
                else if (com.talrania.android.utils.common.StringUtils.startsWithIgnoreCase(value, "Second-"))
                {
                    try {
                        // substring(7) skips the seven characters of Second-, so Second-3600 gives
                        // 3600000 ms; a number outside int range throws and falls back to -1.
                        owner.timeout = Integer.parseInt(value.substring(7)) * 1000;
                    } catch (NumberFormatException e) {
                        LOG.warn("Unknown WebDAV LOCK timeout value: " + value);
                        owner.timeout = -1;
                    }
                }
                else
                {
                    LOG.warn("Unknown WebDAV LOCK timeout value: " + value);
                    owner.timeout = -1;
                }
            }
            else if (qNameMatches(contentName, "href"))
            {
                owner.lockToken = value;
            }
        }

        @Override
        public boolean endsElement(String elementName)
        {
            if (qNameMatches(elementName, "locktoken"))
                inLockToken = false;

            return false;
        }

        @Override
        public boolean acceptsElement(String elementName)
        {
            return qNameMatches(elementName, "timeout") || (inLockToken && qNameMatches(elementName, "href"));
        }
    }

    private void lock(com.talrania.android.utils.cmis.document.CmisEntry resource, boolean timerStarted, long tag) throws com.talrania.android.utils.download.HttpException, java.io.IOException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException
    {
        // With no session, or a destroyed one, the lock is only marked absent and no request is
        // sent.
        if (manager.getSession() == null || manager.getSession().isDestroyed())
        {
            lockState = 0;
            return;
        }

        final boolean write = writeCount > 0;

        // Switching scope, shared to exclusive or back, first releases the current lock; a lock of
        // the other scope is then requested below.
        if ((write && lockState == 1) || (!write && lockState == 2))
            this.unlock(resource, tag);

        // With the manager disabled, a read needs no server lock: state 1 without a token, which
        // process treats as nothing to add.
        if (!write && !manager.isEnabled())
        {
            lockToken = null;
            lockState = 1;
            return;
        }

        final com.talrania.android.utils.cmis.CmisConnection connection = manager.getSession().getConfig();
        final java.util.Map<String, String> params = new java.util.HashMap<>(10);            

        if (connection.getExtraHeaders() != null)
            params.putAll(connection.getExtraHeaders());

        params.put("Timeout", "Infinite, Second-4100000000");
        byte[] itemBytes = null;

        // A new lock body is sent when there is no token or the held scope differs from the one
        // wanted. Otherwise the request is a refresh that names the existing token in an If header
        // and has no body.
        if (lockToken == null || lockState != (write ? (byte) 2 : (byte) 1))
        {
            // the owner name is escaped so that it cannot break the XML body
            final String ownerName = String.valueOf(manager.getSession().getModifiedBy()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                                "<D:lockinfo xmlns:D='DAV:'>" +
                                "<D:lockscope>" + (write ? "<D:exclusive/>" : "<D:shared/>") + "</D:lockscope>" +
                                "<D:locktype><D:write/></D:locktype>" +
                                "<D:owner>" + ownerName + "</D:owner>" +
                                "</D:lockinfo>";
            
            itemBytes = xml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        else
            params.put("If", "(<" + this.lockToken + ">)");

        com.talrania.android.utils.download.DownloadResponse response = connection.invokeOperation(manager.getSession(), com.talrania.android.utils.download.Downloader.HttpMethod.LOCK, this.manager.getResourceHref(resource), itemBytes, itemBytes != null ? "text/xml" : null, params, tag, null);

        if (response.isCached())
        {
            final com.talrania.android.utils.xml.XmlParser parser = manager.getSession().getTaskRunner().createParser();

            final java.io.InputStream is = response.getStream();

            if (is != null)
            {
                try
                {
                    parser.parse(is, new LockResponseHandler(this));
                }
                catch (org.xml.sax.SAXException e)
                {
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

            // When the body carried no token, the Lock-Token value from getBody() is used, with
            // surrounding brackets stripped, so <abc> becomes abc.
            if (lockToken == null)
            {
                lockToken = response.getBody().get("Lock-Token");

                if (lockToken != null)
                {
                    if (lockToken.charAt(0) == '<' && lockToken.charAt(lockToken.length() - 1) == '>')
                        lockToken = lockToken.substring(1, lockToken.length() - 1);
                }
            }

            if (lockToken != null)
            {
                // Only a lock not started by the timer schedules a refresh; execute passes
                // timerStarted true and sets its own delay. The first run is 5 seconds early when
                // timeout exceeds 10 seconds: 60000 ms gives 55000, while 8000 stays 8000.
                if (timeout > 0 && !timerStarted)
                {
                    reset2();
                    manager.notifyLockRefreshed(this, timeout > 10000 ? timeout - 5000 : timeout, tag);
                }
            
                // The state is set only when a token was obtained; a reply without a token means
                // no lock.
                lockState = write ? (byte) 2 : (byte) 1;
            }
            else
                lockState = 0;
        }
        else
            lockState = 0;
    }

    @Override
    public int process(java.util.Map<String, String> params)
    {
        // Puts the token in the If header of an outgoing request, in front of any value already
        // there: (<t>) with an existing (<a>) gives (<t>) (<a>). Returns 1 when a token was added,
        // 0 otherwise.
        if (lockState != 0 && lockToken != null)
        {
            String value = params.get("If");

            if (value != null)
                params.put("If", "(<" + lockToken + ">) " + value);
            else
                params.put("If", "(<" + lockToken + ">)");

            return 1;
        }

        return 0;
    }
    
    @Override
    public void reset(long tag) throws com.talrania.android.utils.download.HttpException
    {
        lock.lock();

        try
        {
            // Drops the server lock and zeroes both counts however many acquires are outstanding;
            // LockManager.onUpdate calls this for every live lock.
            final com.talrania.android.utils.cmis.document.CmisEntry entry = this.getEntry();

            if (entry != null)
                this.unlock(entry, tag);

            readCount = 0;
            writeCount = 0;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void acquire(boolean write, long tag) throws com.talrania.android.utils.download.HttpException, java.io.IOException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException
    {
        lock.lock();

        try
        {
            final com.talrania.android.utils.cmis.document.CmisEntry entry = this.getEntry();

            if (entry != null)
            {
                if (write)
                {
                    // The count is raised before lock runs, so if lock throws, the count stays
                    // raised and a matching release is still needed.
                    ++writeCount;

                    // An exclusive lock already held needs no request; a shared or absent lock is
                    // upgraded or created.
                    if (lockState != 2)
                        lock(entry, false, tag);
                }
                else
                {
                    ++readCount;

                    // Readers reuse any existing lock, shared or exclusive, and only lock when
                    // none is held and the session is missing or not active.
                    if (lockState == 0 && (manager.getSession() == null || !manager.getSession().isActive()))
                        lock(entry, false, tag);
                }

                // Updated on every acquire with an entry, including those that sent no request,
                // which keeps execute's idle check from ending a busy lock.
                lastAccess = System.currentTimeMillis();
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    @Override
    public boolean isInUse()
    {
        lock.lock();

        try
        {
            return lockState > 0;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void release(boolean write, long tag) throws com.talrania.android.utils.download.HttpException, java.io.IOException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException
    {
        lock.lock();

        try
        {
            final com.talrania.android.utils.cmis.document.CmisEntry entry = this.getEntry();

            if (entry != null)
            {
                if (write)
                {
                    --writeCount;

                    if (writeCount <= 0)
                    {
                        writeCount = 0;

                        // When the last writer leaves while readers remain, the exclusive lock is
                        // downgraded to a shared one instead of being released.
                        if (readCount == 0)
                            unlock(entry, tag);
                        else
                        {
                            if (lockState != 1)
                                lock(entry, false, tag);
                        }
                    }
                }
                else
                {
                    --readCount;

                    if (readCount <= 0)
                    {
                        // Clamping keeps an extra release from driving the count negative.
                        readCount = 0;

                        if (writeCount == 0)
                            unlock(entry, tag);
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean execute() throws com.talrania.android.utils.cmis.RepositoryException, java.lang.InterruptedException
    {
        super.execute();

        lock.lock();
        final Telemetry telemetry = Telemetry.getInstance();
        final long tag = telemetry.logBytes(0, tag3);
        
        try
        {
            final com.talrania.android.utils.cmis.document.CmisEntry entry = this.getEntry();

            if (entry != null)
            {
                // The refresh ends, returning true with state 0, when the job is cancelled, no
                // lock is held, the time since the last acquire has reached the manager's positive
                // idle limit, or the listener's shouldLoad says no.
                if (isCancelled() || lockState <= 0 || (manager.getTimeout() > 0 && System.currentTimeMillis() - lastAccess >= manager.getTimeout()) || (manager.getListener() != null && !manager.getListener().shouldLoad(entry, lastAccess)))
                {
                    lockState = 0;
                    return true;
                }
                
                try
                {
                    // timerStarted true keeps lock from scheduling a second job; any failure is
                    // logged and ends refreshing with the lock marked absent.
                    lock(entry, true, tag);
                } catch (Exception e) {
                    LOG.error(e, e);
                    lockState = 0;
                    return true;
                }

                // A positive timeout sets the next delay with the same 5-second lead as the first
                // run and returns false; a timeout of 0 (Infinite) or -1 returns true.
                if (timeout > 0)
                {
                    this.setDelay(timeout > 10000 ? timeout - 5000 : timeout);
                    return false;
                }
            }

            return true;
        }
        finally
        {
            // The telemetry tag from logBytes is ended even when execute returns early or fails.
            telemetry.end(tag);            
            lock.unlock();            
        }
    }

    @Override
    public boolean isWriteHeld()
    {
        lock.lock();

        try
        {
            return lockState == 2;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public com.talrania.android.utils.cmis.document.CmisEntry getEntry()
    {
        return resource;
    }
}
