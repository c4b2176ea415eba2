/*
 * Reads a WebDAV lockdiscovery property into one LockInfo with a small state machine driven by
 * element starts and ends. Entering lockdiscovery creates the LockInfo, and activelock followed by
 * locktype, lockscope or locktoken moves the state so that child elements such as write or shared
 * set fields. acceptsElement asks for text only for href inside locktoken and for owner or timeout
 * directly inside activelock. Leaving lockdiscovery resets the state and discards the LockInfo
 * when no read or write type appeared, so getLockInfo returns null. With several activelock
 * entries, later ones overwrite fields of the same LockInfo.
 */
package com.talrania.android.utils.webdav.props;

import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.webdav.lock.LockInfo;
import com.talrania.android.utils.xml.XmlElementHandler;

import org.xml.sax.Attributes;

public class LockDiscoveryHandler
        extends XmlElementHandler
{
    @SuppressWarnings("hiding")
    private int state = 0; // 0=outside, 1=lockdiscovery, 2=activelock, 3=locktoken, 4=locktype, 5=lockscope
    private LockInfo lockInfo = null;
    /**
     * Set only by a read or write element inside locktype; decides whether the parsed LockInfo is
     * kept.
     */
    private boolean lockTypeSeen = false;


    public LockInfo getLockInfo()
    {
        return this.lockInfo;
    }


    @Override
    @SuppressWarnings("unused")
    public XmlElementHandler beginElement(String qName, Attributes attrs)
    {
        // Each branch requires the current state, so a write element outside locktype or a shared
        // element outside lockscope changes nothing.
        if (this.state == 0 && qNameMatches(qName, "lockdiscovery"))
        {
            this.state = 1;
            this.lockInfo = new LockInfo();
        }
        else if (this.state == 1 && qNameMatches(qName, "activelock"))
        {
            this.state = 2;
        }
        else if (this.state == 2 && qNameMatches(qName, "locktype"))
        {
            this.state = 4;
        }
        else if (this.state == 2 && qNameMatches(qName, "lockscope"))
        {
            this.state = 5;
        }
        else if (this.state == 2 && qNameMatches(qName, "locktoken"))
        {
            this.state = 3;
        }
        else if (this.state == 4 && qNameMatches(qName, "write"))
        {
            this.lockInfo.setWrite(true);
            this.lockTypeSeen = true;
        }
        else if (this.state == 4 && qNameMatches(qName, "read"))
        {
            this.lockInfo.setWrite(false);
            this.lockTypeSeen = true;
        }
        else if (this.state == 5 && qNameMatches(qName, "exclusive"))
        {
            this.lockInfo.setShared(false);
        }
        else if (this.state == 5 && qNameMatches(qName, "shared"))
        {
            this.lockInfo.setShared(true);
        }
        return null;
    }


    @SuppressWarnings("boxing")
    @Override
    public void onValue(String qName, String value)
    {
        if (qNameMatches(qName, "href"))
        {
            // Only reached in state 3 through acceptsElement, so this href is the lock token.
            this.lockInfo.setLockToken(value);
        }
        else if (qNameMatches(qName, "owner"))
        {
            this.lockInfo.setOwner(value);
        }
        else if (qNameMatches(qName, "timeout"))
        {
            // The timeout is in seconds: "Infinite" gives 0, "Second-3600" gives 3600 and a bare
            // "600" gives 600. An unparseable value also gives 0, so 0 stands for both infinite
            // and unknown.
            if (value.equalsIgnoreCase("Infinite"))
            {
                this.lockInfo.setTimeout(0);
            }
            else if (StringUtils.startsWithIgnoreCase(value, "Second-"))
            {
                try
                {
                    this.lockInfo.setTimeout(Integer.parseInt(value.substring("Second-".length())));
                }
                catch (NumberFormatException ex)
                {
                    this.lockInfo.setTimeout(0);
                }
            }
            else
            {
                try
                {
                    this.lockInfo.setTimeout(Integer.parseInt(value));
                }
                catch (NumberFormatException ex)
                {
                    this.lockInfo.setTimeout(0);
                }
            }
        }
    }


    @Override
    @SuppressWarnings("unused")
    public boolean endsElement(String qName)
    {
        // Ending locktype, lockscope or locktoken returns to the activelock state 2, and ending
        // activelock returns to 1; ends of write, read, exclusive and shared are not tracked.
        if (qNameMatches(qName, "lockdiscovery"))
        {
            this.state = 0;
            if (!this.lockTypeSeen)
            {
                this.lockInfo = null;
            }
        }
        else if (qNameMatches(qName, "activelock"))
        {
            this.state = 1;
        }
        else if (qNameMatches(qName, "locktype"))
        {
            this.state = 2;
        }
        else if (qNameMatches(qName, "lockscope"))
        {
            this.state = 2;
        }
        else if (qNameMatches(qName, "locktoken"))
        {
            this.state = 2;
        }
        return false;
    }


    @Override
    public boolean acceptsElement(String qName)
    {
        // && binds tighter than ||, so this reads as (state 3 and href) or (state 2 and owner or
        // timeout).
        return
            this.state == 3 && qNameMatches(qName, "href")
                || this.state == 2
                && (
                    qNameMatches(qName, "owner")
                    || qNameMatches(qName, "timeout"));
    }
}
