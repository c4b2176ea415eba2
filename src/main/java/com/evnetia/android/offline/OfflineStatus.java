/*
 * Caches whether the configured storage is reachable and whether it is writable; each check runs
 * at most once per instance, and the constructor runs all of them. Both checks call the error
 * reporter's storeKey through checkAccess. A failed write check also sets the app offline unless
 * the session's storage is active. isAvailable is true when the storage is reachable, or else when
 * the last error mentions the main URL.
 */
package com.evnetia.android.offline;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.Session;

public class OfflineStatus {
    
    private final static Log2 logger = Log2.getLogger(OfflineStatus.class);
    
    /**
     * Once set, the flags make later calls return the cached result; a fresh instance is needed to
     * check again.
     */
    private boolean reachableChecked = false;
    private boolean reachable = false;
    
    private boolean writableChecked = false;
    private boolean writable = false;
    
    public OfflineStatus(long timeout) {
    	checkStatus(timeout);
    }

    /**
     * The result is whatever storeKey returns for the storage, configured property, server
     * address, URL and timeout.
     */
    private boolean checkAccess(String url, long timeout) {
        return getApplication().getErrorReporter().storeKey(getApplication().getConfig().getStorage(),
        				  getApplication().getProperties().getString(""),
        				  getApplication().getConfig().getServerAddress(),
        				  url,
        				  timeout);
    }
    
    /**
     * isAvailable calls isReachable first, so by the next line reachability is already cached.
     */
    private void checkStatus(long timeout) {
		isAvailable(timeout);
		isReachable(timeout);
		isWritable(timeout);
    }
    
    protected CmisClientApp getApplication() {
    	return (CmisClientApp) BaseApplication.getInstance();
    }
    
    /**
     * E.g. unreachable with a last error containing the main URL gives true; a null error or null
     * main URL gives false.
     */
    public boolean isAvailable(long timeout) {
		boolean online = false;
		if (!(online = isReachable(timeout))) {
			String errorMsg = getApplication().getConfig().getLastError();
			String main = getApplication().getConfig().getMainUrl(timeout);
			if (main != null && errorMsg != null) {
				online = errorMsg.contains(main);
			}
		}
		return online;
			
    }
    
    public boolean isReachable(long timeout) {
    	if (!reachableChecked) {
    		reachable = checkAccess("", timeout);
    		reachableChecked = true;
    	}
        return reachable;
    }
    
    /**
     * The checked flag is set whether or not the check succeeds, so the offline switch fires at
     * most once per instance.
     */
    public boolean isWritable(long timeout) {
    	if (!writableChecked) {
            writable = checkAccess("", timeout);
            if (!writable) {
                boolean writeable = false;
                Session session = getApplication().getConfig();
                if (session != null) {
                    CmisStorage storage = session.getStorage();
                    if (storage != null) {
                        writeable = storage.isActive();
                    }
                }
                // Offline is set only when the storage is missing or inactive.
                if (!writeable) {
                    getApplication().setOffline(true);
                }
            }
    		writableChecked = true;
    	}
    	return writable;
    }
    
}
