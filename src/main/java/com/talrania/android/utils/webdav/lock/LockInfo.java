/*
 * Holds a snapshot of one WebDAV lock (owner, timeout in seconds, write and shared flags, token)
 * and exposes it through the LoadState interface. It is either filled through the setters or built
 * from a live ResourceLock. Equality and hashing go by lock token alone.
 */
package com.talrania.android.utils.webdav.lock;

public class LockInfo implements com.talrania.android.utils.cache.usage.LoadState
{
    private String owner = null;
    private int timeoutSeconds = 0;
    private boolean write = false;
    private boolean shared = false;
    private String lockToken = null;
    private boolean valid = false;

    public LockInfo()
    {
        // empty constructor
    }

    /**
     * Converts the lock's millisecond timeout to seconds by integer division, so 60000 becomes 60
     * and an unknown timeout of -1 becomes 0, which toString prints as INFINITE. shared is set to
     * true whatever the lock's mode.
     */
    public LockInfo(com.talrania.android.utils.cmis.document.CmisStorage session, com.talrania.android.utils.webdav.lock.ResourceLock resourceLock)
    {
        this.owner = session.getModifiedBy();
        this.timeoutSeconds = resourceLock.timeout / 1000;
        this.write = resourceLock.isWriteHeld();
        this.shared = true;
        this.lockToken = resourceLock.lockToken;
        this.valid = true;
    }

    @Override
    public String getKey()
    {
        return owner;
    }

    public void setTimeout(int sec)
    {
        this.timeoutSeconds = sec;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public void setWrite(boolean write)
    {
        this.write = write;
    }

    public void setLockToken(String lockToken)
    {
        this.lockToken = lockToken;
    }

    public void setShared(boolean shared)
    {
        this.shared = shared;
    }

    @Override
    public boolean isLoaded()
    {
        return valid;
    }

    @Override
    public boolean isFailed()
    {
        return this.write;
    }

    @Override
    public boolean isEmpty()
    {
        return this.shared;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two instances with null tokens are equal only when they are the same object, which
        // matches hashCode falling back to the identity hash.
        return this == obj || (obj instanceof LockInfo && this.lockToken != null && ((LockInfo) obj).lockToken != null && this.lockToken.equals(((LockInfo) obj).lockToken));
    }

    @Override
    public int hashCode()
    {
        return this.lockToken != null ? this.lockToken.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + " [" + this.lockToken + "]: " + (this.write ? "WRITE" : "READ") + " " + (this.shared ? "SHARED" : "EXCLUSIVE") + " - " + this.owner + " (" + (this.timeoutSeconds == 0 ? "INFINITE" : (String.valueOf(this.timeoutSeconds) + " seconds")) + ")";
    }
}
