package com.evnetia.android.cmis.client.cache;

import com.talrania.android.utils.job.BaseJob;
import com.evnetia.android.cmis.client.CmisClientApp;

/**
 * Base class for the jobs of the client
 */
public abstract class ClientJob extends BaseJob
{

    /**
     * Constructor
     *
     * @param jobName job name
     */
    protected ClientJob(final String jobName)
    {
        super(jobName);
    }

    /**
     * Get client application
     *
     * @return client instance
     */
    protected static CmisClientApp getClient()
    {
        // The client is a process-wide instance and may be null.
        return CmisClientApp.getInstance();
    }

    /**
     * Get associated session
     *
     * @return session
     */
    protected Session getSession()
    {
        // Returns null when no client instance exists, so callers must check the session for null
        // before using it.
        return (null != getClient()) ? getClient().getConfig() : null;
    }
}
